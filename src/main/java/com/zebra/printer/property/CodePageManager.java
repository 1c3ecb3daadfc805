/*
 * Converts between printer code page numbers and what the app needs for each one: a charset for
 * encoding text, the command bytes that select that page on the printer, and a display name for an
 * eight-byte setting value read back. All members are static and the tables are fixed, so no state
 * is shared and no call order is required. getBytes and getCodePageCommand are keyed by the page
 * or font number shown in each name (for example "Page 16" or "Font 125"). The two name lookups
 * are keyed by byte arrays stored at the same index as their names.
 */
package com.zebra.printer.property;

import com.zebra.printer.charset.Cp437;
import com.zebra.printer.charset.Cp737;
import com.zebra.printer.charset.Cp775;
import com.zebra.printer.charset.Cp850;
import com.zebra.printer.charset.Cp852;
import com.zebra.printer.charset.Cp855;
import com.zebra.printer.charset.Cp857;
import com.zebra.printer.charset.Cp858;
import com.zebra.printer.charset.Cp860;
import com.zebra.printer.charset.Cp862;
import com.zebra.printer.charset.Cp863;
import com.zebra.printer.charset.Cp864;
import com.zebra.printer.charset.Cp865;
import com.zebra.printer.charset.Cp866;
import com.zebra.printer.charset.Windows1251;
import com.zebra.printer.charset.Windows1252;
import com.zebra.printer.charset.Windows1253;
import com.zebra.printer.charset.Windows1254;
import com.zebra.printer.charset.Windows1255;
import com.zebra.printer.charset.Windows1256;
import com.zebra.printer.charset.Windows1257;
import com.zebra.printer.charset.Windows1258;
import com.zebra.printer.utility.Command;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

/**
 * Final, with only static members, so nothing here keeps per-object state.
 */
public final class CodePageManager {

    // code page name for single byte.
    private final static String[] SINGLE_BYTE_CODE_PAGE_NAME =
    {
        "Page 0 437(USA, standard Europe)",     // index 0
        "Page 1 Katakana",                      // index 1
        "Page 2 850 (Multilingual)",            // index 2
        "Page 3 860 (Portuguese)",              // index 3
        "Page 4 863 (Canadian-French)",         // index 4
        "Page 5 865 (Nordic)",                  // index 5
        "Page 16 1252 (Latin I)",               // index 6
        "Page 17 866 (Cyrillic #2)",            // index 7
        "Page 18 852 (Latin 2)",                // index 8
        "Page 19 858 (Euro)",                   // index 9
        "Page 21 862 (Hebrew DOS code)",        // index 10
        "Page 22 864 (Arabic)",                 // index 11
        "Page 23 Thai42",                       // index 12
        "Page 24 1253 (Greek)",                 // index 13
        "Page 25 1254 (Turkish)",               // index 14
        "Page 26 1257 (Baltic)",                // index 15
        "Page 27 Farsi",                        // index 16
        "Page 28 1251 (Cyrillic)",              // index 17
        "Page 29 737 (Greek)",                  // index 18
        "Page 30 775 (Baltic)",                 // index 19
        "Page 31 Thai14",                       // index 20
        "Page 32 Hebrew Old code",              // index 21
        "Page 33 1255 (Hebrew Newcode)",        // index 22
        "Page 34 Thai11",                       // index 23
        "Page 35 Thai18",                       // index 24
        "Page 36 855 (Cyrillic)",               // index 25
        "Page 37 857 (Turkish)",                // index 26
        "Page 38 928 (Greek)",                  // index 27
        "Page 39 Thai16",                       // index 28
        "Page 40 1256 (Arabic)",                // index 29
        "Page 41 1258 (Vietnam)",               // index 30
        "Page 42 Khmer (Cambodia)",             // index 31
        "Page 47 1250 (Czech)",                 // index 32
    };

    /**
     * Font numbers for double-byte pages, compared in getCodePageCommand against an int argument;
     * each value is below 128, so the cast keeps it unchanged and widening gives 124 to 127
     * exactly.
     */
    public final static byte DOUBLE_BYTE_FONT_CHINESE_BIG5 = (byte)125;
    public final static byte DOUBLE_BYTE_FONT_CHINESE_GB2312 = (byte)126;
    public final static byte DOUBLE_BYTE_FONT_JAPANESE = (byte)127;
    public final static byte DOUBLE_BYTE_FONT_KOREAN = (byte)124;

    // code page name for double byte.
    private static String[] DOUBLE_BYTE_CODE_PAGE_NAME =
    {
        "Font 124 KS5601 (Korean)",             // index 0
        "Font 125 BIG5 (Chinese)",              // index 1
        "Font 126 GB2312 (Chinese)",            // index 2
        "Font 127 Shift JIS (Japanese)",        // index 3
    };

    /**
     * Row i holds the eight setting bytes for the page named at SINGLE_BYTE_CODE_PAGE_NAME[i];
     * both arrays have 33 entries and must keep the same length and order, because
     * getSingleByteCodePageName returns the name at whatever index matched. Array index and page
     * number diverge once page numbers skip, e.g. index 6 is "Page 16".
     */
    private final static byte[][] SINGLE_BYTE_CODE_PAGE_BYTES =
    {
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30},// index 0
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31},// index 1
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30},// index 2
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31},// index 3
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x30},// index 4
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30, 0x31},// index 5
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30},// index 6
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31},// index 7
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x30},// index 8
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x31},// index 9
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x31},// index 10
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x31, 0x31, 0x30},// index 11
        {0x30, 0x30, 0x30, 0x31, 0x30, 0x31, 0x31, 0x31},// index 12
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x30},// index 13
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x30, 0x31},// index 14
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x31, 0x30},// index 15
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x30, 0x31, 0x31},// index 16
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x31, 0x30, 0x30},// index 17
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x31, 0x30, 0x31},// index 18
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x31, 0x31, 0x30},// index 19
        {0x30, 0x30, 0x30, 0x31, 0x31, 0x31, 0x31, 0x31},// index 20
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x30},// index 21
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x30, 0x31},// index 22
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31, 0x30},// index 23
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x30, 0x31, 0x31},// index 24
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x30},// index 25
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x30, 0x31},// index 26
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x31, 0x30},// index 27
        {0x30, 0x30, 0x31, 0x30, 0x30, 0x31, 0x31, 0x31},// index 28
        {0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x30},// index 29
        {0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x30, 0x31},// index 30
        {0x30, 0x30, 0x31, 0x30, 0x31, 0x30, 0x31, 0x30},// index 31
        {0x30, 0x30, 0x31, 0x30, 0x31, 0x31, 0x31, 0x31},// index 32
    };

    /**
     * Parallel to DOUBLE_BYTE_CODE_PAGE_NAME in the same way; getDoubleByteCodePageName stops at
     * the earliest matching row, so row order decides which name a value maps to.
     */
    private final static byte[][] DOUBLE_BYTE_CODE_PAGE_BYTES =
    {
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31},// index 0
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30},// index 1
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x30},// index 2
        {0x30, 0x30, 0x30, 0x30, 0x30, 0x30, 0x31, 0x31},// index 3
    };

    /**
     * Encodes text for a page number by choosing a charset in the switch, building a fresh charset
     * object on each call. Numbers not listed, including the font numbers 124 to 127, fall through
     * to a choice based on the default JVM locale. data must not be null, since every path calls a
     * method on it.
     */
    public static byte[] getBytes(String data, int codePage)
    {
        // Case labels are printer page numbers, not table indexes: page 16 encodes with
        // Windows1252 although its name sits at index 6.
        switch (codePage)
        {
            case 0:
                return data.getBytes(new Cp437());
            case 1:
                return data.getBytes(new Cp437());
            case 2:
                return data.getBytes(new Cp850());
            case 3:
                return data.getBytes(new Cp860());
            case 4:
                return data.getBytes(new Cp863());
            case 5:
                return data.getBytes(new Cp865());
            case 16:
                return data.getBytes(new Windows1252());
            case 17:
                return data.getBytes(new Cp866());
            case 18:
                return data.getBytes(new Cp852());
            case 19:
                return data.getBytes(new Cp858());
            case 21:
                return data.getBytes(new Cp862());
            case 22:
                return data.getBytes(new Cp864());
            case 23:
                // getBytes() with no argument uses the platform default charset; pages 23, 31, 34,
                // 35 and 39 take this path.
                return data.getBytes();
            case 24:
                return data.getBytes(new Windows1253());
            case 25:
                return data.getBytes(new Windows1254());
            case 26:
                return data.getBytes(new Windows1257());
            case 27:
                return data.getBytes(new Cp437());
            case 28:
                return data.getBytes(new Windows1251());
            case 29:
                return data.getBytes(new Cp737());
            case 30:
                return data.getBytes(new Cp775());
            case 31:
                return data.getBytes();
            case 33:
                return data.getBytes(new Windows1255());
            case 34:
                return data.getBytes();
            case 35:
                return data.getBytes();
            case 36:
                return data.getBytes(new Cp855());
            case 37:
                return data.getBytes(new Cp857());
            case 38:
                return data.getBytes(new Cp437());
            case 39:
                return data.getBytes();
            case 40:
                return data.getBytes(new Windows1256());
            case 42:
                return data.getBytes(new Cp437());
            case 41:
                return data.getBytes(new Windows1258());
        }
        // Reached for any number absent from the switch, e.g. 125; from here only the default
        // locale's language and country decide the encoding, not the number itself.
        Locale locale = Locale.getDefault();
        String ln = locale.getLanguage();
        String cr = locale.getCountry();
        try
        {
            // new Locale("ko").getLanguage() yields the same normalized code that getLanguage()
            // returns for the default locale, so plain equals works.
            if (ln.equals(new Locale("ko").getLanguage()))
                return data.getBytes("EUC-KR");
            if (ln.equals(new Locale("ja").getLanguage()))
                return data.getBytes("SHIFT_JIS");
            if (ln.equals(new Locale("zh").getLanguage()))
            {
                // Only country CN selects GB2312; a Chinese locale with country TW, HK or none
                // gets BIG5. Example: default zh_TW with page 126 still encodes as BIG5.
                if (cr.equals("CN"))
                    return data.getBytes("GB2312");
                else
                    return data.getBytes("BIG5");
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // An unsupported charset name is logged and not rethrown, so the call falls through to
            // the platform default below.
            e.printStackTrace();
        }
        // Used for every other language, e.g. an English locale with page 124 gets platform
        // default bytes rather than EUC-KR.
        return data.getBytes();
    }

    /**
     * Returns the command that selects the given page, or null when there is none, so callers must
     * check for null before sending. The flag decides which number space codePage belongs to: font
     * numbers 124 to 127 when true, single-byte page numbers otherwise.
     */
    public static byte[] getCodePageCommand(int codePage, boolean isMultiByteFont)
    {
        if (isMultiByteFont)
        {
            switch (codePage)
            {
                case DOUBLE_BYTE_FONT_JAPANESE:
                    return Command.SHIFT_JIS;
                case DOUBLE_BYTE_FONT_KOREAN:
                    return Command.KS5601;
                case DOUBLE_BYTE_FONT_CHINESE_BIG5:
                case DOUBLE_BYTE_FONT_CHINESE_GB2312:
                    // Both Chinese fonts share one command, so 125 and 126 give identical bytes.
                    return Command.BIG5_GB2312;
            }
            // Any other value with the flag set, even a valid single-byte page such as 0, gives
            // null instead of falling through to the switch below.
            return null;
        }
        // Same page numbers as the switch in getBytes; numbers absent from both, such as 6 to 15,
        // 20 or 32, return null here and use the locale fallback there.
        switch (codePage)
        {
            case 0:
                return Command.CODE_PAGE_437_USA;
            case 1:
                return Command.CODE_PAGE_KATAKANA;
            case 2:
                return Command.CODE_PAGE_850_MULTILINGUAL;
            case 3:
                return Command.CODE_PAGE_860_PORTUGUESE;
            case 4:
                return Command.CODE_PAGE_863_CCANADIAN_FRENCH;
            case 5:
                return Command.CODE_PAGE_865_NORDIC;
            case 16:
                return Command.CODE_PAGE_1252_LATIN1;
            case 17:
                return Command.CODE_PAGE_866_CYRILLIC2;
            case 18:
                return Command.CODE_PAGE_852_LATIN2;
            case 19:
                return Command.CODE_PAGE_858_EURO;
            case 21:
                return Command.CODE_PAGE_862_HEBREW_DOS_CODE;
            case 22:
                return Command.CODE_PAGE_864_ARABIC;
            case 23:
                return Command.CODE_PAGE_THAI42;
            case 24:
                return Command.CODE_PAGE_1253_GREEK;
            case 25:
                return Command.CODE_PAGE_1254_TURKISH;
            case 26:
                return Command.CODE_PAGE_1257_BALTIC;
            case 27:
                return Command.CODE_PAGE_FARSI;
            case 28:
                return Command.CODE_PAGE_1251_CYRILLIC;
            case 29:
                return Command.CODE_PAGE_737_GREEK;
            case 30:
                return Command.CODE_PAGE_775_BALTIC;
            case 31:
                return Command.CODE_PAGE_THAI14;
            case 33:
                return Command.CODE_PAGE_1255_HEBREW_NEW_CODE;
            case 34:
                return Command.CODE_PAGE_THAI11;
            case 35:
                return Command.CODE_PAGE_THAI18;
            case 36:
                return Command.CODE_PAGE_855_CYRILLIC;
            case 37:
                return Command.CODE_PAGE_857_TURKISH;
            case 38:
                return Command.CODE_PAGE_928_GREEK;
            case 40:
                return Command.CODE_PAGE_1256_ARB;
            case 39:
                return Command.CODE_PAGE_THAI16;
            case 42:
                return Command.CODE_PAGE_KHMER_CAMBODIA;
            case 41:
                return Command.CODE_PAGE_1258_VIETNAM;
        }
        return null;
    }

    /**
     * Scans SINGLE_BYTE_CODE_PAGE_BYTES in order; Arrays.equals needs equal length and content, so
     * a seven-byte array or null matches nothing. Example: a value equal to row 6 returns "Page 16
     * 1252 (Latin I)".
     */
    public static String getSingleByteCodePageName(byte[] codePage)
    {
        for (int i = 0; i < SINGLE_BYTE_CODE_PAGE_BYTES.length; i++)
        {
            if (Arrays.equals(codePage, SINGLE_BYTE_CODE_PAGE_BYTES[i]))
            {
                return SINGLE_BYTE_CODE_PAGE_NAME[i];
            }
        }
        // null means the value is not in the table.
        return null;
    }

    /**
     * Same scan over the four double-byte rows, returning the name at the first matching index or
     * null.
     */
    public static String getDoubleByteCodePageName(byte[] codePage)
    {
        for (int i = 0; i < DOUBLE_BYTE_CODE_PAGE_BYTES.length; i++)
        {
            if (Arrays.equals(codePage, DOUBLE_BYTE_CODE_PAGE_BYTES[i]))
            {
                return DOUBLE_BYTE_CODE_PAGE_NAME[i];
            }
        }
        return null;
    }
}

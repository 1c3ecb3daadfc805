package com.zebra.printer.property;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zebra.printer.utility.Command;

import java.nio.charset.Charset;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class CodePageManagerTest {

    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void textIsEncodedInTheSelectedCodePage() throws Exception {
        assertArrayEquals(new byte[] {0x1B, 't', 17}, CodePageManager.getCodePageCommand(17, false));
        assertArrayEquals("Привет".getBytes("IBM866"), CodePageManager.getBytes("Привет", 17));
        assertArrayEquals(new byte[] {0x1B, 't', 40}, CodePageManager.getCodePageCommand(40, false));
        assertArrayEquals("سلام".getBytes("windows-1256"), CodePageManager.getBytes("سلام", 40));
        assertArrayEquals(new byte[] {(byte) 0xD5}, CodePageManager.getBytes("€", 19));
    }

    @Test
    public void pageWithoutCharsetUsesTheDefaultEncoding() {
        assertArrayEquals("abc".getBytes(Charset.defaultCharset()), CodePageManager.getBytes("abc", 23));
        assertNull(CodePageManager.getCodePageCommand(20, false));
    }

    @Test
    public void unknownPageEncodesByTheLocaleLanguage() throws Exception {
        String text = "中文한국어日本語";
        Locale.setDefault(Locale.KOREA);
        assertArrayEquals(text.getBytes("EUC-KR"), CodePageManager.getBytes(text, -1));
        Locale.setDefault(Locale.JAPAN);
        assertArrayEquals(text.getBytes("SHIFT_JIS"), CodePageManager.getBytes(text, -1));
        Locale.setDefault(Locale.CHINA);
        assertArrayEquals(text.getBytes("GB2312"), CodePageManager.getBytes(text, -1));
        Locale.setDefault(Locale.TAIWAN);
        assertArrayEquals(text.getBytes("BIG5"), CodePageManager.getBytes(text, -1));
        Locale.setDefault(Locale.FRANCE);
        assertArrayEquals(text.getBytes(), CodePageManager.getBytes(text, -1));
    }

    @Test
    public void namesFollowThePageNumberInBinaryDigits() {
        assertEquals("Page 0 437(USA, standard Europe)", CodePageManager.getSingleByteCodePageName("00000000".getBytes()));
        assertEquals("Page 16 1252 (Latin I)", CodePageManager.getSingleByteCodePageName("00010000".getBytes()));
        assertEquals("Page 40 1256 (Arabic)", CodePageManager.getSingleByteCodePageName("00101000".getBytes()));
        assertEquals("Page 47 1250 (Czech)", CodePageManager.getSingleByteCodePageName("00101111".getBytes()));
        assertNull(CodePageManager.getSingleByteCodePageName("00000110".getBytes()));
        assertEquals("Font 124 KS5601 (Korean)", CodePageManager.getDoubleByteCodePageName("00000001".getBytes()));
        assertEquals("Font 127 Shift JIS (Japanese)", CodePageManager.getDoubleByteCodePageName("00000011".getBytes()));
    }

    @Test
    public void doubleByteFontsSelectTheirCodeSystem() {
        assertArrayEquals(Command.KS5601, CodePageManager.getCodePageCommand(CodePageManager.DOUBLE_BYTE_FONT_KOREAN, true));
        assertArrayEquals(Command.SHIFT_JIS, CodePageManager.getCodePageCommand(CodePageManager.DOUBLE_BYTE_FONT_JAPANESE, true));
        assertArrayEquals(Command.BIG5_GB2312, CodePageManager.getCodePageCommand(CodePageManager.DOUBLE_BYTE_FONT_CHINESE_BIG5, true));
        assertArrayEquals(Command.BIG5_GB2312, CodePageManager.getCodePageCommand(CodePageManager.DOUBLE_BYTE_FONT_CHINESE_GB2312, true));
        assertNull(CodePageManager.getCodePageCommand(0, true));
    }
}

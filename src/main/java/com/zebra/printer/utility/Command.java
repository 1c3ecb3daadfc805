package com.zebra.printer.utility;

/**
 * ESC/POS commands sent to the printer.
 */
public final class Command {

    private static final byte DLE = 0x10, EOT = 0x04, ESC = 0x1B, FS = 0x1C, GS = 0x1D;

    public static final byte[] INITIALIZATION = {ESC, '@'};

    // ESC t n: select the single byte code page n
    public static final byte[] CODE_PAGE_437_USA = {ESC, 't', 0};
    public static final byte[] CODE_PAGE_KATAKANA = {ESC, 't', 1};
    public static final byte[] CODE_PAGE_850_MULTILINGUAL = {ESC, 't', 2};
    public static final byte[] CODE_PAGE_860_PORTUGUESE = {ESC, 't', 3};
    public static final byte[] CODE_PAGE_863_CCANADIAN_FRENCH = {ESC, 't', 4};
    public static final byte[] CODE_PAGE_865_NORDIC = {ESC, 't', 5};
    public static final byte[] CODE_PAGE_1252_LATIN1 = {ESC, 't', 16};
    public static final byte[] CODE_PAGE_866_CYRILLIC2 = {ESC, 't', 17};
    public static final byte[] CODE_PAGE_852_LATIN2 = {ESC, 't', 18};
    public static final byte[] CODE_PAGE_858_EURO = {ESC, 't', 19};
    public static final byte[] CODE_PAGE_862_HEBREW_DOS_CODE = {ESC, 't', 21};
    public static final byte[] CODE_PAGE_864_ARABIC = {ESC, 't', 22};
    public static final byte[] CODE_PAGE_THAI42 = {ESC, 't', 23};
    public static final byte[] CODE_PAGE_1253_GREEK = {ESC, 't', 24};
    public static final byte[] CODE_PAGE_1254_TURKISH = {ESC, 't', 25};
    public static final byte[] CODE_PAGE_1257_BALTIC = {ESC, 't', 26};
    public static final byte[] CODE_PAGE_FARSI = {ESC, 't', 27};
    public static final byte[] CODE_PAGE_1251_CYRILLIC = {ESC, 't', 28};
    public static final byte[] CODE_PAGE_737_GREEK = {ESC, 't', 29};
    public static final byte[] CODE_PAGE_775_BALTIC = {ESC, 't', 30};
    public static final byte[] CODE_PAGE_THAI14 = {ESC, 't', 31};
    public static final byte[] CODE_PAGE_1255_HEBREW_NEW_CODE = {ESC, 't', 33};
    public static final byte[] CODE_PAGE_THAI11 = {ESC, 't', 34};
    public static final byte[] CODE_PAGE_THAI18 = {ESC, 't', 35};
    public static final byte[] CODE_PAGE_855_CYRILLIC = {ESC, 't', 36};
    public static final byte[] CODE_PAGE_857_TURKISH = {ESC, 't', 37};
    public static final byte[] CODE_PAGE_928_GREEK = {ESC, 't', 38};
    public static final byte[] CODE_PAGE_THAI16 = {ESC, 't', 39};
    public static final byte[] CODE_PAGE_1256_ARB = {ESC, 't', 40};
    public static final byte[] CODE_PAGE_1258_VIETNAM = {ESC, 't', 41};
    public static final byte[] CODE_PAGE_KHMER_CAMBODIA = {ESC, 't', 42};

    // FS &: double byte character mode, read in the printer font's own code system (KS5601 for a
    // Korean font, BIG5 or GB2312 for a Chinese one); FS C 1 selects Shift JIS for a Japanese one.
    public static final byte[] SHIFT_JIS = {FS, '&', FS, 'C', 1};
    public static final byte[] KS5601 = {FS, '&'};
    public static final byte[] BIG5_GB2312 = {FS, '&'};

    // GS I n: transmit printer ID; the reply is '_', the text, 0
    public static final byte[] PRINTER_ID_MODEL_ID = {GS, 'I', 1};
    public static final byte[] PRINTER_ID_TYPE_ID = {GS, 'I', 2};
    public static final byte[] PRINTER_ID_FEATURE_ID = {GS, 'I', 3};
    public static final byte[] PRINTER_ID_FIRMWARE_VERSION = {GS, 'I', 65};
    public static final byte[] PRINTER_ID_MANUFACTURER = {GS, 'I', 66};
    public static final byte[] PRINTER_ID_PRINTER_MODEL = {GS, 'I', 67};
    public static final byte[] PRINTER_ID_CODE_PAGE = {GS, 'I', 69};

    // DLE EOT n: real-time status, one byte each
    public static final byte[] REAL_TIME_OFF_LINE_STATUS = {DLE, EOT, 2};
    public static final byte[] REAL_TIME_PAPER_ROLL_SENSOR_STATUS = {DLE, EOT, 4};
    public static final byte[] MSR_ENCRYPTION_STATUS = {DLE, EOT, 6};

    // GS ( L function 64: transmit the key code list of the NV graphics
    public static final byte[] NV_IMAGE_KEY_CODE_LIST = {GS, '(', 'L', 4, 0, 48, 64, 'K', 'C'};

    // GS ( E function 1 "IN": enter the user setting mode, function 2 "OUT": end it, function 3:
    // set memory switch 8, whose last bit turns the MSR encryption on or off ('2' keeps a bit)
    public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION1 = {GS, '(', 'E', 3, 0, 1, 'I', 'N'};
    public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION2 = {GS, '(', 'E', 4, 0, 2, 'O', 'U', 'T'};
    public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION3_ENABLE_MSR_ENCRYPTION =
            {GS, '(', 'E', 10, 0, 3, 8, '2', '2', '2', '2', '2', '2', '2', '1'};
    public static final byte[] MEMORY_SWITCH_SETTING_FUNCTION3_DISABLE_MSR_ENCRYPTION =
            {GS, '(', 'E', 10, 0, 3, 8, '2', '2', '2', '2', '2', '2', '2', '0'};

    // GS ( E function 6 a: transmit the customized setting a; the reply is '7', a, the value, 0
    public static final byte[] MSR_SETTING_VALUE = {GS, '(', 'E', 2, 0, 6, (byte) 0x80};
    public static final byte[] BATTERY_STATUS = {GS, '(', 'E', 2, 0, 6, 'E'};
    public static final byte[] SENTINEL_CHARACTER_TRACK1 = {GS, '(', 'E', 3, 0, 6, (byte) 0x81, '1'};
    public static final byte[] SENTINEL_CHARACTER_TRACK2 = {GS, '(', 'E', 3, 0, 6, (byte) 0x81, '2'};
    public static final byte[] SENTINEL_CHARACTER_TRACK3 = {GS, '(', 'E', 3, 0, 6, (byte) 0x81, '3'};
}

/*
 * Buffers receipt text for a printer reached through a bound AIDL service, and sends it either as
 * service text calls or as bitmaps drawn with a loaded font file. Every member is static, so one
 * connection, one style state and one text buffer are shared by all callers. connect() must run
 * first, and text flushed before onServiceConnected sets the service is logged and dropped. The
 * alignment, size and bold setters only affect text appended afterwards. Appended text collects in
 * a chunk until the style changes or a feed, bitmap, commit, cut or disconnect call flushes it as
 * one print job.
 */
package pl.fenvira.sunmihelper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Has no instance state; every call reads and writes the shared static fields, so callers on
 * different threads share one buffer and style.
 */
public class SunmiPrinterHelper {

    private static final String TAG = "SunmiPrinterHelper";

    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";
    private static final String SERVICE_ACTION  = "woyou.aidlservice.jiuiv5.IWoyouService";

    /**
     * Bitmaps are scaled down to this width and text bitmaps are rendered at exactly this width,
     * so lines wrap at 384 dots.
     */
    private static final int    PAPER_WIDTH_DOTS      = 384;
    /**
     * Tall text bitmaps are cut into strips of at most this many rows before being sent.
     */
    private static final int    MAX_SLICE_HEIGHT      = 800;
    /**
     * Applied only at flush time when fontMode is 1, so a stored size of 24 prints as 19.2.
     */
    private static final float  SMALL_FONT_SCALE      = 0.8f;

    /**
     * Sent around printText only in the AIDL path; the bitmap path uses fake bold on the paint
     * instead.
     */
    private static final byte[] CMD_BOLD_ON  = new byte[]{0x1B, 0x45, 0x01};
    private static final byte[] CMD_BOLD_OFF = new byte[]{0x1B, 0x45, 0x00};

    /**
     * Set and cleared only by the connection callbacks and disconnect(); null means any print call
     * is skipped or its text is dropped.
     */
    private static IWoyouService service;
    private static volatile boolean bound = false;
    private static Context appCtx;

    /**
     * The style that the next appended text will use; the setters change these and nothing is sent
     * until a flush.
     */
    private static int   currentAlign    = 0;
    private static float currentFontSize= 24;
    private static boolean currentBold   = false;

    /**
     * Holds pending text whose style is recorded in the chunk fields below; chunkAlign starts at
     * -1 so the first append after a reset always counts as a style change.
     */
    private static final StringBuilder chunkBuf     = new StringBuilder();
    private static int   chunkAlign      = -1;
    private static float chunkFontSize   = 24;
    private static boolean chunkBold     = false;

    /**
     * 0 leaves the printer's own density untouched; any other stored value is within 70..130.
     */
    private static int    densityPercent = 0;

    private static int fontMode = 0;
    private static boolean globalBold = false;
    /**
     * Keeps the density command to one send per connection; resetState() clears it so a reconnect
     * sends it again.
     */
    private static boolean densitySent = false;
    private static String fontFile = "";
    /**
     * A non-null value switches every flush to the bitmap path; fallbackTypeface is used only for
     * characters this font lacks.
     */
    private static Typeface fontTypeface = null;
    private static Typeface fallbackTypeface = null;


    /**
     * The print calls do not wait on this callback; results and errors are only logged.
     */
    private static final ICallback NOOP_CB = new ICallback.Stub() {
        @Override public void onRunResult(boolean isSuccess) { Log.i(TAG, "cb onRunResult " + isSuccess); }
        @Override public void onReturnString(String value)   { Log.i(TAG, "cb onReturnString " + value); }
        @Override public void onRaiseException(int code, String msg) {
            Log.e(TAG, "cb err code=" + code + " msg=" + msg);
        }
        @Override public void onPrintResult(int code, String msg) {
            Log.i(TAG, "cb onPrintResult " + code + " " + msg);
        }
    };

    private static final ServiceConnection CONN = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            service = IWoyouService.Stub.asInterface(b);
            // Reset runs before bound is set, so text buffered before the connection, and any
            // previous chunk style, is discarded.
            resetState();
            bound = true;
            Log.i(TAG, "Sunmi connected (Plan N - AIDL printText / bitmap font) density="
                    + densityPercent + " fontMode=" + fontMode
                    + " fontFile=" + fontFile + " globalBold=" + globalBold);
        }
        @Override public void onServiceDisconnected(ComponentName n) {
            service = null;
            bound = false;
            Log.w(TAG, "Sunmi disconnected");
        }
    };

    /**
     * Touches only buffer and per-line style; density, font mode, font file and global bold
     * survive a reconnect.
     */
    private static void resetState() {
        chunkBuf.setLength(0);
        chunkAlign    = -1;
        chunkFontSize = 24;
        chunkBold     = false;
        currentAlign    = 0;
        currentFontSize = 24;
        currentBold     = false;
        densitySent     = false;
    }

    /**
     * Binding is asynchronous: this returns before onServiceConnected, so isConnected() stays
     * false for a while and earlier prints are dropped.
     */
    public static void connect(Context ctx) {
        if (ctx == null) return;
        appCtx = ctx.getApplicationContext();
        Intent i = new Intent();
        i.setPackage(SERVICE_PACKAGE);
        i.setAction(SERVICE_ACTION);
        try {
            appCtx.startService(i);
        } catch (Exception e) {
            Log.w(TAG, "startService", e);
        }
        // BIND_AUTO_CREATE lets the bind itself start the service as well, in case startService
        // above threw.
        boolean ok = appCtx.bindService(i, CONN, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService " + (ok ? "OK" : "FAILED"));
    }

    /**
     * Flushes pending text and feeds five lines, then the calling thread sleeps 1500 ms before
     * unbinding; the flags are cleared here too, since unbinding does not invoke
     * onServiceDisconnected.
     */
    public static void disconnect() {
        flushChunk();
        feed(5);
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (appCtx != null) {
            try { appCtx.unbindService(CONN); }
            catch (Exception e) { Log.w(TAG, "unbind", e); }
        }
        service = null;
        bound = false;
        Log.i(TAG, "disconnect done");
    }

    /**
     * Both flags are checked because bound is cleared on disconnect while service may be read
     * concurrently.
     */
    public static boolean isConnected() { return bound && service != null; }

    public static void setAlignment(int align) {
        // Any value outside 0..2 becomes 0; the bitmap path maps 0, 1 and 2 to normal, centre and
        // opposite alignment.
        currentAlign    = (align < 0 || align > 2) ? 0 : align;
    }
    public static void setFontSize(float size) {
        // Clamped to 16..112, so 10 becomes 16 and 200 becomes 112.
        if (size < 16) size = 16;
        currentFontSize = size > 112 ? 112 : size;
    }
    public static void setBold(boolean bold) { currentBold = bold; }

    /**
     * Zero or negative disables the override; anything else is clamped, so 50 becomes 70 and 150
     * becomes 130.
     */
    public static void setDensity(int pct) {
        if (pct <= 0) densityPercent = 0;
        else {
            if (pct < 70)  pct = 70;
            if (pct > 130) pct = 130;
            densityPercent = pct;
        }
        Log.i(TAG, "setDensity " + densityPercent);
    }

    public static void setFontMode(int m)  {
        // Any value other than 1 selects the standard size.
        fontMode = (m == 1) ? 1 : 0;
        Log.i(TAG, "setFontMode " + fontMode);
    }
    public static void setGlobalBold(boolean on) {
        globalBold = on;
        Log.i(TAG, "setGlobalBold " + on);
    }
    public static void setFontFile(String filePath) {
        String path = (filePath == null) ? "" : filePath.trim();
        // Skips reloading when the path is unchanged and either empty or already loaded; a
        // previously failed path is retried.
        if (path.equals(fontFile) && (path.isEmpty() || fontTypeface != null)) return;
        fontFile = path;
        fontTypeface = null;
        if (path.isEmpty()) {
            Log.i(TAG, "setFontFile: builtin");
            return;
        }
        try {
            File f = new File(path);
            // A missing file or a load failure clears fontFile, so getFontFile() reports "" and
            // text goes back to the AIDL path.
            if (!f.isFile()) {
                Log.w(TAG, "setFontFile: no such file " + path + " - using builtin");
                fontFile = "";
                return;
            }
            fontTypeface = Typeface.createFromFile(f);
            fallbackTypeface = loadFallbackTypeface(f);
            Log.i(TAG, "setFontFile: loaded " + path
                    + " fallback=" + (fallbackTypeface != null));
        } catch (Throwable t) {
            Log.e(TAG, "setFontFile: cannot load " + path + " - using builtin", t);
            fontFile = "";
            fontTypeface = null;
        }
    }

    /**
     * Looks for DroidSansMono.ttf beside the main font unless the main font is that file;
     * otherwise, or on any error, it returns Typeface.MONOSPACE, so the result is never null.
     */
    private static Typeface loadFallbackTypeface(File mainFont) {
        try {
            File dir = mainFont.getParentFile();
            if (dir != null) {
                File fallbackFont = new File(dir, "DroidSansMono.ttf");
                if (fallbackFont.isFile()
                        && !fallbackFont.getName().equals(mainFont.getName())) {
                    return Typeface.createFromFile(fallbackFont);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "fallback font", t);
        }
        return Typeface.MONOSPACE;
    }

    // Wraps runs of non-ASCII chars missing from the main font in a fallback typeface span
    private static CharSequence withGlyphFallback(String text, TextPaint paint) {
        // TypefaceSpan with a Typeface argument exists only from API 28, so older systems print
        // with the main font alone.
        if (fallbackTypeface == null || Build.VERSION.SDK_INT < 28) {
            return text;
        }
        SpannableString sp = new SpannableString(text);
        int runStart = -1;
        // Runs to i == length so a run that reaches the end of the text is closed; for "ab"
        // followed by two glyph-less letters, runStart becomes 2 and the span covers [2,4).
        // Characters up to 127 are never checked.
        for (int i = 0; i <= text.length(); i++) {
            boolean needFallback = (i < text.length()
                    && text.charAt(i) > 127
                    && !paint.hasGlyph(String.valueOf(text.charAt(i))));
            if (needFallback && runStart < 0) runStart = i;
            if (!needFallback && runStart >= 0) {
                sp.setSpan(new TypefaceSpan(fallbackTypeface), runStart, i,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                runStart = -1;
            }
        }
        return sp;
    }

    public static int     getDensity()        { return densityPercent; }
    public static int     getFontMode()       { return fontMode; }
    public static boolean getGlobalBold()     { return globalBold; }
    public static String  getFontFile()       { return fontFile; }
    /**
     * True only after a font file loaded, meaning flushes render bitmaps.
     */
    public static boolean isBitmapFontMode()  { return fontTypeface != null; }

    public static void printText(String text) {
        appendToChunk(text == null ? "" : text, false);
    }

    public static void printTextLn(String text) {
        appendToChunk(text == null ? "" : text, true);
    }

    public static void printTextWithSize(String text, float size) {
        appendToChunk(text == null ? "" : text, true);
    }

    /**
     * Converts CRLF and CR to LF, drops control characters, strips trailing newlines and then adds
     * exactly one if asked; printTextLn("Total\r\n") appends "Total\n", while printText("Total")
     * leaves the next text on the same line.
     */
    private static void appendToChunk(String text, boolean addNewline) {
        String s = sanitize(text
                .replace("\r\n", "\n")
                .replace("\r",   "\n"));
        while (s.endsWith("\n")) s = s.substring(0, s.length() - 1);

        // globalBold forces bold on every chunk regardless of setBold.
        boolean bold = currentBold || globalBold;

        // A change in any of the three style values flushes the pending text first, so each chunk
        // prints with a single style.
        if (chunkAlign != currentAlign
                || chunkFontSize != currentFontSize
                || chunkBold != bold) {
            flushChunk();
            chunkAlign    = currentAlign;
            chunkFontSize = currentFontSize;
            chunkBold     = bold;
        }
        chunkBuf.append(s);
        if (addNewline) chunkBuf.append('\n');
    }

    public static void lineWrap(int lines) {
        // Zero or negative counts do nothing, not even a flush.
        if (lines <= 0) return;
        flushChunk();
        feed(lines);
    }

    public static void commit() {
        flushChunk();
    }

    public static void printBitmap(Bitmap bmp) {
        if (service == null || bmp == null) return;
        try {
            flushChunk();

            // Keeps the aspect ratio with integer division: a 768x200 bitmap becomes 384x100.
            if (bmp.getWidth() > PAPER_WIDTH_DOTS) {
                int targetW = PAPER_WIDTH_DOTS;
                int targetH = bmp.getHeight() * targetW / bmp.getWidth();
                bmp = Bitmap.createScaledBitmap(bmp, targetW, targetH, true);
            }

            // Uses the current alignment, not the chunk's, since the chunk was just flushed.
            service.setAlignment(currentAlign, NOOP_CB);
            service.printBitmap(bmp, NOOP_CB);
            service.lineWrap(1, NOOP_CB);

            Log.i(TAG, "printBitmap: " + bmp.getWidth() + "x" + bmp.getHeight());
        } catch (Throwable e) {
            Log.e(TAG, "printBitmap", e);
        }
    }

    public static void printBitmapFromPath(String path) {
        if (path == null || path.isEmpty()) return;
        try {
            // decodeFile returns null for missing or unreadable images, which is logged and
            // skipped.
            Bitmap bmp = BitmapFactory.decodeFile(path);
            if (bmp == null) {
                Log.w(TAG, "no file: " + path);
                return;
            }
            printBitmap(bmp);
        } catch (Throwable e) {
            Log.e(TAG, "printBitmapFromPath: " + path, e);
        }
    }

    /**
     * Flushes and feeds three lines; no other command is sent.
     */
    public static void cutPaper() {
        flushChunk();
        feed(3);
    }

    /**
     * Prints a fixed test page through the normal chunk path, setting the style fields directly;
     * resetState() first discards any text still buffered.
     */
    public static void testRaw() {
        if (service == null) {
            Log.w(TAG, "testRaw: not connected");
            return;
        }
        resetState();
        currentAlign = 1;
        currentFontSize = 55;
        appendToChunk("WYDRUK TESTOWY", true);

        currentFontSize = 24;
        // Reports which path flushes will take and, in bitmap mode, the font's file name.
        appendToChunk("Plan N - " + (isBitmapFontMode() ? "bitmapa: " + new File(fontFile).getName() : "AIDL printText"), true);
        appendToChunk("gestosc=" + (densityPercent == 0 ? "system" : densityPercent + "%")
                + " font=" + (fontMode == 1 ? "mala" : "std")
                + " bold=" + (globalBold ? "tak" : "nie"), true);

        appendToChunk("------------------------", true);

        currentAlign    = 0;
        currentFontSize = 28;
        appendToChunk("male: a c e l n o s z z", true);
        appendToChunk("male: ą ć ę ł ń ó ś ź ż", true);
        appendToChunk("DUZE: A C E L N O S Z Z", true);
        appendToChunk("DUZE: Ą Ć Ę Ł Ń Ó Ś Ź Ż", true);

        currentFontSize = 32;
        appendToChunk("Oplata: 150,00 zl", true);

        currentBold     = true;
        appendToChunk("Opłata: 150,00 zł (bold)", true);
        currentBold     = false;

        currentAlign    = 1;
        currentFontSize = 24;
        appendToChunk("------------------------", true);
        appendToChunk("KONIEC TESTU", true);

        flushChunk();
        feed(5);
    }

    /**
     * Sends the optional prefix, the UTF-8 text and a line feed as one raw write, bypassing the
     * chunk buffer and style state.
     */
    private static void rawSend(byte[] prefix, String text) {
        if (service == null) return;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (prefix != null) out.write(prefix);
            out.write(text.getBytes("UTF-8"));
            out.write(10);
            byte[] data = out.toByteArray();
            Log.i(TAG, "diag raw " + data.length + " bytes: " + preview(text));
            service.sendRAWData(data, NOOP_CB);
        } catch (Throwable e) {
            Log.e(TAG, "diag raw", e);
        }
    }

    /**
     * Calls the service directly, bypassing buffering, font mode, density and bitmap rendering, so
     * each labelled step shows the raw service behaviour; the letter logged before each step
     * matches the printed line.
     */
    public static void diagPrint() {
        if (service == null) {
            Log.w(TAG, "diagPrint: not connected");
            return;
        }
        try {
            Log.i(TAG, "diag A");
            service.setAlignment(0, NOOP_CB);
            service.setFontSize(24, NOOP_CB);
            service.printText("A size24 AIDL\n", NOOP_CB);

            Log.i(TAG, "diag B");
            service.setFontSize(18, NOOP_CB);
            service.printText("B size18 AIDL\n", NOOP_CB);

            Log.i(TAG, "diag C");
            service.setFontSize(28, NOOP_CB);
            service.printText("C size28 AIDL\n", NOOP_CB);

            Log.i(TAG, "diag D");
            service.lineWrap(2, NOOP_CB);
            service.printText("D po lineWrap(2)\n", NOOP_CB);

            Log.i(TAG, "diag E");
            // ESC @ - printer reset
            service.sendRAWData(new byte[]{0x1B, 0x40}, NOOP_CB);
            service.setFontSize(24, NOOP_CB);
            service.printText("E po ESC@ size24\n", NOOP_CB);

            Log.i(TAG, "diag F");
            service.setFontSize(18, NOOP_CB);
            service.printText("F po ESC@ size18\n", NOOP_CB);

            Log.i(TAG, "diag G");
            // A plain white strip with black text, printed through the service bitmap call, not
            // through flushChunkAsBitmap.
            Bitmap bmp = Bitmap.createBitmap(PAPER_WIDTH_DOTS, 40, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.BLACK);
            p.setTextSize(28);
            c.drawText("G bitmapa 384x40", 4, 30, p);
            service.printBitmap(bmp, NOOP_CB);
            service.lineWrap(1, NOOP_CB);

            Log.i(TAG, "diag H");
            // Sends non-ASCII letters straight to printText to compare with the bitmap path.
            service.printText("H \u0105\u0107\u0119\u0142\u0144\u00f3\u015b\u017a\u017c \u0104\u0106\u0118\u0141\u0143\u00d3\u015a\u0179\u017b\n",
                    NOOP_CB);

            Log.i(TAG, "diag I");
            service.lineWrap(3, NOOP_CB);
            Log.i(TAG, "diagPrint sent");
        } catch (Throwable e) {
            Log.e(TAG, "diagPrint", e);
        }
    }

    /**
     * The buffer is emptied before the connection check, so text flushed while disconnected is
     * lost rather than kept for later.
     */
    private static void flushChunk() {
        if (chunkBuf.length() == 0) return;

        String text = chunkBuf.toString();
        chunkBuf.setLength(0);

        if (service == null) {
            Log.w(TAG, "flushChunk: not connected, dropped [" + preview(text) + "]");
            return;
        }

        // -1 means no chunk style was recorded; it is printed left-aligned.
        int   align = (chunkAlign >= 0) ? chunkAlign : 0;
        float size  = chunkFontSize;
        // The stored chunk size is unchanged; only this local copy is scaled.
        if (fontMode == 1) size *= SMALL_FONT_SCALE;
        boolean bold = chunkBold;

        Log.i(TAG, "flushChunk " + (fontTypeface != null ? "bitmap" : "aidl")
                + " align=" + align + " size=" + size + " bold=" + bold
                + " [" + preview(text) + "]");

        // Whether a font file loaded decides the path for every chunk, including ones that are
        // only blank lines.
        if (fontTypeface != null) {
            flushChunkAsBitmap(text, align, size, bold);
            return;
        }

        flushChunkAidl(text, align, size, bold);
    }

    /**
     * Sends the density command once per connection before the first text, then alignment, size
     * and bold before printText; density is never sent on the bitmap path.
     */
    private static void flushChunkAidl(String text, int align, float size, boolean bold) {
        RemoteException ex = null;
        try {
            if (densityPercent > 0 && !densitySent) {
                service.sendRAWData(densityCommand(), NOOP_CB);
                densitySent = true;
            }
            service.setAlignment(align, NOOP_CB);
            service.setFontSize(size, NOOP_CB);
            if (bold) service.sendRAWData(CMD_BOLD_ON, NOOP_CB);

            // Chunks from printText() can lack a final newline; adding one ends the line so
            // following output starts on a new one.
            String out = text.endsWith("\n") ? text : (text + "\n");
            service.printText(out, NOOP_CB);

            if (bold) service.sendRAWData(CMD_BOLD_OFF, NOOP_CB);
        } catch (RemoteException e) {
            ex = e;
        }
        if (ex != null) Log.e(TAG, "flushChunkAidl", ex);
    }

    private static void flushChunkAsBitmap(String text, int align,
                                           float size, boolean bold) {
        try {
            // A chunk that was only newlines becomes empty and prints as a single fed line.
            while (text.endsWith("\n")) {
                text = text.substring(0, text.length() - 1);
            }
            if (text.isEmpty()) {
                feed(1);
                return;
            }

            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.BLACK);
            p.setTypeface(fontTypeface);
            p.setTextSize(size);
            // Fake bold applies to every character of the chunk, including those drawn with the
            // fallback span.
            if (bold) p.setFakeBoldText(true);

            // Density above 100% thickens glyphs with a stroke
            if (densityPercent > 100) {
                p.setStyle(Paint.Style.FILL_AND_STROKE);
                // Only densities above 100 change the bitmap: 110 gives a 0.4-pixel stroke and 130
                // gives 1.2; lower values have no effect in this path.
                p.setStrokeWidth((densityPercent - 100) / 25f);
            }

            Layout.Alignment androidAlign;
            switch (align) {
                case 1:  androidAlign = Layout.Alignment.ALIGN_CENTER;   break;
                case 2:  androidAlign = Layout.Alignment.ALIGN_OPPOSITE; break;
                default: androidAlign = Layout.Alignment.ALIGN_NORMAL;   break;
            }


            // Wraps at 384 dots with no extra line spacing or font padding; height is the sum of
            // the wrapped line heights.
            StaticLayout ly = new StaticLayout(
                    withGlyphFallback(text, p), p,
                    PAPER_WIDTH_DOTS, androidAlign,
                    1f, 0f, false);

            int totalH = ly.getHeight();
            if (totalH <= 0) return;

            Bitmap bmp = Bitmap.createBitmap(PAPER_WIDTH_DOTS, totalH, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            c.drawColor(Color.WHITE);
            ly.draw(c);

            // Left alignment because the bitmap already spans the full paper width with the text
            // aligned inside it.
            service.setAlignment(0, NOOP_CB);

            // Print in slices of at most MAX_SLICE_HEIGHT rows
            for (int y = 0; y < totalH; y += MAX_SLICE_HEIGHT) {
                int sh = Math.min(MAX_SLICE_HEIGHT, totalH - y);
                Bitmap part = (sh == totalH)
                        ? bmp
                        : Bitmap.createBitmap(bmp, 0, y, PAPER_WIDTH_DOTS, sh);
                service.printBitmap(part, NOOP_CB);
                // Only the cropped copies are recycled here; the full bitmap is recycled after the
                // loop.
                if (part != bmp) part.recycle();
            }
            bmp.recycle();
        } catch (Throwable e) {
            Log.e(TAG, "flushChunkAsBitmap", e);
        }
    }

    private static void feed(int n) {
        // Reading the field once means a concurrent disconnect cannot null it between the check
        // and the call.
        IWoyouService s = service;
        if (s == null || n <= 0) return;
        try { s.lineWrap(n, NOOP_CB); }
        catch (RemoteException e) { Log.e(TAG, "lineWrap", e); }
    }

    /**
     * Maps density to a step of 5 percent from 100, clamped to -6..6: 130 gives 6, 85 gives -3 and
     * 70 gives -6.
     */
    private static byte[] densityCommand() {
        int n = Math.round((densityPercent - 100) / 5f);
        if (n < -6) n = -6;
        if (n >  6) n =  6;
        // Negative steps become their two's-complement byte, so -3 is sent as 253.
        byte nb = (byte) ((n < 0) ? (n + 256) : n);
        return new byte[]{0x1D, 0x28, 0x4B, 0x02, 0x00, 0x31, nb};
    }

    private static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Keeps tab, newline and every character from space upward; other control characters
            // are dropped.
            if (ch >= 32 || ch == '\n' || ch == '\t') out.append(ch);
        }
        return out.toString();
    }

    /**
     * Returns "" when disconnected, when the service returns null or when the call fails, so
     * callers cannot tell these apart.
     */
    public static String getSerialNo() {
        IWoyouService s = service;
        if (s == null) return "";
        try {
            String r = s.getPrinterSerialNo();
            return r == null ? "" : r;
        } catch (RemoteException e) { return ""; }
    }

    public static String getPrinterVersion() {
        IWoyouService s = service;
        if (s == null) return "";
        try {
            String r = s.getPrinterVersion();
            return r == null ? "" : r;
        } catch (RemoteException e) { return ""; }
    }

    /**
     * Writes the message to the log under this class's tag; null becomes an empty message.
     */
    public static void logDelphi(String message) {
        Log.i(TAG, "[Delphi] " + (message == null ? "" : message));
    }

    /**
     * Makes text fit one log line: newlines become '|' and anything over 60 characters is cut with
     * "..." appended.
     */
    private static String preview(String s) {
        if (s == null) return "(null)";
        String r = s.replace('\n', '|');
        return r.length() > 60 ? r.substring(0, 60) + "..." : r;
    }
}

package pl.fenvira.sunmihelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterHelperTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PrinterServiceStandIn mPrinter;

    @Before
    public void connectToStandIn() {
        SunmiPrinterHelper.setDensity(0);
        SunmiPrinterHelper.setFontMode(0);
        SunmiPrinterHelper.setGlobalBold(false);
        SunmiPrinterHelper.setFontFile("");
        mPrinter = new PrinterServiceStandIn("SN-0001", "1.2.3", System.out);
        connect();
    }

    private void connect() {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"), mPrinter);
        SunmiPrinterHelper.connect(application);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> lines() {
        return new ArrayList<>(mPrinter.getLines());
    }

    private static List<String> aidlChunk(int align, float size, String text) {
        return Arrays.asList("align " + align, "size " + size,
                "text align=" + align + " size=" + size + ": " + text);
    }

    @Test
    public void connectBindsAndDisconnectFlushesFeedsAndUnbinds() {
        assertTrue(SunmiPrinterHelper.isConnected());
        SunmiPrinterHelper.printText("last");
        SunmiPrinterHelper.disconnect();
        assertFalse(SunmiPrinterHelper.isConnected());
        List<String> expected = new ArrayList<>(aidlChunk(0, 24f, "last|"));
        expected.add("feed 5");
        assertEquals(expected, lines());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void textIsSentInChunksOfEqualAttributes() {
        SunmiPrinterHelper.setAlignment(1);
        SunmiPrinterHelper.setFontSize(30);
        SunmiPrinterHelper.setBold(true);
        SunmiPrinterHelper.printText("Hello ");
        SunmiPrinterHelper.printTextLn("World");
        SunmiPrinterHelper.setBold(false);
        SunmiPrinterHelper.printTextWithSize("plain", 80);
        SunmiPrinterHelper.setAlignment(2);
        SunmiPrinterHelper.printTextLn("right");
        SunmiPrinterHelper.setFontSize(40);
        SunmiPrinterHelper.printTextLn("big");
        SunmiPrinterHelper.commit();
        SunmiPrinterHelper.lineWrap(2);
        assertEquals(Arrays.asList(
                "align 1", "size 30.0", "bold on", "text align=1 size=30.0 bold: Hello World|", "bold off",
                "align 1", "size 30.0", "text align=1 size=30.0: plain|",
                "align 2", "size 30.0", "text align=2 size=30.0: right|",
                "align 2", "size 40.0", "text align=2 size=40.0: big|",
                "feed 2"), lines());
    }

    @Test
    public void globalBoldAndSmallFontApplyToEachChunk() {
        SunmiPrinterHelper.setGlobalBold(true);
        SunmiPrinterHelper.setFontMode(1);
        SunmiPrinterHelper.printTextLn("small");
        SunmiPrinterHelper.commit();
        assertEquals(Arrays.asList("align 0", "size 19.2", "bold on", "text align=0 size=19.2 bold: small|", "bold off"),
                lines());
    }

    @Test
    public void fontSizeAndAlignmentAreClamped() {
        SunmiPrinterHelper.setFontSize(5);
        SunmiPrinterHelper.printTextLn("a");
        SunmiPrinterHelper.setFontSize(500);
        SunmiPrinterHelper.setAlignment(7);
        SunmiPrinterHelper.printTextLn("b");
        SunmiPrinterHelper.commit();
        List<String> expected = new ArrayList<>(aidlChunk(0, 16f, "a|"));
        expected.addAll(aidlChunk(0, 112f, "b|"));
        assertEquals(expected, lines());
    }

    @Test
    public void densityStepIsSentOncePerConnection() {
        SunmiPrinterHelper.setDensity(130);
        SunmiPrinterHelper.printTextLn("a");
        SunmiPrinterHelper.commit();
        SunmiPrinterHelper.printTextLn("b");
        SunmiPrinterHelper.commit();
        assertEquals("density step 6", lines().get(0));
        assertEquals(1, lines().stream().filter(l -> l.startsWith("density")).count());

        SunmiPrinterHelper.setDensity(70);
        connect();
        SunmiPrinterHelper.printTextLn("c");
        SunmiPrinterHelper.commit();
        assertEquals("density step -6", lines().get(lines().size() - 4));
    }

    @Test
    public void lineBreaksAndControlCharacters() {
        SunmiPrinterHelper.printText("a\r\nb\rc\u0007d\te\n\n");
        SunmiPrinterHelper.commit();
        assertEquals(aidlChunk(0, 24f, "a|b|cd\te|"), lines());
    }

    @Test
    public void fontFileDrawsTextAsBitmapSlices() throws Exception {
        File font = mFolder.newFile("Main.ttf");
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf").toPath(), font.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf").toPath(),
                new File(mFolder.getRoot(), "DroidSansMono.ttf").toPath());
        SunmiPrinterHelper.setFontFile(font.getPath());
        assertTrue(SunmiPrinterHelper.isBitmapFontMode());
        assertEquals(font.getPath(), SunmiPrinterHelper.getFontFile());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("Zażółć gęślą jaźń ").append(i).append('\n');
        }
        SunmiPrinterHelper.printText(text.toString());
        SunmiPrinterHelper.commit();
        List<String> lines = lines();
        assertEquals("align 0", lines.get(0));
        assertEquals("bitmap 384x800", lines.get(1));
        assertTrue(lines.size() >= 3);
        for (String line : lines.subList(2, lines.size())) {
            int height = Integer.parseInt(line.substring("bitmap 384x".length()));
            assertTrue(height > 0 && height <= 800);
        }
    }

    @Test
    public void missingFontFileFallsBackToBuiltinFont() {
        SunmiPrinterHelper.setFontFile(new File(mFolder.getRoot(), "none.ttf").getPath());
        assertFalse(SunmiPrinterHelper.isBitmapFontMode());
        assertEquals("", SunmiPrinterHelper.getFontFile());
        SunmiPrinterHelper.printTextLn("x");
        SunmiPrinterHelper.commit();
        assertEquals(aidlChunk(0, 24f, "x|"), lines());
    }

    @Test
    public void imagesFollowPendingTextAndAreScaledToPaperWidth() throws Exception {
        SunmiPrinterHelper.printTextLn("before");
        SunmiPrinterHelper.printBitmap(Bitmap.createBitmap(576, 200, Bitmap.Config.ARGB_8888));
        File png = mFolder.newFile("narrow.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SunmiPrinterHelper.printBitmapFromPath(png.getPath());
        List<String> expected = new ArrayList<>(aidlChunk(0, 24f, "before|"));
        expected.addAll(Arrays.asList("align 0", "bitmap 384x133", "feed 1", "align 0", "bitmap 200x50", "feed 1"));
        assertEquals(expected, lines());
    }

    @Test
    public void cutPaperFlushesAndFeedsThree() {
        SunmiPrinterHelper.printText("end");
        SunmiPrinterHelper.cutPaper();
        List<String> expected = new ArrayList<>(aidlChunk(0, 24f, "end|"));
        expected.add("feed 3");
        assertEquals(expected, lines());
    }

    @Test
    public void testRawPrintsTheTestReceipt() {
        SunmiPrinterHelper.printText("discarded");
        SunmiPrinterHelper.testRaw();
        List<String> lines = lines();
        assertEquals(aidlChunk(1, 55f, "WYDRUK TESTOWY|"), lines.subList(0, 3));
        assertTrue(lines.contains("text align=0 size=32.0 bold: Opłata: 150,00 zł (bold)|"));
        assertEquals("text align=1 size=24.0: ------------------------|KONIEC TESTU|", lines.get(lines.size() - 2));
        assertEquals("feed 5", lines.get(lines.size() - 1));
        assertFalse(lines.toString().contains("discarded"));
    }

    @Test
    public void diagPrintSendsTheDiagnosticSequence() {
        SunmiPrinterHelper.diagPrint();
        assertEquals(Arrays.asList(
                "align 0", "size 24.0", "text align=0 size=24.0: A size24 AIDL|",
                "size 18.0", "text align=0 size=18.0: B size18 AIDL|",
                "size 28.0", "text align=0 size=28.0: C size28 AIDL|",
                "feed 2", "text align=0 size=28.0: D po lineWrap(2)|",
                "reset", "size 24.0", "text align=0 size=24.0: E po ESC@ size24|",
                "size 18.0", "text align=0 size=18.0: F po ESC@ size18|",
                "bitmap 384x40", "feed 1",
                "text align=0 size=18.0: H ąćęłńóśźż ĄĆĘŁŃÓŚŹŻ|",
                "feed 3"), lines());
    }

    @Test
    public void printerInfoComesFromTheServiceOrIsEmpty() {
        assertEquals("SN-0001", SunmiPrinterHelper.getSerialNo());
        assertEquals("1.2.3", SunmiPrinterHelper.getPrinterVersion());
        SunmiPrinterHelper.disconnect();
        assertEquals("", SunmiPrinterHelper.getSerialNo());
        assertEquals("", SunmiPrinterHelper.getPrinterVersion());
    }

    @Test
    public void textIsDroppedWhileNotConnected() {
        SunmiPrinterHelper.disconnect();
        int printed = lines().size();
        SunmiPrinterHelper.printTextLn("lost");
        SunmiPrinterHelper.cutPaper();
        SunmiPrinterHelper.printBitmap(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        SunmiPrinterHelper.testRaw();
        SunmiPrinterHelper.diagPrint();
        assertEquals(printed, lines().size());
    }

    @Test
    public void settingsReadBackTheValuesInForce() {
        SunmiPrinterHelper.setDensity(150);
        assertEquals(130, SunmiPrinterHelper.getDensity());
        SunmiPrinterHelper.setDensity(20);
        assertEquals(70, SunmiPrinterHelper.getDensity());
        SunmiPrinterHelper.setDensity(-5);
        assertEquals(0, SunmiPrinterHelper.getDensity());
        SunmiPrinterHelper.setFontMode(1);
        assertEquals(1, SunmiPrinterHelper.getFontMode());
        SunmiPrinterHelper.setFontMode(3);
        assertEquals(0, SunmiPrinterHelper.getFontMode());
        SunmiPrinterHelper.setGlobalBold(true);
        assertTrue(SunmiPrinterHelper.getGlobalBold());
        assertEquals("", SunmiPrinterHelper.getFontFile());
        assertFalse(SunmiPrinterHelper.isBitmapFontMode());
    }

    @Test
    public void logDelphiTagsTheCallersLine() {
        SunmiPrinterHelper.logDelphi("from app");
        assertTrue(ShadowLog.getLogsForTag("SunmiPrinterHelper").stream()
                .anyMatch(item -> item.msg.equals("[Delphi] from app")));
    }
}

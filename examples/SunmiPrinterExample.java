import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.fenvira.sunmihelper.SunmiPrinterHelper;
import woyou.aidlservice.jiuiv5.PrinterServiceStandIn;

/**
 * What an app on the device does: binds the printer service and prints the lines of the file
 * named by -Dinput= (the stand-in's paper shows on standard output).
 */
@RunWith(RobolectricTestRunner.class)
public class SunmiPrinterExample {

    @Test
    public void printReceipt() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("input", "examples/receipt.txt")),
                StandardCharsets.UTF_8);
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService"),
                new PrinterServiceStandIn("SN-0001", "1.0", System.out));
        SunmiPrinterHelper.connect(application);
        shadowOf(Looper.getMainLooper()).idle();

        SunmiPrinterHelper.setAlignment(1);
        SunmiPrinterHelper.setFontSize(32);
        SunmiPrinterHelper.setBold(true);
        SunmiPrinterHelper.printTextLn(lines.get(0));
        SunmiPrinterHelper.setAlignment(0);
        SunmiPrinterHelper.setFontSize(24);
        SunmiPrinterHelper.setBold(false);
        for (String line : lines.subList(1, lines.size())) {
            SunmiPrinterHelper.printTextLn(line);
        }
        SunmiPrinterHelper.cutPaper();
        SunmiPrinterHelper.disconnect();
    }
}

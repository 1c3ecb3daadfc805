import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.zebra.printer.property.CodePageManager;
import com.zebra.printer.service.ServiceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import escpos.EscPosPrinterStandIn;

/**
 * What an app does with a paired Bluetooth printer: finds it, connects, prints the lines of the
 * file named by -Dinput= in code page 18 (852, Latin 2), asks status and firmware version and
 * disconnects. Every message the UI handler gets and the stand-in's paper show on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerExample {

    private static final int CODE_PAGE = 18;

    private String mLast = "";

    @Test
    public void printReceipt() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("input", "examples/receipt.txt"))),
                StandardCharsets.UTF_8);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = application.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(device).setName("SPP-R200");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        ShadowBluetoothSocket socket = Shadow.extract(device.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        new EscPosPrinterStandIn("SPP-R200", socket.getOutputStreamSink(), socket.getInputStreamFeeder(), System.out);

        ServiceManager serviceManager = new ServiceManager(application, new Handler(Looper.getMainLooper(), msg -> {
            mLast = msg.what + "/" + msg.arg1;
            System.out.println("UI message " + mLast + " arg2=" + msg.arg2 + " obj=" + msg.obj + " data=" + msg.peekData());
            return true;
        }), null);
        serviceManager.findBluetoothPrinters();
        waitFor("7/0");
        serviceManager.connect(device.getAddress());
        waitFor("1/2");
        serviceManager.setCodePage(CODE_PAGE);
        serviceManager.executeCommand(CodePageManager.getCodePageCommand(CODE_PAGE, false), false);
        serviceManager.executeCommand(CodePageManager.getBytes(text, CODE_PAGE), true);
        waitFor("8/0");
        serviceManager.executeCommand(3, 0);
        waitFor("2/2");
        serviceManager.executeCommand(5, 65);
        waitFor("2/5");
        serviceManager.disconnect();
        waitFor("1/0");
    }

    private void waitFor(String message) throws InterruptedException {
        for (int i = 0; i < 500 && !mLast.equals(message); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}

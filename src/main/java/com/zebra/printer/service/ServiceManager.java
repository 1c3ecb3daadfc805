/*
 * Owns the connection and the PrinterHandler that decodes its replies, and exposes the operations
 * the app calls. The constructor creates the handler first and then passes it to
 * ConnectivityManager, which delivers connection events and read data to it. Each executeCommand
 * overload records the expected process id in the handler alongside the write, so the reply
 * reaches the matching dispatchMessage case. The handler calls back into executeCommand and
 * setPrinterModel to continue multi-step queries. The class also keeps per-connection values:
 * model, code page, print speed and density.
 */
package com.zebra.printer.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.printer.connectivity.ConnectivityManager;
import com.zebra.printer.utility.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Sends commands through {@link ConnectivityManager} and lets {@link PrinterHandler} handle the printer responses.
 */
public final class ServiceManager {

    // Debugging
    public static final String TAG = "ServiceManager";
    public static final boolean D = false;
    // Model
    static final int MODEL_SPP_R200 = 200;
    static final int MODEL_SPP_R300 = 300;
    static final int MODEL_SPP_R400 = 400;
    static final int MODEL_EM220II = 2202;
    static final int MODEL_EM_220 = 220;
    /**
     * Substrings that setPrinterModel looks for in the model reply, checked in this order; the
     * first match wins.
     */
    private static final String SPP_R200 = "SPP-R200";
    private static final String SPP_R300 = "SPP-R300";
    private static final String SPP_R400 = "SPP-R400";
    private static final String EM220II = "EM220II";
    private static final String EM_220 = "EM 220";
    /**
     * Widths that getMaxWidth returns for the detected model.
     */
    static final int MAX_WIDTH_2INCH = 384;
    static final int MAX_WIDTH_3INCH = 512;
    static final int MAX_WIDTH_3INCH_203 = 576;
    static final int MAX_WIDTH_400DOT = 400;
    static final int MAX_WIDTH_4INCH = 832;
    private Context mContext;
    private Handler mUiHandler;
    private ConnectivityManager mConnectivityManager;
    private PrinterHandler mPrinterHandler;
    /**
     * -1 means no code page is set; disconnect restores this value.
     */
    private int mCodePage = -1;
    /**
     * Stays 0 until setPrinterModel finds a match; getMaxWidth treats 0 like any unknown model.
     */
    private int mPrinterModel;
    private int mPrintSpeed;
    private int mPrintDensity;

    public ServiceManager(Context context, Handler handler, Looper connectionLooper) {
        mContext = context;
        mUiHandler = handler;
        // A null looper makes the handler bind to the looper of the constructing thread.
        if (connectionLooper == null) {
            mPrinterHandler = new PrinterHandler(this, mUiHandler);
        } else {
            mPrinterHandler = new PrinterHandler(this, mUiHandler, connectionLooper);
        }
        // The handler must exist before this line, because ConnectivityManager delivers its events
        // to it.
        mConnectivityManager = new ConnectivityManager(mContext, mPrinterHandler);
    }

    /**
     * Establishes a connection with a printer.
     */
    public void connect(String connectionIdentifier) {
        mConnectivityManager.connect(connectionIdentifier);
    }

    /**
     * Establishes a connection with a printer.
     */
    public void connect(String connectionIdentifier, int timeout, int idleRate) {
        mConnectivityManager.connect(connectionIdentifier, timeout, idleRate);
    }

    /**
     * Establishes a connection with a printer.
     */
    public void connect() {
        mConnectivityManager.connect();
    }

    /**
     * Disconnects the connection with the printer.
     */
    public void disconnect() {
        // Code page and handler state are reset before the link is closed, so a later connection
        // starts idle with the baseline status.
        mCodePage = -1;
        mPrinterHandler.initialize();
        mConnectivityManager.disconnect();
    }

    /**
     * Starts searching for Bluetooth printers.
     */
    public void findBluetoothPrinters() {
        mConnectivityManager.findBluetoothPrinters();
    }

    public int getPrinterModel() {
        return mPrinterModel;
    }

    void setPrinterModel(String model) {
        // A reply containing none of the substrings leaves the previously detected model
        // unchanged.
        if (model.indexOf(SPP_R200) >= 0) {
            mPrinterModel = MODEL_SPP_R200;
        } else if (model.indexOf(SPP_R300) >= 0) {
            mPrinterModel = MODEL_SPP_R300;
        } else if (model.indexOf(SPP_R400) >= 0) {
            mPrinterModel = MODEL_SPP_R400;
        } else if (model.indexOf(EM220II) >= 0) {
            mPrinterModel = MODEL_EM220II;
        } else if (model.indexOf(EM_220) >= 0) {
            mPrinterModel = MODEL_EM_220;
        }
    }

    public void clearMsrData() {
        mPrinterHandler.clearMsrData();
    }

    /**
     * Gets printable maximum width associated with {@link #mPrinterModel}.
     *
     * @return maximum print width
     */
    public int getMaxWidth() {
        int maxWidth;
        // For example, model 300 returns 576; unknown or unset models fall back to 384.
        switch (mPrinterModel) {
            case MODEL_SPP_R200:
                maxWidth = MAX_WIDTH_2INCH;
                break;
            case MODEL_SPP_R300:
                maxWidth = MAX_WIDTH_3INCH_203;
                break;
            case MODEL_SPP_R400:
                maxWidth = MAX_WIDTH_4INCH;
                break;
            default:
                maxWidth = MAX_WIDTH_2INCH;
                break;
        }
        return maxWidth;
    }

    public int getCodePage() {
        return mCodePage;
    }

    public void setCodePage(int code) {
        mCodePage = code;
    }

    int getPrintSpeed() {
        return mPrintSpeed;
    }

    void setPrintSpeed(int printSpeed) {
        mPrintSpeed = printSpeed;
    }

    int getPrintDensity() {
        return mPrintDensity;
    }

    void setPrintDensity(int printDensity) {
        mPrintDensity = printDensity;
    }


    /**
     * Writes the bytes to the printer. When a response is required, the manufacturer ID is requested
     * afterwards so that the handler is notified once the printer has answered.
     *
     * @param bytes            the command data
     * @param responseRequired whether the response required
     */
    public void executeCommand(byte[] bytes, boolean responseRequired) {
        // A null command writes nothing and leaves the pending process unchanged.
        if (bytes == null) {
            return;
        }
        // Writing the initialization command clears any pending process, so an earlier wait does
        // not consume the replies that follow.
        if (Arrays.equals(bytes, Command.INITIALIZATION)) {
            mPrinterHandler.setCurrentProcess(0);
        }
        mConnectivityManager.write(bytes);
        if (responseRequired) {
            // The process is set before the manufacturer ID query is written; the next reply that
            // reaches dispatchMessage completes it and yields what 8.
            mPrinterHandler.setCurrentProcess(1);
            mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
        }
    }

    /**
     * Writes the bytes to the printer and sets the process that handles the printer response.
     *
     * @param currentProcess id of the process handling the response
     * @param bytes          the input bytes for requesting, or the file name for process 21
     */
    public void executeCommand(int currentProcess, byte[] bytes) {
        // Process ids not listed here write nothing and leave the handler state unchanged.
        switch (currentProcess) {
            case 9: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(bytes);
                break;
            }
            case 19: {
                // A manufacturer ID query follows the bytes, so the printer's answer to it
                // completes process 19.
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(bytes);
                mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
                break;
            }
            case 20: {
                // Same pattern as process 19: the appended query's answer completes process 20.
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(bytes);
                mConnectivityManager.write(Command.PRINTER_ID_MANUFACTURER);
                break;
            }
            case 21: {
                // bytes holds the name of a file in the app's external files directory
                File file = new File(mContext.getExternalFilesDir(null), new String(bytes));
                InputStream stream;
                try {
                    // If the file cannot be opened, the method returns without writing anything or
                    // changing the pending process.
                    stream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
                byte[] fileData;
                try {
                    int available;
                    try {
                        // The array is sized from available() and filled with a single read call.
                        available = stream.available();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                    fileData = new byte[available];
                    try {
                        stream.read(fileData);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                } finally {
                    // Runs on every path, including the early returns, so the stream is always
                    // closed.
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mConnectivityManager.write(fileData);
                // Process 21 is set only after the file data is written; handleMessage completes
                // it on connection event 3.
                mPrinterHandler.setCurrentProcess(21);
                break;
            }
            case 22: {
                // Used for the model query that handleMessage starts after connecting;
                // dispatchMessage case 22 parses the reply.
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(bytes);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes a predefined command to the printer and sets the process that handles the printer response.
     *
     * @param currentProcess id of the process handling the response
     * @param param          parameter for the request, such as the printer ID type
     */
    public void executeCommand(int currentProcess, int param) {
        // Each case sets the expected process id and writes a fixed query; param is used only by
        // processes 5 and 27.
        switch (currentProcess) {
            case 3: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.REAL_TIME_OFF_LINE_STATUS);
                break;
            }
            case 4: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.REAL_TIME_PAPER_ROLL_SENSOR_STATUS);
                break;
            }
            case 5: {
                // param selects which printer ID query is sent. The reply goes to process 5 in
                // PrinterHandler, which reads '_'-prefixed text ending in 0 and reports it in
                // message 2/5.
                ByteBuffer command = ByteBuffer.allocate(Command.PRINTER_ID_MODEL_ID.length);
                switch (param) {
                    case 66:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_MANUFACTURER);
                        break;
                    case 67:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_PRINTER_MODEL);
                        break;
                    case 2:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_TYPE_ID);
                        break;
                    case 1:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_MODEL_ID);
                        break;
                    case 3:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_FEATURE_ID);
                        break;
                    case 69:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_CODE_PAGE);
                        break;
                    case 65:
                        command = ByteBuffer.wrap(Command.PRINTER_ID_FIRMWARE_VERSION);
                        break;
                    default:
                        break;
                }
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(command.array());
                break;
            }
            case 24: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.MSR_SETTING_VALUE);
                break;
            }
            case 25: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.BATTERY_STATUS);
                break;
            }
            case 26: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.MSR_ENCRYPTION_STATUS);
                break;
            }
            case 27: {
                // param is stored before the write, so dispatchMessage case 27 can choose the
                // enable or disable variant when the acknowledgement arrives.
                mPrinterHandler.setParam(param);
                mPrinterHandler.setCurrentProcess(currentProcess);
                mConnectivityManager.write(Command.MEMORY_SWITCH_SETTING_FUNCTION1);
                break;
            }
            case 18: {
                mPrinterHandler.setCurrentProcess(currentProcess);
                // The reply may come in several reads; PrinterHandler collects them in its
                // response buffer until the list is complete.
                mConnectivityManager.write(Command.NV_IMAGE_KEY_CODE_LIST);
                break;
            }
            default:
                break;
        }
    }
}

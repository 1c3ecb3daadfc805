/*
 * Receives connection events and printer bytes on a Handler, either on the caller's looper or on a
 * given connection looper, and forwards results to the UI handler as messages. mCurrentProcess
 * holds the id of the request awaiting an answer, and ServiceManager sets it when it writes a
 * command. handleMessage strips any 4-byte automatic status header, passes magnetic-stripe data to
 * MsrManager, and hands the remaining bytes to dispatchMessage. dispatchMessage decodes the reply
 * for the pending id, then resets the id to 0 or advances it and writes the next command itself.
 * Because there is a single pending id, a new request replaces whatever was still being awaited.
 */
package com.zebra.printer.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zebra.printer.property.MsrManager;
import com.zebra.printer.utility.Command;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("unused")
public final class PrinterHandler extends Handler {

    // Debugging
    private static final String TAG = "PrinterHandler";
    private static final boolean D = false;
    /**
     * Baseline status header; mAutoStatusBack starts equal to it, so a first header with these
     * exact bytes produces no UI message.
     */
    private final byte[] NORMAL_STATUS = new byte[]{0x10, 0x00, 0x00,
            0x0F};
    /**
     * Last status header seen; a UI status message goes out only when a new header differs from
     * it.
     */
    private byte[] mAutoStatusBack = new byte[4];
    /**
     * Id of the request awaiting a reply; 0 means idle, and dispatchMessage then ignores incoming
     * data through its default case.
     */
    private int mCurrentProcess;
    private ServiceManager mServiceManager;
    private Handler mUiHandler;
    /**
     * Collects the chunks of the key code list reply for process 18 across several reads, up to
     * 1024 bytes.
     */
    private ByteBuffer mResponseBuffer;
    private MsrManager mMsrManager;

    /**
     * Status bits gathered over processes 3 and 4; reported and reset to 0 when process 4
     * completes.
     */
    private int mStatus;
    /**
     * Stored by setParam for process 27; a value of 1 selects the enable variant of the follow-up
     * command, and any other value selects the disable variant.
     */
    private int mParam;

    /**
     * Parses messages from {@link com.zebra.printer.connectivity.ConnectivityManager} and sends data/messages to UI thread to update.
     *
     * @param serviceManager service manager
     * @param uiHandler      UI thread's handler
     */
    public PrinterHandler(ServiceManager serviceManager, Handler uiHandler) {
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
        mMsrManager = new MsrManager();
        // Copies the baseline element by element, so mAutoStatusBack starts equal to NORMAL_STATUS
        // without sharing its array.
        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }
        mResponseBuffer = ByteBuffer.allocate(1024);
    }

    /**
     * Parses messages from {@link com.zebra.printer.connectivity.ConnectivityManager} and sends data/messages to UI thread to update.
     *
     * @param serviceManager    service manager
     * @param uiHandler         UI thread's handler
     * @param connectionLooper  looper the handler runs on
     */
    public PrinterHandler(ServiceManager serviceManager, Handler uiHandler, Looper connectionLooper) {
        // Passing the looper makes handleMessage run on the connection thread rather than on the
        // constructing thread.
        super(connectionLooper);
        mServiceManager = serviceManager;
        mUiHandler = uiHandler;
        mCurrentProcess = 0;
        mMsrManager = new MsrManager();
        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }
        mResponseBuffer = ByteBuffer.allocate(1024);
    }

    int getCurrentProcess() {
        return mCurrentProcess;
    }

    /**
     * Sets current process for handling command requests & responses.
     *
     * @param command id of the process waiting for a printer response, 0 when idle
     */
    void setCurrentProcess(int command) {
        mCurrentProcess = command;
    }

    /**
     * Called from ServiceManager.disconnect, so the next connection starts idle and reports its
     * first header that differs from the baseline.
     */
    void initialize() {
        mCurrentProcess = 0;
        for (int i = 0; i < mAutoStatusBack.length; i++) {
            mAutoStatusBack[i] = NORMAL_STATUS[i];
        }
    }

    void clearMsrData() {
        mMsrManager.clearMsrData();
    }

    void setParam(int param) {
        this.mParam = param;
    }

    /**
     * Handles data/messages from {@link com.zebra.printer.connectivity.ConnectivityManager} and passes data to UI thread.
     *
     * @param msg UI handler message
     */
    @Override
    public void handleMessage(Message msg) {
        byte[] readBuf;
        // msg.what identifies the connection event; ids not listed here are dropped.
        switch (msg.what) {
            case 1:
                // For event 1 with arg1 2, the model query (process 22) is started first, and the
                // UI receives what 1 / arg1 2 only once dispatchMessage finishes the model step
                // and any sentinel chain that follows it.
                if (msg.arg1 == 2) {
                    mServiceManager.executeCommand(22, Command.PRINTER_ID_PRINTER_MODEL);
                } else {
                    mUiHandler.obtainMessage(msg.what, msg.arg1, msg.arg2).sendToTarget();
                }
                break;
            case 2:
                readBuf = (byte[]) msg.obj;
                // True when the first four bytes form a status header; those bytes are then
                // consumed as status and are not treated as response data.
                boolean isAutoStatusBack = handleAutoStatusBack(readBuf, msg.arg1);
                // msg.arg1: auto status back 4 bytes + response data
                if (isAutoStatusBack && msg.arg1 > 4) {
                    // Example: arg1 = 7 dispatches bytes 4 to 6, while arg1 = 4 is a header alone
                    // and nothing is dispatched.
                    byte[] data = Arrays.copyOfRange(readBuf, 4, msg.arg1);
                    dispatchMessage(data);
                }
                // check if data is MSR data
                if (!isAutoStatusBack) {
                    // Non-header data is first offered to MsrManager; when it accepts the bytes as
                    // stripe data, the three tracks go to the UI as what 2 / arg1 23.
                    if (mMsrManager.handleMsrData(readBuf)) {
                        // The message is obtained from this handler, but sending it through
                        // mUiHandler.sendMessage retargets it, so it is delivered to the UI
                        // handler.
                        Message message = obtainMessage(2, 23, -1);
                        Bundle bundle = new Bundle();
                        byte[][] tracks = mMsrManager.getTrackDatas();
                        bundle.putByteArray("msr_track1", tracks[0]);
                        bundle.putByteArray("msr_track2", tracks[1]);
                        bundle.putByteArray("msr_track3", tracks[2]);
                        message.setData(bundle);
                        mUiHandler.sendMessage(message);
                        // Clears the raw stripe bytes from the incoming array once the tracks have
                        // been taken from MsrManager.
                        Arrays.fill(readBuf, (byte) 0);
                    } else {
                        // Only the first arg1 bytes are real data, because the read array can be
                        // longer than the count received.
                        byte[] data = Arrays.copyOfRange(readBuf, 0, msg.arg1);
                        dispatchMessage(data);
                    }
                }
                break;
            case 3:
                readBuf = (byte[]) msg.obj;
                // Process 21 completes on this event, not through dispatchMessage, and is reported
                // as what 3 / arg1 21; in any other process the event is ignored.
                if (mCurrentProcess == 21) {
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(3, 21, -1).sendToTarget();
                }
                break;
            case 4:
                // save the connected device's name
                String deviceName = msg.getData().getString("device_name");
                // The name is copied into a fresh bundle, so the UI handler receives its own
                // message rather than the connection's.
                Message message = obtainMessage(4);
                Bundle bundle = new Bundle();
                bundle.putString("device_name", deviceName);
                message.setData(bundle);
                mUiHandler.sendMessage(message);
                break;
            case 5:
                String text = msg.getData().getString("toast");
                message = obtainMessage(5);
                bundle = new Bundle();
                bundle.putString("toast", text);
                message.setData(bundle);
                mUiHandler.sendMessage(message);
                break;
            case 7:
                // obj is forwarded unchanged to the UI handler.
                mUiHandler.obtainMessage(7, msg.obj).sendToTarget();
                break;
            default:
                break;
        }
    }

    private boolean handleAutoStatusBack(byte[] readBuf, int length) {
        // A header needs at least 4 bytes, byte 1 equal to 0x00 and byte 3 equal to 0x0F; bytes 0
        // and 2 carry the status bits.
        if (length >= 4 && readBuf[1] == 0x00 && readBuf[3] == 0x0F) {
            byte[] statusBack = Arrays.copyOfRange(readBuf, 0, 4);
            // An identical header is still consumed, returning true, but no message is sent for
            // it.
            if (!Arrays.equals(statusBack, mAutoStatusBack)) {
                mAutoStatusBack = statusBack;
                // Selected header bits are collected into one value; for example, header {0x28,
                // 0x00, 0x0C, 0x0F} gives 0x08 | 0x20 from byte 0 and 0x0C from byte 2, so status
                // = 0x2C.
                int status = 0;
                if ((statusBack[0] & 0x08) == 0x08) {
                    status |= 0x08;
                }
                if ((statusBack[0] & 0x20) == 0x20) {
                    status |= 0x20;
                }
                if ((statusBack[0] & 0x40) == 0x40) {
                    status |= 0x40;
                }
                if ((statusBack[1] & 0x20) == 0x20) {
                    status |= 0x02;
                }
                if ((statusBack[1] & 0x40) == 0x40) {
                    status |= 0x04;
                }
                if ((statusBack[2] & 0x0C) == 0x0C) {
                    status |= 0x0C;
                }
                // Reported as what 2 / arg1 6, with the combined bits in arg2.
                mUiHandler.obtainMessage(2, 6, status).sendToTarget();
            }
            return true;
        }
        return false;
    }

    /**
     * Sends data/messages to UI thread.
     *
     * @param data data from read buffer
     */
    public void dispatchMessage(byte[] data) {
        // Cases that expect a particular reply shape leave mCurrentProcess unchanged when the data
        // does not match, so a later read can still complete the request.
        switch (mCurrentProcess) {
            case 1: {
                // Any reply completes process 1, which waits for the manufacturer ID query written
                // after a command with responseRequired, and the UI receives what 8.
                this.mCurrentProcess = 0;
                mUiHandler.obtainMessage(8).sendToTarget();
                break;
            }
            case 9: {
                this.mCurrentProcess = 0;
                // The raw reply is passed as obj in what 2 / arg1 9.
                mUiHandler.obtainMessage(2, 9, -1, data).sendToTarget();
                break;
            }
            case 22: {
                // The model reply must start with '_' and end with 0; trim() removes the trailing
                // 0, and setPrinterModel then matches substrings in the text.
                if (data.length > 0 && data[0] == '_' && data[data.length - 1] == 0) {
                    mServiceManager.setPrinterModel(new String(data).trim());
                    // For this one model, the connection report waits until the chain 28 → 29 → 30
                    // → 31 has read the three track sentinels and the encryption flag; any other
                    // model is reported at once.
                    if (mServiceManager.getPrinterModel() == ServiceManager.MODEL_EM220II) {
                        mCurrentProcess = 28;
                        mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK1, false);
                    } else {
                        mCurrentProcess = 0;
                        mUiHandler.obtainMessage(1, 2, -1).sendToTarget();
                    }
                }
                break;
            }
            case 3: {
                // Expects a single byte; bits 0x04, 0x08, 0x20 and 0x40 are copied into mStatus,
                // then process 4 is chained through executeCommand(4, 0).
                if (data.length == 1) {
                    if ((data[0] & 0x4) == 0x4) {
                        mStatus |= 0x4;
                    }
                    if ((data[0] & 0x8) == 0x8) {
                        mStatus |= 0x8;
                    }
                    if ((data[0] & 0x20) == 0x20) {
                        mStatus |= 0x20;
                    }
                    if ((data[0] & 0x40) == 0x40) {
                        mStatus |= 0x40;
                    }
                    mCurrentProcess = 4;
                    mServiceManager.executeCommand(4, 0);
                }
                break;
            }
            case 4: {
                if (data.length == 1) {
                    // Each two-bit group is added only when both of its bits are set; for example,
                    // byte 0x28 in process 3 and byte 0x0C here give mStatus = 0x28 | 0x0C = 0x2C,
                    // reported as what 2 / arg1 2.
                    if ((data[0] & 0xC) == 0xC) {
                        mStatus |= 0xC;
                    }
                    if ((data[0] & 0x60) == 0x60) {
                        mStatus |= 0x60;
                    }
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(2, 2, mStatus).sendToTarget();
                    mStatus = 0;
                }
                break;
            }
            case 5: {
                // Text between the leading '_' and the first 0 is copied into firmwareVersion
                // starting at index 0; for example, {'_','1','.','0',0} fills "1.0" followed by
                // one 0, and trim() removes that trailing 0.
                if (data.length > 0 && data[0] == '_' && data[data.length - 1] == 0) {
                    mCurrentProcess = 0;
                    byte[] firmwareVersion = new byte[data.length - 1];
                    for (int i = 1; i < data.length && data[i] != 0; i++) {
                        firmwareVersion[i - 1] = data[i];
                    }
                    String firmwareVersionStr = new String(firmwareVersion).trim();
                    mUiHandler.obtainMessage(2, 5, -1, firmwareVersionStr).sendToTarget();
                }
                break;
            }
            case 18: {
                // A chunk that would overflow the buffer discards everything gathered so far and
                // the chunk itself, while process 18 stays pending.
                if (data.length > mResponseBuffer.remaining()) {
                    ((Buffer) mResponseBuffer).clear();
                    break;
                }
                mResponseBuffer.put(data);
                // Keeps collecting until the buffer holds at least 4 bytes, starts with '7', 'r',
                // '@' and ends with 0.
                if (mResponseBuffer.position() < 4 || mResponseBuffer.get(0) != '7' || mResponseBuffer.get(1) != 'r' || mResponseBuffer.get(2) != '@' || mResponseBuffer.get(mResponseBuffer.position() - 1) != 0) {
                    break;
                }
                mCurrentProcess = 0;
                mServiceManager.executeCommand(new byte[]{6}, false);
                List<Integer> codeList = new ArrayList<Integer>();
                // key codes are sent as pairs of ASCII digits
                for (int i = 3; i < mResponseBuffer.position() - 1; i += 2) {
                    // Parsing stops at the first 0 byte; for example, digits '0','7' give (0x30 -
                    // 0x30) * 10 + (0x37 - 0x30) = 7.
                    if (mResponseBuffer.get(i) == 0) {
                        break;
                    }
                    int code = (mResponseBuffer.get(i) - 0x30) * 10 + (mResponseBuffer.get(i + 1) - 0x30);
                    codeList.add(code);
                }
                ((Buffer) mResponseBuffer).clear();
                Message message = mUiHandler.obtainMessage(2, 18, -1);
                // Codes are sorted in ascending order; when none were parsed, the message carries
                // no bundle.
                if (codeList.size() > 0) {
                    int[] codes = new int[codeList.size()];
                    for (int i = 0; i < codes.length; i++) {
                        codes[i] = codeList.get(i);
                    }
                    Arrays.sort(codes);
                    Bundle bundle = new Bundle();
                    bundle.putIntArray("nv_image_key_codes", codes);
                    message.setData(bundle);
                }
                mUiHandler.sendMessage(message);
                break;
            }
            case 19: {
                mCurrentProcess = 0;
                mUiHandler.obtainMessage(3, 19, -1).sendToTarget();
                break;
            }
            case 20: {
                mCurrentProcess = 0;
                mUiHandler.obtainMessage(3, 20, -1).sendToTarget();
                break;
            }
            case 24: {
                // Masking with 0x00FF is needed because Java bytes are signed, and 0x80 would
                // otherwise read as -128; data[2] is sent as arg2.
                if (data.length >= 4 && data[0] == '7' && (data[1] & 0x00FF) == 0x80 && data[3] == 0) {
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(2, 24, data[2]).sendToTarget();
                }
                break;
            }
            case 25: {
                // Only a reply of exactly 4 bytes is accepted, and its third byte is reported as
                // arg2 of what 2 / arg1 25.
                if (data.length == 4 && data[0] == '7' && data[1] == 'E' && data[3] == 0) {
                    int batteryStatus = data[2];
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(2, 25, batteryStatus).sendToTarget();
                }
                break;
            }
            case 26: {
                // Accepts a first byte of 0 or 1 and reports it as arg2.
                if (data.length > 0 && (data[0] == 1 || data[0] == 0)) {
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(2, 26, data[0]).sendToTarget();
                }
                break;
            }
            case 27: {
                if (data.length >= 3 && data[0] == '7' && data[1] == 0x20 && data[2] == 0) {
                    // Once the first memory-switch write is acknowledged, the function-3 variant
                    // chosen by mParam is written, followed by function 2, without waiting for a
                    // response.
                    mCurrentProcess = 0;
                    byte[] setting = new byte[Command.MEMORY_SWITCH_SETTING_FUNCTION3_ENABLE_MSR_ENCRYPTION.length + Command.MEMORY_SWITCH_SETTING_FUNCTION2.length];
                    ByteBuffer buffer = ByteBuffer.allocate(setting.length);
                    if (mParam == 1) {
                        buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3_ENABLE_MSR_ENCRYPTION);
                    } else {
                        buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION3_DISABLE_MSR_ENCRYPTION);
                    }
                    buffer.put(Command.MEMORY_SWITCH_SETTING_FUNCTION2);
                    mServiceManager.executeCommand(buffer.array(), false);
                }
                break;
            }
            case 28: {
                // Track 1 sentinel reply: prefix '7', 0x81 (masked because bytes are signed), '1'
                // and a trailing 0; it is stored for track 1 and the track 2 query follows.
                if (data.length >= 3 && data[0] == '7' && (data[1] & 0x00FF) == 0x81 && data[2] == 0x31 && data[data.length - 1] == 0) {
                    mMsrManager.setSentinelCharacter(data, 1);
                    mCurrentProcess = 29;
                    mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK2, false);
                }
                break;
            }
            case 29: {
                // Same check with '2'; after storing track 2, the track 3 query follows.
                if (data.length >= 3 && data[0] == '7' && (data[1] & 0x00FF) == 0x81 && data[2] == 0x32 && data[data.length - 1] == 0) {
                    mMsrManager.setSentinelCharacter(data, 2);
                    mCurrentProcess = 30;
                    mServiceManager.executeCommand(Command.SENTINEL_CHARACTER_TRACK3, false);
                }
                break;
            }
            case 30: {
                // Same check with '3'; after storing track 3, the encryption status query follows.
                if (data.length >= 3 && data[0] == '7' && (data[1] & 0x00FF) == 0x81 && data[2] == 0x33 && data[data.length - 1] == 0) {
                    mMsrManager.setSentinelCharacter(data, 3);
                    mCurrentProcess = 31;
                    mServiceManager.executeCommand(Command.MSR_ENCRYPTION_STATUS, false);
                }
                break;
            }
            case 31: {
                // The final step of the chain stores the encryption flag and sends the same
                // connected report that other models get straight from process 22.
                if (data.length > 0 && (data[0] == 1 || data[0] == 0)) {
                    mMsrManager.setEncryption(data[0] == 1);
                    mCurrentProcess = 0;
                    mUiHandler.obtainMessage(1, 2, -1).sendToTarget();
                }
                break;
            }
            default:
                break;
        }
    }
}

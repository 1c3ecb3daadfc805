/*
 * Stand-in for the device's printer service: not the device, a plain printer that keeps the
 * alignment, font size and bold in force and puts what it is asked to print on its "paper", a
 * line a call, written to the PrintStream it is given and kept for a reader.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterServiceStandIn extends IWoyouService.Stub {

    private final String mSerialNo;
    private final String mVersion;
    private final PrintStream mPaper;
    private final List<String> mLines = new CopyOnWriteArrayList<>();
    private int mAlignment;
    private float mFontSize = 24;
    private boolean mBold;

    public PrinterServiceStandIn(String serialNo, String version, PrintStream paper) {
        mSerialNo = serialNo;
        mVersion = version;
        mPaper = paper;
    }

    /** What the printer has done, a line a call. */
    public List<String> getLines() {
        return mLines;
    }

    private void put(String line, ICallback callback) throws RemoteException {
        mLines.add(line);
        mPaper.println(line);
        if (callback != null) {
            callback.onRunResult(true);
        }
    }

    @Override
    public void setAlignment(int alignment, ICallback callback) throws RemoteException {
        mAlignment = alignment;
        put("align " + alignment, callback);
    }

    @Override
    public void setFontSize(float fontSize, ICallback callback) throws RemoteException {
        mFontSize = fontSize;
        put("size " + fontSize, callback);
    }

    @Override
    public void printText(String text, ICallback callback) throws RemoteException {
        put("text align=" + mAlignment + " size=" + mFontSize + (mBold ? " bold" : "") + ": "
                + text.replace('\n', '|'), callback);
    }

    @Override
    public void lineWrap(int n, ICallback callback) throws RemoteException {
        put("feed " + n, callback);
    }

    /** Reads ESC E n (bold), GS ( K 2 0 '1' n (density step n) and ESC @ (reset). */
    @Override
    public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
        if (data.length == 3 && data[0] == 0x1B && data[1] == 'E') {
            mBold = data[2] == 1;
            put(mBold ? "bold on" : "bold off", callback);
        } else if (data.length == 7 && data[0] == 0x1D && data[1] == '(' && data[2] == 'K' && data[5] == '1') {
            put("density step " + data[6], callback);
        } else if (data.length == 2 && data[0] == 0x1B && data[1] == '@') {
            mAlignment = 0;
            mFontSize = 24;
            mBold = false;
            put("reset", callback);
        } else {
            put("raw " + new String(data).trim(), callback);
        }
    }

    @Override
    public void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException {
        put("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight(), callback);
    }

    @Override
    public String getPrinterSerialNo() {
        return mSerialNo;
    }

    @Override
    public String getPrinterVersion() {
        return mVersion;
    }
}

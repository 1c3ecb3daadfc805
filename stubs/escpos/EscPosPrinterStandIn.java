/*
 * Stand-in for an ESC/POS Bluetooth receipt printer with a magnetic card reader: not the device,
 * a plain printer on the other end of the socket's two streams. It reads what the app writes,
 * answers the requests from its own state, and prints text lines in its code page to the
 * PrintStream it is given, keeping them for a reader.
 */
package escpos;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class EscPosPrinterStandIn {

    private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, LF = 0x0A, CR = 0x0D;
    private static final int DLE = 0x10, ESC = 0x1B, FS = 0x1C, GS = 0x1D;
    private static final String EM220II = "EM220II";
    private static final int BATTERY_LEVEL = 80;
    // code page number (ESC t n) to the JDK's charset of that page
    private static final Map<Integer, String> CODE_PAGES = Map.ofEntries(Map.entry(0, "IBM437"),
            Map.entry(2, "IBM850"), Map.entry(3, "IBM860"), Map.entry(4, "IBM863"), Map.entry(5, "IBM865"),
            Map.entry(16, "windows-1252"), Map.entry(17, "IBM866"), Map.entry(18, "IBM852"),
            Map.entry(19, "IBM00858"), Map.entry(21, "IBM862"), Map.entry(22, "IBM864"),
            Map.entry(24, "windows-1253"), Map.entry(25, "windows-1254"), Map.entry(26, "windows-1257"),
            Map.entry(28, "windows-1251"), Map.entry(29, "IBM737"), Map.entry(30, "IBM775"),
            Map.entry(33, "windows-1255"), Map.entry(36, "IBM855"), Map.entry(37, "IBM857"),
            Map.entry(40, "windows-1256"), Map.entry(41, "windows-1258"));
    // start and end sentinel characters of tracks 1 to 3
    private static final String[][] SENTINELS = {{"%", "?"}, {";", "?"}, {"+", "?"}};

    private final String mModel;
    private final InputStream mIn;
    private final OutputStream mOut;
    private final PrintStream mPaper;
    private final List<String> mLines = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream mLine = new ByteArrayOutputStream();
    private final Set<String> mNvImages = new LinkedHashSet<>();
    private int mCodePage;
    private int mMsrMode = 'G';
    private boolean mMsrEncrypted;
    private boolean mPaperOut;
    private boolean mCoverOpen;

    /**
     * Starts reading what the app writes on a thread of its own.
     *
     * @param model   its model name, e.g. SPP-R200, SPP-R300, EM220II
     * @param fromApp what the app writes to the socket
     * @param toApp   what the app reads from the socket
     */
    public EscPosPrinterStandIn(String model, InputStream fromApp, OutputStream toApp, PrintStream paper) {
        mModel = model;
        mIn = fromApp;
        mOut = toApp;
        mPaper = paper;
        Thread thread = new Thread(this::run, "printer " + model);
        thread.setDaemon(true);
        thread.start();
    }

    /** The lines it has printed. */
    public List<String> getLines() {
        return mLines;
    }

    /** A card swipe: the tracks it reads, null for a track the card lacks. */
    public void swipeCard(String track1, String track2, String track3) throws IOException {
        String[] tracks = {track1, track2, track3};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (mModel.equals(EM220II)) {
            for (int i = 0; i < 3; i++) {
                if (tracks[i] != null) {
                    frame.writeBytes((SENTINELS[i][0] + tracks[i] + SENTINELS[i][1] + "\r\n").getBytes());
                }
            }
        } else {
            int mask = (track1 != null ? 1 : 0) | (track2 != null ? 2 : 0) | (track3 != null ? 4 : 0);
            frame.write(STX);
            frame.write(" ABCD?EF".charAt(mask));
            frame.writeBytes(new byte[] {'1', '1', FS});
            if (Integer.bitCount(mask) > 1) {
                frame.write('0' + Integer.bitCount(mask));
            }
            String separator = "";
            for (String track : tracks) {
                if (track != null) {
                    frame.writeBytes((separator + track).getBytes());
                    separator = String.valueOf((char) FS);
                }
            }
            frame.writeBytes(new byte[] {ETX, CR, LF});
        }
        send(frame.toByteArray());
    }

    public void setPaperOut(boolean paperOut) throws IOException {
        mPaperOut = paperOut;
        sendAutoStatusBack();
    }

    public void setCoverOpen(boolean coverOpen) throws IOException {
        mCoverOpen = coverOpen;
        sendAutoStatusBack();
    }

    private void sendAutoStatusBack() throws IOException {
        send(new byte[] {(byte) (0x10 | (mCoverOpen ? 0x28 : 0) | (mPaperOut ? 0x08 : 0)), 0,
                (byte) (mPaperOut ? 0x0C : 0), 0x0F});
    }

    private synchronized void send(byte[] bytes) throws IOException {
        mOut.write(bytes);
        mOut.flush();
    }

    private int next() throws IOException {
        int b = mIn.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private void run() {
        try {
            while (true) {
                int b = next();
                switch (b) {
                    case ESC:
                        escape(next());
                        break;
                    case GS:
                        groupSeparator(next());
                        break;
                    case DLE:
                        next(); // EOT
                        realTimeStatus(next());
                        break;
                    case FS:
                        if (next() == 'C') {
                            next(); // the double byte code system
                        }
                        break;
                    case LF:
                        printLine();
                        break;
                    default:
                        if (b >= 0x20) {
                            mLine.write(b);
                        }
                        break;
                }
            }
        } catch (IOException e) {
            // the link is closed
        }
    }

    /**
     * ESC commands other than @ and t read no parameter bytes here, so a following parameter byte
     * of 0x20 or more is added to the line as text, while a real ESC/POS printer consumes it; ESC
     * @ here resets only the code page and the pending line, not the other print modes a real
     * printer returns to their defaults.
     */
    private void escape(int command) throws IOException {
        if (command == '@') {
            mCodePage = 0;
            mLine.reset();
        } else if (command == 't') {
            mCodePage = next();
        }
    }

    private void groupSeparator(int command) throws IOException {
        if (command == 'I') {
            sendText(printerId(next()));
        } else if (command == '(') {
            int function = next();
            int length = next() | next() << 8;
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) next();
            }
            if (function == 'L') {
                graphics(data);
            } else if (function == 'E') {
                userSetting(data);
            }
        }
    }

    private String printerId(int n) {
        switch (n) {
            case 1:
                return mModel.replaceAll("\\D", "");
            case 2:
                return "ESC/POS";
            case 3:
                return "MSR";
            case 65:
                return "V1.00";
            case 66:
                return "Stand-in";
            case 67:
                return mModel;
            case 69:
                return String.format("%8s", Integer.toBinaryString(mCodePage)).replace(' ', '0');
            default:
                return "";
        }
    }

    private void sendText(String text) throws IOException {
        send(("_" + text + "\0").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * DLE EOT 1 and 3 get no reply in this stub, unlike a real ESC/POS printer, which sends one
     * status byte for each n from 1 to 4.
     */
    private void realTimeStatus(int n) throws IOException {
        if (n == 2) {
            send(new byte[] {(byte) (0x12 | (mCoverOpen ? 0x04 : 0) | (mPaperOut ? 0x20 : 0))});
        } else if (n == 4) {
            send(new byte[] {(byte) (0x12 | (mPaperOut ? 0x60 : 0))});
        } else if (n == 6) {
            send(new byte[] {(byte) (mMsrEncrypted ? 1 : 0)});
        }
    }

    // GS ( L m fn: 64 lists the NV images' key codes, 66 deletes one, 67 defines one
    private void graphics(byte[] data) throws IOException {
        if (data[1] == 64) {
            StringBuilder reply = new StringBuilder("7r@");
            for (String keyCode : mNvImages) {
                reply.append(keyCode);
            }
            send((reply + "\0").getBytes(StandardCharsets.US_ASCII));
        } else if (data[1] == 66) {
            mNvImages.remove(new String(data, 2, 2, StandardCharsets.US_ASCII));
        } else if (data[1] == 67) {
            mNvImages.add(new String(data, 3, 2, StandardCharsets.US_ASCII));
        }
    }

    // GS ( E fn: 1 enters the user setting mode, 3 sets a memory switch, 5 and 6 set and send a
    // customized setting
    private void userSetting(byte[] data) throws IOException {
        switch (data[0]) {
            case 1:
                send(new byte[] {'7', 0x20, 0});
                break;
            case 3:
                if (data[1] == 8) {
                    mMsrEncrypted = data[9] == '1';
                }
                break;
            case 5:
                if ((data[1] & 0xFF) == 0x80) {
                    mMsrMode = data[2];
                }
                break;
            case 6:
                if ((data[1] & 0xFF) == 0x80) {
                    send(new byte[] {'7', (byte) 0x80, (byte) mMsrMode, 0});
                } else if (data[1] == 'E') {
                    send(new byte[] {'7', 'E', (byte) BATTERY_LEVEL, 0});
                } else if ((data[1] & 0xFF) == 0x81) {
                    String[] sentinels = SENTINELS[data[2] - '1'];
                    send(("7\u0081" + (char) data[2] + sentinels[0] + "\u001F" + sentinels[1] + "\0")
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
                break;
            default:
                break;
        }
    }

    private void printLine() {
        String name = CODE_PAGES.get(mCodePage);
        String line = new String(mLine.toByteArray(), name == null ? StandardCharsets.ISO_8859_1 : Charset.forName(name));
        mLine.reset();
        mLines.add(line);
        mPaper.println(line);
    }
}

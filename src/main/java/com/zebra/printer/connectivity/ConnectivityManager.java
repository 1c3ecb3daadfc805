package com.zebra.printer.connectivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

/**
 * The Bluetooth link to the printer: an RFCOMM socket to the serial port profile, opened by a
 * connect thread and read by a read thread. Tells the handler of it only by messages:
 * 1 state (arg1), 2 bytes read (obj, arg1 the count), 3 bytes written (obj), 4 device name,
 * 5 a line for the user, 7 the paired devices (obj).
 */
public final class ConnectivityManager {

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int DEFAULT_TIMEOUT = 10000;
    private static final int DEFAULT_IDLE_RATE = 50;
    private static final int READ_BUFFER_SIZE = 1024;

    private final Handler mHandler;
    private final BluetoothAdapter mAdapter;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;

    public ConnectivityManager(Context context, Handler handler) {
        mHandler = handler;
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Sends the paired devices in message 7.
     */
    public void findBluetoothPrinters() {
        mHandler.obtainMessage(7, mAdapter.getBondedDevices()).sendToTarget();
    }

    public void connect(String address) {
        connect(address, DEFAULT_TIMEOUT, DEFAULT_IDLE_RATE);
    }

    /**
     * @param timeout  ms the connection may take before it counts as failed
     * @param idleRate ms the read loop waits when no bytes are there
     */
    public synchronized void connect(String address, int timeout, int idleRate) {
        stopThreads();
        setState(STATE_CONNECTING);
        mConnectThread = new ConnectThread(address, timeout, idleRate);
        mConnectThread.start();
    }

    /**
     * Connects to the first paired device.
     */
    public void connect() {
        Iterator<BluetoothDevice> devices = mAdapter.getBondedDevices().iterator();
        connect(devices.hasNext() ? devices.next().getAddress() : null);
    }

    public synchronized void disconnect() {
        stopThreads();
        setState(STATE_NONE);
    }

    /**
     * Writes on the caller's thread; message 3 follows through the handler's queue.
     */
    public void write(byte[] bytes) {
        ConnectedThread thread;
        synchronized (this) {
            thread = mConnectedThread;
        }
        if (thread != null) {
            thread.write(bytes);
        }
    }

    private void setState(int state) {
        mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    private void stopThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    private synchronized void connected(ConnectThread from, BluetoothSocket socket, String name, int idleRate) {
        if (mConnectThread != from) {
            close(socket);
            return;
        }
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket, idleRate);
        sendText(4, "device_name", name);
        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    /**
     * Ends a connection that failed or was lost, unless it was already replaced or closed.
     */
    private synchronized void ended(Thread from, String text) {
        if (mConnectThread != from && mConnectedThread != from) {
            return;
        }
        mConnectThread = null;
        mConnectedThread = null;
        sendText(5, "toast", text);
        setState(STATE_NONE);
    }

    private void sendText(int what, String key, String text) {
        Message message = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    private static void close(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private class ConnectThread extends Thread {

        private final String mAddress;
        private final int mTimeout;
        private final int mIdleRate;
        private volatile BluetoothSocket mSocket;
        private volatile Exception mError;

        ConnectThread(String address, int timeout, int idleRate) {
            mAddress = address;
            mTimeout = timeout;
            mIdleRate = idleRate;
        }

        @Override
        public void run() {
            String name;
            try {
                BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);
                name = device.getName();
                mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                // The socket connects on a thread of its own, so that a connection taking longer
                // than the timeout can be closed and counted as failed.
                Thread connector = new Thread(() -> {
                    try {
                        mSocket.connect();
                    } catch (IOException e) {
                        mError = e;
                    }
                });
                connector.start();
                connector.join(mTimeout);
                if (connector.isAlive()) {
                    mError = new IOException("connection timed out");
                }
            } catch (Exception e) {
                mError = e;
                name = null;
            }
            if (mError != null) {
                if (mSocket != null) {
                    close(mSocket);
                }
                ended(this, "Unable to connect device");
                return;
            }
            connected(this, mSocket, name, mIdleRate);
        }

        void cancel() {
            interrupt();
            if (mSocket != null) {
                close(mSocket);
            }
        }
    }

    private class ConnectedThread extends Thread {

        private final BluetoothSocket mSocket;
        private final int mIdleRate;
        private volatile boolean mRunning = true;

        ConnectedThread(BluetoothSocket socket, int idleRate) {
            mSocket = socket;
            mIdleRate = idleRate;
        }

        @Override
        public void run() {
            try {
                InputStream in = mSocket.getInputStream();
                while (mRunning) {
                    if (in.available() <= 0) {
                        Thread.sleep(mIdleRate);
                        continue;
                    }
                    byte[] buffer = new byte[READ_BUFFER_SIZE];
                    int count = in.read(buffer);
                    if (count < 0) {
                        throw new IOException("end of stream");
                    }
                    mHandler.obtainMessage(2, count, -1, buffer).sendToTarget();
                }
            } catch (IOException | InterruptedException e) {
                if (mRunning) {
                    ended(this, "Device connection was lost");
                }
            }
        }

        void write(byte[] bytes) {
            try {
                OutputStream out = mSocket.getOutputStream();
                out.write(bytes);
                out.flush();
                mHandler.obtainMessage(3, -1, -1, bytes).sendToTarget();
            } catch (IOException e) {
                e.printStackTrace();
                ended(this, "Device connection was lost");
            }
        }

        void cancel() {
            mRunning = false;
            interrupt();
            close(mSocket);
        }
    }
}

// Stand-in for usb-serial-for-android (not served here): reads a serial port in a loop and hands each chunk to its listener until stopped.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

/**
 * Reads use a fixed 4096-byte buffer and 200 ms timeout and nothing writes; the library adds
 * writeAsync and settable timeouts.
 */
public class SerialInputOutputManager implements Runnable {
    private final UsbSerialPort mPort;
    private final Listener mListener;
    private volatile boolean mRunning;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        mRunning = true;
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int len = mPort.read(buffer, 200);
                if (len > 0 && mListener != null) {
                    byte[] data = new byte[len];
                    System.arraycopy(buffer, 0, data, 0, len);
                    mListener.onNewData(data);
                }
            }
        } catch (Exception e) {
            mRunning = false;
            if (mListener != null) {
                mListener.onRunError(e);
            }
        }
    }

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }
}

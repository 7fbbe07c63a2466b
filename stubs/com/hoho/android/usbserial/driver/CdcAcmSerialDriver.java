// Stand-in for usb-serial-for-android (not served here): a CDC ACM serial device on Android's USB host API, one port on the device's bulk endpoints.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new Port();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    private class Port implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControl;
        private UsbEndpoint mIn;
        private UsbEndpoint mOut;
        private boolean mDtr;
        private boolean mRts;

        @Override
        public UsbSerialDriver getDriver() {
            return CdcAcmSerialDriver.this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // Unlike the library, which throws an IOException when the port is already open, a
            // second open here is accepted and keeps the endpoints and control interface found the
            // first time.
            if (connection == null) {
                throw new IOException("no connection");
            }
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface usbInterface = mDevice.getInterface(i);
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && mControl == null) {
                    mControl = usbInterface;
                }
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && mIn == null) {
                        mIn = endpoint;
                        // The result of claimInterface is not checked, so a refused claim goes
                        // unnoticed, while the library's open throws an IOException when it cannot
                        // claim an interface.
                        connection.claimInterface(usbInterface, true);
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && mOut == null) {
                        mOut = endpoint;
                    }
                }
            }
            if (mIn == null || mOut == null) {
                throw new IOException("no bulk endpoints");
            }
            mConnection = connection;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                throw new IOException("not open");
            }
            mConnection.close();
            mConnection = null;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // A stopBits of 3 (one and a half) is sent here as 0, one stop bit, whereas the
            // library sends 1 for it and rejects stop bit values it does not know with an
            // IllegalArgumentException.
            byte stop = (byte) (stopBits == 2 ? 2 : 0);
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), stop, (byte) parity, (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            int n = mConnection.bulkTransfer(mIn, dest, dest.length, timeoutMillis);
            return Math.max(n, 0);
        }

        @Override
        public void write(byte[] src, int timeoutMillis) throws IOException {
            checkOpen();
            if (mConnection.bulkTransfer(mOut, src, src.length, timeoutMillis) < 0) {
                throw new IOException("write failed");
            }
        }

        @Override
        public boolean getCD() {
            return false;
        }

        @Override
        public boolean getCTS() {
            return false;
        }

        @Override
        public boolean getDSR() {
            return false;
        }

        @Override
        public boolean getDTR() {
            // mDtr and mRts are never set in this stub, so getDTR and getRTS always report false,
            // where the library reports the state last set with setDTR and setRTS.
            return mDtr;
        }

        @Override
        public boolean getRI() {
            return false;
        }

        @Override
        public boolean getRTS() {
            return mRts;
        }

        private void control(int request, int value, byte[] data) throws IOException {
            checkOpen();
            int index = mControl == null ? 0 : mControl.getId();
            if (mConnection.controlTransfer(0x21, request, value, index, data, data == null ? 0 : data.length, 5000) < 0) {
                throw new IOException("control request " + request + " failed");
            }
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("not open");
            }
        }
    }
}

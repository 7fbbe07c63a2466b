// Stand-in for usb-serial-for-android (not served here): hex dump of bytes, 16 a line with their offset.
package com.hoho.android.usbserial.util;

public class HexDump {
    public static String dumpHexString(byte[] array) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i % 16 == 0) {
                result.append(i == 0 ? "" : "\n").append(String.format("0x%08X:", i));
            }
            result.append(String.format(" %02X", array[i]));
        }
        return result.toString();
    }
}

/*
 * Converts between byte arrays and hexadecimal text. Encoding writes two characters per byte, high
 * nibble first, in upper or lower case. Decoding reads the string in character pairs, accepts
 * either case, and throws a plain Exception on any non-hex character.
 */
package ai.nreal.dump.service;

public class HexCodeUtil {
    private final static char[] UPPER_HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private final static char[] LOWER_HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static char[] encode2char(byte[] keyData, boolean lowerCase) {
        int size = keyData.length * 2;
        char[] buffer = new char[size];
        for (int i = 0; i < size; i = i + 2) {
            byte byteStr = keyData[(i / 2)];
            char[] hexChars = lowerCase ? LOWER_HEX_CHARS : UPPER_HEX_CHARS;
            // The shift sign-extends negative bytes, so the mask is needed to keep only the
            // nibble; byte -1 (0xFF) gives index 15 for both halves, "FF".
            buffer[i] = hexChars[(byteStr >> 4) & 0xF];
            buffer[i + 1] = hexChars[byteStr & 0xF];
        }

        return buffer;
    }

    public static String encode(byte[] keyData, boolean lowerCase) {
        return new String(encode2char(keyData, lowerCase));
    }

    public static byte[] decode(String hexStr)
            throws Exception {
        // The size rounds up, so for odd-length input the last byte is never filled and stays 0;
        // "ABC" yields {0xAB, 0x00}.
        byte[] data = new byte[(hexStr.length() + 1) / 2];

        int i = 0;
        // j walks the odd indices, so each step pairs characters j-1 and j and fills one byte.
        for (int j = 1; j < hexStr.length(); j += 2) {
            data[i] = decodeByte(hexStr.charAt(j - 1), hexStr.charAt(j));
            i++;
        }

        return data;
    }

    public static byte decodeByte(char hexStrHigh, char hexStrLow)
            throws Exception {
        byte tmp = 0;
        if ((hexStrHigh >= 'A') && (hexStrHigh <= 'F'))
            tmp = (byte) ((byte) (hexStrHigh - 'A') + 10);
        else if ((hexStrHigh >= 'a') && (hexStrHigh <= 'f'))
            tmp = (byte) ((byte) (hexStrHigh - 'a') + 10);
        else if ((hexStrHigh >= '0') && (hexStrHigh <= '9')) {
            tmp = (byte) (hexStrHigh - '0');
        } else {
            throw new Exception("decode hexadecimal failed");
        }

        // Moves the first digit into the high nibble; 'A' (10) becomes 0xA0, stored as -96 in a
        // byte.
        tmp = (byte) (tmp << 4);

        if ((hexStrLow >= 'A') && (hexStrLow <= 'F'))
            tmp = (byte) (tmp | (byte) (hexStrLow - 'A') + 10);
        else if ((hexStrLow >= 'a') && (hexStrLow <= 'f'))
            tmp = (byte) (tmp | (byte) (hexStrLow - 'a') + 10);
        else if ((hexStrLow >= '0') && (hexStrLow <= '9'))
            tmp = (byte) (tmp | (byte) (hexStrLow - '0'));
        else {
            throw new Exception("decode hexadecimal failed");
        }

        return tmp;
    }
}

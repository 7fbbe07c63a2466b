/*
 * Holds one controller sample, three button flags plus touch x and y, and packs it into an 11-byte
 * buffer. The layout is three 0/1 bytes, then each coordinate's float bits with the low byte
 * first.
 */
package ai.nreal.extension.virtualcontroller;

public class SystemButtonState {
    public boolean[] buttons = new boolean[3];
    public float touch_x = 0;
    public float touch_y = 0;
    /**
     * A single buffer is reused across getRawData calls, so each call returns the same array
     * overwritten with the current values.
     */
    private byte[] rawData;

    @Override
    public String toString() {
        // Example output: true_false_false_0.500000_1.000000.
        return String.format("%b_%b_%b_%f_%f", buttons[0], buttons[1], buttons[2], touch_x, touch_y);
    }

    public byte[] getRawData() {
        return serialize();
    }

    public boolean GetButtonApp() {
        return buttons[0];
    }

    public boolean GetButtonTouch() {
        return buttons[1];
    }

    public boolean GetButtonHome() {
        return buttons[2];
    }

    public float GetTouchX() {
        return touch_x;
    }

    public float GetTouchY() {
        return touch_y;
    }

    /**
     * Serializes this object into a byte array.
     *
     * @return The byte array.
     */
    private byte[] serialize() {
        int idx = 0;
        if (rawData == null) {
            rawData = new byte[11];
        }

        rawData[idx++] = (byte) (buttons[0] ? 1 : 0);
        rawData[idx++] = (byte) (buttons[1] ? 1 : 0);
        rawData[idx++] = (byte) (buttons[2] ? 1 : 0);

        // floatToIntBits keeps the exact IEEE 754 bit pattern; for example, 1.0f gives 0x3F800000,
        // written as bytes 00 00 80 3F.
        int touch_x_tmp = Float.floatToIntBits(touch_x);
        rawData[idx++] = (byte) (touch_x_tmp);
        rawData[idx++] = (byte) (touch_x_tmp >> 8);
        rawData[idx++] = (byte) (touch_x_tmp >> 16);
        rawData[idx++] = (byte) (touch_x_tmp >> 24);

        int touch_y_tmp = Float.floatToIntBits(touch_y);
        rawData[idx++] = (byte) (touch_y_tmp);
        rawData[idx++] = (byte) (touch_y_tmp >> 8);
        rawData[idx++] = (byte) (touch_y_tmp >> 16);
        rawData[idx++] = (byte) (touch_y_tmp >> 24);


        return rawData;
    }
}

/*
 * Holds one controller's tracking state and converts it to and from a fixed-size little-endian
 * byte record.
 */
package ai.nreal.webframe;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WebXRController {

    /**
     * Two one-byte flags plus 14 four-byte floats (3 position, 4 orientation, 2 axes, 5 buttons):
     * 2 + 56 = 58.
     */
    public static final int DataSize = 58;
    private static final int FloatSize = 4;
    private static final int BooleanSize = 1;

    public boolean isTracked;
    public boolean isLeft;
    public float[] buttons;
    // x y
    public float[] axes;
    public float[] position;
    public float[] orientation;

    /**
     * Orientation starts as the identity quaternion (0, 0, 0, 1), with w last.
     */
    public WebXRController() {
        position = new float[3];
        orientation = new float[4];
        orientation[3] = 1;
        axes = new float[2];
        buttons = new float[5];
    }

    /**
     * Reads fields in the order toBytes writes them, after a rewind so reading starts at byte 0. A
     * flag is true only when its byte is exactly 1, and input shorter than 58 bytes throws
     * BufferUnderflowException.
     */
    public static WebXRController fromBytes(byte[] data) {
        WebXRController controller = new WebXRController();
        ByteBuffer buffer = ByteBuffer.allocate(data.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data);
        ((Buffer) buffer).rewind();

        controller.isTracked = buffer.get() == 1;
        controller.isLeft = buffer.get() == 1;
        for (int i = 0; i < controller.position.length; i++) {
            controller.position[i] = buffer.getFloat();
        }
        for (int i = 0; i < controller.orientation.length; i++) {
            controller.orientation[i] = buffer.getFloat();
        }
        for (int i = 0; i < controller.axes.length; i++) {
            controller.axes[i] = buffer.getFloat();
        }
        for (int i = 0; i < controller.buttons.length; i++) {
            controller.buttons[i] = buffer.getFloat();
        }
        return controller;
    }

    /**
     * The inverse of fromBytes; arrays longer than their defaults would overflow the 58-byte
     * buffer with BufferOverflowException.
     */
    public static byte[] toBytes(WebXRController controller) {
        ByteBuffer buffer = ByteBuffer.allocate(WebXRController.DataSize);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (controller.isTracked ? 1 : 0));
        buffer.put((byte) (controller.isLeft ? 1 : 0));
        for (float f : controller.position) {
            buffer.putFloat(f);
        }
        for (float f : controller.orientation) {
            buffer.putFloat(f);
        }
        for (float f : controller.axes) {
            buffer.putFloat(f);
        }
        for (float f : controller.buttons) {
            buffer.putFloat(f);
        }
        return buffer.array();
    }
}

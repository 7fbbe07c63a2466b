package ai.nreal.android.toolkitsproxy;

/**
 * A decoded image handed to Unity: the raw pixel bytes and the size they describe.
 */
public class BitmapInfo {
    public final byte[] pixels;
    public final int width;
    public final int height;

    public BitmapInfo(byte[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }
}

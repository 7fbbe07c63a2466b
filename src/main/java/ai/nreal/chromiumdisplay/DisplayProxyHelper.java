package ai.nreal.chromiumdisplay;

import android.hardware.display.VirtualDisplay;
import android.hardware.input.InputManager;
import android.opengl.GLES20;
import android.view.MotionEvent;

/**
 * GL textures for the proxies' frames, and input for their virtual displays. The texture calls must
 * run on a thread with a current GL context.
 */
public class DisplayProxyHelper {

    public static int createTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    public static void deleteTexture(int textureId) {
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
    }

    /**
     * The event is retargeted to the virtual display and injected there.
     */
    public static boolean dispatchTouchEvent(InputManager inputManager, VirtualDisplay virtualDisplay,
                                             MotionEvent motionEvent) {
        motionEvent.setDisplayId(virtualDisplay.getDisplay().getDisplayId());
        return inputManager.injectInputEvent(motionEvent, InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
    }
}

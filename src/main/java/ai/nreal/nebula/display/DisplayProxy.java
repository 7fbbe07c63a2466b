package ai.nreal.nebula.display;

import ai.nreal.chromiumdisplay.BaseDisplayProxy;
import ai.nreal.chromiumdisplay.DisplayProxyHelper;

import android.content.ComponentName;
import android.hardware.HardwareBuffer;

/**
 * A display of an app that the launch service runs: its frames arrive as hardware buffers, and
 * update() copies the latest one into this proxy's texture.
 */
public class DisplayProxy extends BaseDisplayProxy {
    private ComponentName mComponent;
    /**
     * -1 until the service reports the display it launched the activity on.
     */
    private int mDisplayId = -1;
    private int mRotation;
    private float[] mMatrix;
    private boolean mDisplayOn = true;
    private HardwareBuffer mBuffer;

    /**
     * A display requested from here, before the service has reported it.
     */
    public DisplayProxy(ComponentName component, int width, int height, float[] matrix) {
        mComponent = component;
        mName = component.flattenToShortString();
        mWidth = width;
        mHeight = height;
        mMatrix = matrix;
    }

    /**
     * A display the service reports.
     */
    public DisplayProxy(ComponentName component, int displayId, int width, int height) {
        this(component, width, height, null);
        mDisplayId = displayId;
    }

    public ComponentName getComponent() {
        return mComponent;
    }

    @Override
    public int getDisplayId() {
        return mDisplayId;
    }

    public int getRotation() {
        return mRotation;
    }

    public void updateInfo(int displayId, int width, int height) {
        mDisplayId = displayId;
        mWidth = width;
        mHeight = height;
    }

    public void updateInfo(int displayId, int width, int height, int rotation) {
        updateInfo(displayId, width, height);
        mRotation = rotation;
    }

    public boolean isDisplayOn() {
        return mDisplayOn;
    }

    public void setDisplayOn(boolean on) {
        mDisplayOn = on;
    }

    /**
     * Keeps the latest frame until update() copies it; a frame not yet copied is dropped.
     */
    public synchronized void updateBuffer(HardwareBuffer buffer) {
        if (mBuffer != null) {
            mBuffer.close();
        }
        mBuffer = buffer;
    }

    @Override
    public synchronized void update() {
        if (mBuffer != null) {
            nativeUpdateTexture(mBuffer, mTextureId);
            mBuffer.close();
            mBuffer = null;
        }
    }

    @Override
    public synchronized void release() {
        if (mBuffer != null) {
            mBuffer.close();
            mBuffer = null;
        }
        if (mTextureId > 0) {
            DisplayProxyHelper.deleteTexture(mTextureId);
            mTextureId = -1;
        }
        if (mCallback != null) {
            mCallback.onRelease(mDisplayId);
        }
    }

    /**
     * Implemented in native-lib, loaded below.
     */
    private native boolean nativeUpdateTexture(HardwareBuffer buffer, int textureId);

    static {
        System.loadLibrary("native-lib");
    }
}

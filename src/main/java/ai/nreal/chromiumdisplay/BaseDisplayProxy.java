/*
 * Default IDisplayProxy that only creates a texture lazily, stores the callback and returns name
 * and size. Release, update and back dispatch do nothing, touches are rejected and the display ID
 * is fixed at 0. Nothing here sets mName, mWidth or mHeight.
 */
package ai.nreal.chromiumdisplay;

import android.view.MotionEvent;

public class BaseDisplayProxy implements IDisplayProxy {
    protected String mName;
    protected int mTextureId = -1;

    protected int mWidth;
    protected int mHeight;

    protected Callback mCallback;

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int createTexture() {
        // -1 marks that no texture exists yet, so repeated calls return the first one made.
        if (mTextureId == -1) {
            mTextureId = DisplayProxyHelper.createTexture();
        }
        return mTextureId;
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public void release() {

    }

    @Override
    public void update() {

    }

    @Override
    public boolean sendTouchEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void dispatchBackEvent() {

    }

    @Override
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    public int getDisplayId() {
        return 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}

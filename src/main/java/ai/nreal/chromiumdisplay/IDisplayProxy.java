/*
 * Contract for an off-screen display that renders into a GL texture, accepts injected touches and
 * reports its release to a Callback with its display ID.
 */
package ai.nreal.chromiumdisplay;

import android.view.MotionEvent;

public interface IDisplayProxy {
    String getName();

    void update();

    int createTexture();

    int getTextureId();

    void release();

    boolean sendTouchEvent(MotionEvent event);

    void dispatchBackEvent();

    void setCallback(Callback callback);

    int getDisplayId();

    public interface Callback {
        void onRelease(int displayId);
    }
}

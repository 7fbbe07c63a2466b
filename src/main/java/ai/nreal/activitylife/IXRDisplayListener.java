package ai.nreal.activitylife;

/**
 * Hears the glasses display of a multi-resume session come and go. Unity sets it through
 * NRXRApp.setXRDisplayListener.
 */
public interface IXRDisplayListener {
    void onXRDisplayAdded(int displayId, int width, int height);

    void onXRDisplayRemoved(int displayId);
}

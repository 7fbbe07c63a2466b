package ai.nreal.nebula.service;

/**
 * Receives what LocalLaunchManager learns from the launch service about apps and their displays.
 */
public interface LaunchCallback {
    void onAppLaunched(String packageName);

    void onAppLaunchFailed(String packageName);

    void onAppClosed(String packageName);

    void onDisplayAdded(int displayId);

    void onDisplayRemoved(int displayId);

    void onDisplaySizeChanged(int displayId);

    void onDisplayUpdate(int displayId);
}

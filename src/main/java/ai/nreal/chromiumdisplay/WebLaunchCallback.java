/*
 * Receives display ids as the manager adds displays and as they are released.
 */
package ai.nreal.chromiumdisplay;

public interface WebLaunchCallback {
    void onDisplayAdded(int displayId);
    void onDisplayRemoved(int displayId);
}

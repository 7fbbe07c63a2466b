/*
 * Receives volume-key presses captured by the web presentation window.
 */
package ai.nreal.chromiumdisplay;

public interface WebVolumeChangeListener {

    void onVolumeDown();

    void onVolumeUp();
}

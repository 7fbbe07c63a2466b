/*
 * Callback pair for a volume-up or a volume-down press.
 */
package ai.nreal.nebula.unity;

public interface VolumeChangeListener {
    void onVolumeUp();
    void onVolumeDown();
}

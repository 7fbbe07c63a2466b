/*
 * Called on the UI thread by SettingsContentObserver when a system setting changes.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface SettingsChangeListener {
    void onChange();
}

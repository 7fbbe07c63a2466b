/*
 * Callback with no arguments that DisplayHelper invokes when any display changes.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface DisplayListener {
    void onDisplayChanged();
}

/*
 * Receives the swivel state int forwarded unchanged by LGESwivelStateCallback.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface LGESwivelStateListener {
    void onSwivelStateChanged(int state);
}

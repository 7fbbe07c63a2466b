/*
 * Receives the sender address that MmsMessageReceiver finds, which may be null.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface MmsMessageListener {
    void onMmsReceive(String phoneNumber);
}

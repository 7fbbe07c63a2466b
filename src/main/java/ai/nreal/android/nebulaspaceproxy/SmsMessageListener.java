/*
 * Receives the sender and body text of each SMS part from SmsMessageReceiver.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface SmsMessageListener {
    void onSmsReceive(String phoneNumber, String body);
}

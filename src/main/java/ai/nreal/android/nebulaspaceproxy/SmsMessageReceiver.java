/*
 * Turns incoming SMS broadcasts into calls on a static listener, one per PDU in the broadcast.
 * Each PDU is parsed on its own, so a message split into three parts reaches the listener as three
 * calls with separate body fragments.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsMessageReceiver extends BroadcastReceiver {
    private final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String TAG = SmsMessageReceiver.class.getSimpleName();
    /**
     * Static, so every receiver instance delivers to the same listener.
     */
    private static SmsMessageListener mSmsMessageListener;

    public static void setSmsMessageListener(SmsMessageListener listener) {
        mSmsMessageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
            Bundle extras = intent.getExtras();
            if (extras == null)
                return;
            // The "pdus" extra holds one raw byte array per message part.
            Object[] smsExtra = (Object[]) extras.get("pdus");
            for (int i = 0; i < smsExtra.length; i++) {
                SmsMessage sms = SmsMessage.createFromPdu((byte[]) smsExtra[i]);
                String phoneNumber = sms.getDisplayOriginatingAddress();
                String body = sms.getDisplayMessageBody();
                Log.d(TAG, "SMS message part received");
                // With no listener set, messages are not passed on.
                if (mSmsMessageListener != null) {
                    mSmsMessageListener.onSmsReceive(phoneNumber, body);
                }
            }
        }
    }
}

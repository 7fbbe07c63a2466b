/*
 * Answers or ends the current phone call through TelecomManager for the given context. Each method
 * fetches the telecom service and throws NullPointerException if it is missing. It then logs an
 * error and returns if ANSWER_PHONE_CALLS has not been granted.
 */
package ai.nreal.android.toolkitsproxy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Objects;

public class PhoneCallHelper {
    private final static String TAG = "PhoneCallHelper";
    private Context mContext;

    public PhoneCallHelper(Context context) {
        mContext = context;
    }

    public void acceptRingingCall() {
        TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        Objects.requireNonNull(telecomManager, "TELECOM_SERVICE is null");

        // This only checks the permission and never requests it; the caller must obtain it
        // beforehand, or the call is silently not answered.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ANSWER_PHONE_CALLS ) != PackageManager.PERMISSION_GRANTED ) {
            Log.e(TAG, "acceptRingingCall needs permission ANSWER_PHONE_CALLS");
            return;
        }

        Log.i(TAG, "acceptRingingCall invoked");
        telecomManager.acceptRingingCall();
    }

    public void endCall() {
        TelecomManager telecomManager = (TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE);
        Objects.requireNonNull(telecomManager, "TELECOM_SERVICE is null");

        // Ending a call is attempted only on API level 28 (P) and above; older versions just log
        // and do nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(mContext,Manifest.permission.ANSWER_PHONE_CALLS ) != PackageManager.PERMISSION_GRANTED ) {
                Log.e(TAG, "endCall needs permission ANSWER_PHONE_CALLS");
                return;
            }

            Log.i(TAG, "endCall invoked");
            telecomManager.endCall();
        } else {
            Log.d(TAG, "endCall not supported in build version " + android.os.Build.VERSION.SDK_INT);
        }
    }
}

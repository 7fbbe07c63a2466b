/*
 * Reads the message_id extra from an Intent; a non-empty value marks the Intent as coming from a
 * notification tap.
 */
package ai.nreal.nebula.util;

import android.content.Intent;
import android.text.TextUtils;

public class NotificationUtil {
    public static boolean isNotificationClick(Intent intent) {
        return !TextUtils.isEmpty(intent.getStringExtra("message_id"));
    }

    public static String getMessageId(Intent intent) {
        return intent.getStringExtra("message_id");
    }
}

/*
 * Reacts to WAP push broadcasts by reading the newest row of the MMS provider and then that
 * message's address table, handing the address found to a static listener. The two queries run in
 * order: the message id from the first query builds the address URI and the selection of the
 * second.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.MessageFormat;

public class MmsMessageReceiver extends BroadcastReceiver {
    private final static String TAG = MmsMessageReceiver.class.getSimpleName();
    public final static String ACTION_MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
    private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";
    /**
     * Static, so every receiver instance delivers to the same listener; null means results are
     * only logged.
     */
    private static MmsMessageListener mMmsMessageListener;

    public static void setMmsMessageListener(MmsMessageListener listener) {
        mMmsMessageListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceiver action = " + intent.getAction());
        if (intent.getAction().equals(ACTION_MMS_RECEIVED)) {
            Log.d(TAG, "MMS onReceiver");
            parseMMS(context);
        }
    }

    /**
     * 读取最新一条MMS的发件人信息
     */
    private void parseMMS(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        final String[] projection = new String[] { "_id" };
        final Uri uri = Uri.parse("content://mms");
        //--------------|查询最后一条MMS
        Cursor cur = context.getContentResolver().query(uri, null,
                null, null, "_id desc limit 1");
        if (cur.getCount() == 0) {
            cur.close();
            Log.d(TAG, "queryMMS empty");
            return;
        }
        cur.moveToFirst();
        //====-----------|拿到当前mms的message_id
        String MsgId = cur.getString(cur.getColumnIndex("_id"));
        cur.close();
        // A null from parseNumber is passed to the listener unchanged.
        String phoneNumber = parseNumber(context, MsgId);
        Log.i(TAG, "parseMMS " + phoneNumber);
        if (mMmsMessageListener != null) {
            mMmsMessageListener.onMmsReceive(phoneNumber);
        }
    }

    private String parseNumber(final Context context, final String msgId) {
        final Uri uriAddr = Uri.parse(
                MessageFormat.format("content://mms/{0}/addr", msgId));
        // 查询地址
        final String selection = "msg_id = ? and type = 137";
        final String[] selectionArgs = new String[]{ msgId };
        final String[] projection = new String[]{ "address" };
        Cursor cur = context.getContentResolver().query(uriAddr, projection,
                selection, selectionArgs, "_id asc limit 1");
        // No matching address row yields null rather than an empty string.
        if (cur.getCount() == 0) {
            cur.close();
            return null;
        }
        cur.moveToFirst();
        String phoneNumber = cur.getString(cur.getColumnIndex("address"));
        cur.close();
        return phoneNumber;
    }
}

/*
 * Sends SMS and MMS broadcasts through the Robolectric application and checks that the
 * manifest-registered SmsMessageReceiver and MmsMessageReceiver pass the sender to their static
 * listeners once the main looper runs. The SMS test puts a raw PDU in the "pdus" extra and expects
 * "number:body". The MMS test installs the Mms provider under the authority "mms", which the
 * receiver queries first for the newest message id and then for that message's sender address.
 */
package ai.nreal.android.nebulaspaceproxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** SMS and MMS broadcasts reach the manifest's receivers and their listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IncomingMessagesTest {
    /** The MMS provider's part: the newest message is 7, its sender row (type 137) +15550001. */
    public static class Mms extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // A root query, with no path segments, returns a single _id row, 7.
            if (uri.getPathSegments().isEmpty()) {
                MatrixCursor c = new MatrixCursor(new String[] {"_id"});
                c.addRow(new Object[] {7});
                return c;
            }
            // Any other path gets a cursor with the caller's projection and one address row only
            // when the path, the first selection argument and the type clause all match; otherwise
            // the cursor is empty and the listener would get no sender.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().equals("/7/addr") && a[0].equals("7") && s.contains("type = 137")) {
                c.addRow(new Object[] {"+15550001"});
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Turns each pair of hex digits into one byte; the length is halved with integer division, so
     * a trailing odd digit is ignored.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void smsBroadcastReachesListener() {
        List<String> got = new ArrayList<>();
        // The listener receives the number and body separately, and the test joins them with a
        // colon.
        SmsMessageReceiver.setSmsMessageListener((number, body) -> got.add(number + ":" + body));
        // GSM SMS-DELIVER from +12345678901, 7-bit text "hellohello".
        byte[] pdu = hex("00040B912143658709F10000993092516195800AE8329BFD4697D9EC37");
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu}));
        // Broadcast delivery is posted to the main looper; idle runs it before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("+12345678901:hellohello"), got);
    }

    @Test
    public void mmsPushReachesListenerWithSenderFromProvider() {
        // The provider must be registered before the broadcast, because the receiver's sender
        // lookup runs during delivery.
        Robolectric.setupContentProvider(Mms.class, "mms");
        List<String> got = new ArrayList<>();
        // The MMS listener receives only the sender string.
        MmsMessageReceiver.setMmsMessageListener(got::add);
        // Robolectric drops the manifest filter's mime type, so the push names its receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MmsMessageReceiver.ACTION_MMS_RECEIVED)
                .setType("application/vnd.wap.mms-message")
                .setClass(RuntimeEnvironment.getApplication(), MmsMessageReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("+15550001"), got);
    }
}

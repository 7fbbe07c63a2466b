/*
 * Looks up the contact display name for a phone number through the contacts phone-lookup filter,
 * returning an empty string when nothing matches.
 */
package ai.nreal.android.nebulaspaceproxy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactHelper {

    public static String getContactName(final String phoneNumberArg, final Context context) {
        // The number is URI-encoded so characters such as '+' or spaces stay inside one path
        // segment.
        Uri uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumberArg));
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri,projection,null,null,null);
        String name = "";
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}

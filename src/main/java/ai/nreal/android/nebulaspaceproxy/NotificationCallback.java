/*
 * Reports posted and removed notifications by package name and id, with importance on posting.
 */
package ai.nreal.android.nebulaspaceproxy;

public interface NotificationCallback {
    public void onNotificationRemoved(String packageName, int id);

    public void onNotificationPosted(String packageName, int id, int importance);
}

/*
 * Builds one notification on a silent, low-importance channel, caches it for the rest of the
 * process, and exposes the fixed id to post it with. The text comes from framework string
 * resources looked up by name, with fixed English fallbacks.
 */
package ai.nreal.glasses.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

public class notification { 
	private static final String ANDROID_CHANNEL_ID = "ai.nreal.glasses.app.Channel";
	@SuppressLint("PrivateApi")
	private static final int NOTIFICATION_ID = 2014;
	/**
	 * Cache: once built, later calls return this same object, so changes to text or locale
	 * afterwards do not show up.
	 */
	private static Notification notification = null;
	private static final String CHANNEL_ONE_NAME = "Nebula-service";

	public static Notification getNotification(Context con) {
		String running_text_;
		String nebula_title_;
		try {
			Resources systemResources = Resources.getSystem();

			// getIdentifier returns 0 when no such framework string exists, and getString(0) then
			// throws Resources.NotFoundException; the catch below handles this by falling back to
			// the fixed text.
			int resId = systemResources.getIdentifier("app_running_notification_text", "string", "android");
			running_text_ = systemResources.getString(resId);
			// The title resource is used as a format string, with the app's own name as its
			// argument.
			nebula_title_ = systemResources.getString(systemResources.getIdentifier("app_running_notification_title",
					"string", "android"), con.getString(R.string.app_name));
		} catch (Exception e) {
			e.printStackTrace();
			running_text_ = "Nebula is Running";
			nebula_title_ = "Nebula";
		}
		// The channel is created and the notification built only on the first call; the strings
		// looked up on later calls go unused.
		if (notification == null) {
			// NotificationChannel needs API 26 or later; IMPORTANCE_LOW together with no sound, no
			// vibration and no lights keeps the notification silent.
			@SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(ANDROID_CHANNEL_ID,
					CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.enableLights(false);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.setShowBadge(false);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			notificationChannel.enableVibration(false);
			notificationChannel.setVibrationPattern(new long[] { 0 });
			notificationChannel.setSound(null, null);
			NotificationManager manager = (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(notificationChannel);

			Notification.Builder builder = new Notification.Builder(con, ANDROID_CHANNEL_ID)
					.setContentTitle(nebula_title_).setContentText(running_text_).setOnlyAlertOnce(true)
					.setAutoCancel(true);

			builder.setSmallIcon(R.drawable.logo);

			notification = builder.build();
		}

		return notification;
	}

	/**
	 * Id to pair with getNotification when posting, so that reposting replaces the existing
	 * notification instead of adding another.
	 */
	public static int getNotificationId() {
		return NOTIFICATION_ID;
	}
}

/*
 * Launches installed packages through their launch intents, optionally on a chosen display and
 * with string extras. It can also bring a package to the front after a short delay, or end the
 * current process. Each display launch first checks that the display and the launch intent exist,
 * and only logs and returns if either is missing. Every call goes through the context given to the
 * constructor.
 */
package ai.nreal.nebula;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;

import java.util.HashMap;

@SuppressWarnings("unused")
public class ApplicationManager
{
	private final String TAG = "ApplicationManager";

	private PackageManager pm;
	Context context;

	public ApplicationManager(Context context) throws SecurityException, NoSuchMethodException
	{
		// The stored context is what every launch and kill call uses later.
		this.context = context;
		pm = context.getPackageManager();

		Class<Integer> shiftArg = int.class;
	}

	/**
	 * Start an application under separate display
	 */
	public void StartAppAtDisplay(String package_name, int display_id)
	{
		// This lookup only validates the id, so an unknown display stops here before any launch.
		// It is setLaunchDisplayId further down that actually places the activity.
		DisplayManager displayManager = context.getSystemService(DisplayManager.class);
		Display display = displayManager.getDisplay(display_id);
		if(display == null) {
			Log.e(TAG, "Display " + display_id + " not found");
			return;
		}

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
		// A package without a launch activity only logs; nothing is launched.
		if(intent == null) {
			Log.e(TAG, "No launch intent for " + package_name);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// Basic options with a launch display id route the new activity to display_id instead of
		// the default display.
		ActivityOptions options = ActivityOptions.makeBasic();
		options.setLaunchDisplayId(display_id);
		context.startActivity(intent, options.toBundle());
	}

	/**
	 * Start an application under separate display, passing the given extras
	 */
	public void StartAppWithArgs(String package_name, int display_id, HashMap<String, String> args)
	{
		DisplayManager displayManager = context.getSystemService(DisplayManager.class);
		Display display = displayManager.getDisplay(display_id);
		if(display == null)
		{
			Log.e(TAG, "Display " + display_id + " not found");
			return;
		}

		Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
		if(intent == null)
		{
			Log.e(TAG, "No launch intent for " + package_name);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		// A null map launches with no extras. Null or empty keys are skipped, so {"": "x", "mode":
		// "ar"} adds only mode=ar. Values are added as they are, including null.
		if(args != null)
		{
			for(String key : args.keySet()) {
				if(!TextUtils.isEmpty(key))
						intent.putExtra(key, args.get(key));
			}
		}

		ActivityOptions options = ActivityOptions.makeBasic();
		options.setLaunchDisplayId(display_id);
		context.startActivity(intent, options.toBundle());
	}

	/**
	 * A null or empty package name falls back to this app's own package. The start runs on a new
	 * thread after about 100 ms, so this method returns before the activity starts. If the sleep
	 * is interrupted, that is logged and the start still happens.
	 */
	public void BringAppToForeground(String package_name)
	{
		if(package_name == null || package_name.isEmpty()) {
			package_name = context.getPackageName();
		}
		final Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
		if(intent == null) {
			Log.e(TAG, "No launch intent for " + package_name);
			return;
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}

				context.startActivity(intent);
			}
		}).start();
	}

	public void RegisterIntentReceiver()
	{
	}

	public void UnregisterIntentReceiver()
	{
	}

	public void ForceKill()
	{
		// The current process ends at once, so no lifecycle callbacks or cleanup run afterwards.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private IntentFilter intentFilter;
	private IntentReceiver intentReceiver;
}

/*
 * Receives broadcasts and forwards each one's action and data string to a single callback. The
 * callback is held in a static field shared by all receiver instances. SetIntentCallback must be
 * called before broadcasts arrive; until then they are only logged.
 */
package ai.nreal.nebula;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IntentReceiver extends BroadcastReceiver
{
    private static final String TAG = "IntentReceiver";
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String action = intent.getAction();
		// The data string is null when the intent carries no data URI, and it is passed to the
		// callback as it is.
		Log.e(TAG,"onReceive: Action:" + action + ", Data:" + intent.getDataString());
        if(callback != null)
        {
            Log.e(TAG,"calling back");
            callback.OnIntent(action, intent.getDataString());
        }
        else {
            Log.e(TAG,"Callback is null");
        }
	}

    public static void SetIntentCallback(IntentCallback iCallback)
    {
        Log.e(TAG,"Callback set");
        // Replaces any earlier callback; passing null stops forwarding.
        callback = iCallback;
    }

	private static IntentCallback callback;

	public interface IntentCallback
	{
		void OnIntent(String action, String data);
	}
}

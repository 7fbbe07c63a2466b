/*
 * Relays content change notifications to a ContentObserverListener on the UI thread of the
 * Activity set with it. Both onChange forms read the listener and context under a shared lock, so
 * setContentObserverListener can swap them at any time, and nothing is delivered until one is set.
 * The URI form also watches one provider URI. When that URI fires, it reads the display mode and
 * ends the whole process if the mode is 1, before the listener is told.
 */
package ai.nreal.android.toolkitsproxy;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.Optional;

public class ContentObserverAdapter extends ContentObserver {
    private static final String TAG = "NrealToolkitsProxy";

    /**
     * Guards the listener and context pair so they are always written together and read
     * consistently.
     */
    private final Object mLock = new Object();
    private ContentObserverListener mContentObserverListener;
    private Context mContext;

    private Handler mHandler;

    /**
     * Notifications on the URI built from these parts trigger the display mode check in
     * onChange(boolean, Uri).
     */
    private static final String AUTHORITY = "ai.nreal.nrealhub";
    private static final String PATH_INSERT_2D_MODE = "2D/insert";
    private static final String CONTENT_URI_INSERR_2D_MODE = "content://" + AUTHORITY + "/" + PATH_INSERT_2D_MODE;
    private static final String DISPLAY_MODE_KEY = "display_mode";

    public ContentObserverAdapter(Handler handler) {
        super(handler);
        this.mHandler = handler;
    }

    public static ContentObserverAdapter newInstance(Handler handler) {
        return new ContentObserverAdapter(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d(TAG, "onChange " + selfChange);
        // The context is cast to Activity, so setContentObserverListener must be given an Activity
        // or this throws ClassCastException.
        getContext().ifPresent(context -> ((Activity) context).runOnUiThread(() -> this.getContentObserverListener().ifPresent(l -> l.onChange(selfChange))));
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange);
        Log.d(TAG, "onChange " + selfChange + ", uri = " + uri.toString());

        if (uri.toString().equals(CONTENT_URI_INSERR_2D_MODE)) {
            // Reads the rows matched by the display mode selection; mode stays -1 when no rows
            // come back.
            Cursor cursor = mContext.getContentResolver().query(
                            Uri.parse(CONTENT_URI_INSERR_2D_MODE),
                            new String[] {"keg", "value"},
                            DISPLAY_MODE_KEY, null, null);
            int mode = -1;

            // When several rows come back, the second column of the last row wins.
            while (cursor.moveToNext()) {
                mode = cursor.getInt(1);
            }
            cursor.close();

            Log.d(TAG, "display mode is " + mode);

            // Kill application when display mode changed to 2D
            if (mode == 1) {
                Log.d(TAG, "start to kill application because of display mode changed to 2D");
                // Because the process ends here, the listener below is never called for this
                // change.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }

        // The listener is fetched inside the runnable, so whichever listener is set when the UI
        // thread runs it receives the event.
        getContext().ifPresent(context -> ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getContentObserverListener().ifPresent(l -> l.onChange(selfChange, uri));
            }
        }));
    }

    private Optional<ContentObserverListener> getContentObserverListener() {
        synchronized (mLock) {
            if (mContentObserverListener == null) {
                return Optional.empty();
            } else {
                return Optional.of(mContentObserverListener);
            }
        }
    }
    private Optional<Context> getContext() {
        synchronized (mLock) {
            if(mContext == null) {
                return Optional.empty();
            } else {
                return Optional.of(mContext);
            }
        }
    }

    public void setContentObserverListener(Context context, ContentObserverListener listener) {
        synchronized (mLock) {
            this.mContentObserverListener = listener;
            this.mContext = context;
        }
    }

}

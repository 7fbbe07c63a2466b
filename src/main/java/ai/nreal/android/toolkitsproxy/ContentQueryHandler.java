/*
 * Runs content provider queries, inserts and updates through AsyncQueryHandler and passes each
 * completion to a ContentQueryListener on the UI thread of the Activity set with it.
 * setContentQueryListener stores the listener and context together under one lock, and both are
 * read back as Optionals at callback time. With no listener or context set, completions are only
 * logged. The token given when an operation starts comes back unchanged in its completion, so
 * callers can match results to requests.
 */
package ai.nreal.android.toolkitsproxy;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Optional;

public class ContentQueryHandler extends AsyncQueryHandler {
    private final static String TAG = "ContentAsyncQueryHandler";

    private final Object mLock = new Object();

    private ContentQueryListener mContentQueryListener;

    private Context mContext;

    public ContentQueryHandler(ContentResolver resolver) {
        super(resolver);
    }

    public static ContentQueryHandler newInstance(ContentResolver resolver) {
        return new ContentQueryHandler(resolver);
    }

    /**
     * Only adds logging. AsyncQueryHandler queues the work itself, and the result arrives in
     * onQueryComplete.
     */
    @Override
    public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection,
                           String[] selectionArgs, String orderBy) {
        Log.d(TAG, "start query token = " + token + ", uri = " + uri);
        super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        Log.d(TAG, "query complete token = " + token);
        super.onQueryComplete(token, cookie, cursor);
        // The cursor is handed on without being closed here, so the listener receiving it owns it
        // and must close it.
        getContext().ifPresent(
                context -> ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For queries the cookie is dropped, unlike the insert and update
                        // callbacks, which pass it on.
                        getContentQueryListener().ifPresent(queryListener ->
                                queryListener.onQueryComplete(token, cursor));
                    }
                }));
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        Log.d(TAG, "insert complete token = " + token);
        super.onInsertComplete(token, cookie, uri);
        getContext().ifPresent(
                context -> ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getContentQueryListener().ifPresent(queryListener ->
                                queryListener.onInsertComplete(token, cookie, uri));
                    }
                }));
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        Log.d(TAG, "onUpdateComplete token = " + token + ", result = " + result);
        // As in the other callbacks, the context must be an Activity because it is cast before
        // runOnUiThread.
        getContext().ifPresent(
                context -> ((Activity) context).runOnUiThread(
                        () -> getContentQueryListener().ifPresent(queryListener ->
                                queryListener.onUpdateComplete(token, cookie, result))));
    }

    private Optional<ContentQueryListener> getContentQueryListener() {
        synchronized (mLock) {
            if(mContentQueryListener == null) {
                return Optional.empty();
            } else {
                return Optional.of(mContentQueryListener);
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

    /**
     * Setting a null context stops delivery even if a listener is still set, because every
     * callback needs the context to reach the UI thread.
     */
    public void setContentQueryListener(Context context, ContentQueryListener listener) {
        synchronized (mLock) {
            this.mContentQueryListener = listener;
            this.mContext = context;
        }
    }

}

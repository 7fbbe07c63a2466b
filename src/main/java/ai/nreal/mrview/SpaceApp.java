/*
 * Groups web views under a random UUID and holds them by weak reference, so the group does not
 * keep views alive; the first entry acts as the master view. mLock guards the list. Each added
 * view receives this object as the page-script object "nreal_app", through which a page can list
 * its sibling ids with getViewIds and send an event into a sibling with fire.
 */
package ai.nreal.mrview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceApp {
    private final static String TAG = SpaceApp.class.getSimpleName();

    private final static String JS_NAME = "nreal_app";
    private String mName;
    private UUID mUuid;
    /**
     * Java monitors are reentrant, so fire can hold this lock while calling indexView, which locks
     * it again.
     */
    private final Object mLock = new Object();
    private ArrayList<WeakReference<MultiWebView>> mViews;

    public SpaceApp(){
        mUuid = UUID.randomUUID();
        mViews = new ArrayList<>();
    }

    public SpaceApp(String name) {
        mName = name;
        mUuid = UUID.randomUUID();
        mViews = new ArrayList<>();
    }

    public String getName() {
        return mName;
    }

    public String getUuid() {
        return mUuid.toString();
    }

    /**
     * Returns the backing list itself; AppManager reads entries from it directly.
     */
    public ArrayList<WeakReference<MultiWebView>> getViews() {
        return mViews;
    }

    public void addView(MultiWebView view) {
        synchronized (mLock) {
            // A view already in the list is ignored, so it is registered only once.
            if(indexView(view) > -1){
                return;
            }
            // Registration is posted to the view's thread, while the list entry is added at once
            // under the lock.
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.addJavascriptInterface(SpaceApp.this, JS_NAME);
                    Log.i(TAG, "run: addJavascriptInterface space app:" + JS_NAME);
                }
            });
            WeakReference<MultiWebView> wr = new WeakReference<>(view);
            mViews.add(wr);
            Log.i(TAG, "putView: " + view.toString());
        }
    }

    public MultiWebView removeView(int viewId) {
        synchronized (mLock) {
            int index = indexView(viewId);
            if(index < 0){
                return null;
            }else{
                // Returns the removed view so AppManager can close its container; removing index 0
                // makes the next view the master.
                return mViews.remove(index).get();
            }
        }
    }

    /**
     * Matches with equals and skips collected references; returns -1 when the view is not found.
     */
    public int indexView(MultiWebView view) {
        synchronized (mLock) {
            for (int i = 0; i <mViews.size(); i++) {
                MultiWebView multiWebView = mViews.get(i).get();
                if(multiWebView != null){
                    if(multiWebView.equals(view)){
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Matches on MultiWebView.getId, the id issued by AppManager, not the Android view id.
     */
    public int indexView(int viewId) {
        synchronized (mLock) {
            int index = 0;
            while (index < mViews.size()) {
                MultiWebView multiWebView = mViews.get(index).get();
                if(multiWebView != null){
                    if(multiWebView.getId() == viewId){
                        return index;
                    }
                }
                index ++;
            }
            return -1;
        }
    }

    /**
     * Null when the list is empty or its first view has been collected.
     */
    public MultiWebView getMasterView(){
        if(mViews.size() > 0) {
            return mViews.get(0).get();
        }else{
            return null;
        }
    }

    /**
     * Collected views are skipped, so live views with ids 3 and 5 give "[3,5]".
     */
    @JavascriptInterface
    public String getViewIds() {
        JSONArray jsonArray = new JSONArray();
        synchronized (mLock) {
            for (WeakReference<MultiWebView> wr : mViews) {
                MultiWebView view = wr.get();
                if(view != null)
                    jsonArray.put(view.getId());
            }
        }
        return jsonArray.toString();
    }

    /**
     * True means the script was posted to the target's thread, not that the page handled it; false
     * when the id has no live view in this app.
     */
    @JavascriptInterface
    public boolean fire(int viewId, String funcName, String args){
        Log.i(TAG, "fire: event " + funcName);
        Log.i(TAG, "fire: args " + args);
        MultiWebView view;
        synchronized (mLock) {
            int index = indexView(viewId);
            view = index < 0 ? null : mViews.get(index).get();
        }
        if(view == null){
            return false;
        }else{
            Log.i(TAG, "fire: target " + view);
            // The target receives a "view-call" CustomEvent whose detail carries funcName and args
            // as strings; args is not parsed, so a sender passing {"x":1} gets that text back in
            // detail.args.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Values are quoted as JS string literals so they cannot break out of the script
                    view.loadUrl("javascript:dispatchEvent(new CustomEvent(\"view-call\","
                            + "{detail: {\"funcName\":" + JSONObject.quote(funcName).replace("%", "%25")
                            + ",\"args\":" + JSONObject.quote(args).replace("%", "%25") + "}})"
                            + ")\n");
                }
            });
            return true;
        }
    }
}

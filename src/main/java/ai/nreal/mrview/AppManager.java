/*
 * Keeps one process-wide manager that every MultiWebView registers as the page-script object
 * "nreal_manager". It groups web views into SpaceApp instances and forwards view creation, layout
 * changes, closing and model loading to an IUnityWebHelper. init must run before createView, which
 * dereferences the activity reference, and setUnityWebHelper must run before any method that calls
 * the helper. Each view's parent is cast to NRWebViewContainer, and the helper answers through the
 * two listener interfaces declared at the end.
 */
package ai.nreal.mrview;

import ai.nreal.webframe.NRWebViewContainer;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * @Description 基于多个webview的app管理器
 */
public class AppManager {
    private static final String TAG = AppManager.class.getSimpleName();

    public static final String JS_NAME = "nreal_manager";
    private static final int RESULT_OK = 0;
    /**
     * Weak so the manager does not keep the activity alive; once the activity is collected,
     * createView logs and returns false.
     */
    private WeakReference<Activity> mActivityRef = null;
    /**
     * Pre-incremented by generateId, so ids start at 1 and are not reused within the process.
     */
    private int mIndex = 0;
    private ArrayList<SpaceApp> mApps = new ArrayList<>();

    private static AppManager instance = null;
    private IUnityWebHelper mUnityWebHelper;

    public static AppManager getInstance() {
        if(instance == null){
            instance = new AppManager();
        }
        return instance;
    }

    private AppManager() {

    }

    public void init(Activity activity) {
        Log.i(TAG, "init with " + activity);
        mActivityRef = new WeakReference<>(activity);
    }

    public int generateId() {
        return ++mIndex;
    }

    /**
     * Linear scan over every app's views that skips collected references; returns null when no app
     * holds the view.
     */
    private SpaceApp findApp(MultiWebView view) {
        for (SpaceApp app : mApps) {
            for (WeakReference<MultiWebView> wr : app.getViews()) {
                MultiWebView mv = wr.get();
                if (mv != null && mv.equals(view)) {
                    return app;
                }
            }
        }
        return null;
    }


    /**
     * Returns the app that already holds the view, or else creates one whose first view, and
     * therefore master, is the caller.
     */
    @JavascriptInterface
    public SpaceApp requestApp(MultiWebView view) {
        SpaceApp app = findApp(view);
        if(app == null) {
            app = new SpaceApp();
            mApps.add(app);
            app.addView(view);
        }
        return app;
    }

    @JavascriptInterface
    public boolean createView(SpaceApp app, String url, String attrsJson) {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            Log.i(TAG, "createView: no activity return");
            return false;
        }
        Log.i(TAG, "createView: with url = " + url);
        ViewAttrs attrs = ViewAttrs.create(attrsJson);
        // The master's container is passed to the helper as the parent; it stays null when the app
        // has no live first view.
        NRWebViewContainer container = null;
        if(app.getMasterView() != null) {
            container = (NRWebViewContainer) app.getMasterView().getParent();
        }
        // Creation is asynchronous: true means the request was handed to the helper, and the new
        // view joins the app only when onCreated runs.
        mUnityWebHelper.openView(container, url, attrs.toArray(), new IUnityWebCreateListener() {
            @Override
            public void onCreated(NRWebViewContainer nrWebViewContainer) {
                Log.i(TAG, "createView: callback from unity");
                app.addView((MultiWebView) nrWebViewContainer.getWebView());

            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean removeView(SpaceApp app, int viewId) {
        // The view leaves the app first; when the id is not in this app, false is returned without
        // touching the helper.
        MultiWebView view = app.removeView(viewId);
        if(view == null) {
            return false;
        }
        mUnityWebHelper.closeView((NRWebViewContainer) view.getParent());
        return true;
    }

    @JavascriptInterface
    public boolean changeView(SpaceApp app, int viewId, String attrsJson) {
        int index = app.indexView(viewId);
        // An id whose view has been collected gives null here, and the call returns false.
        MultiWebView view = index < 0 ? null : app.getViews().get(index).get();
        if(view == null) {
            return false;
        }
        ViewAttrs attrs = ViewAttrs.create(attrsJson);
        NRWebViewContainer container = null;
        if(app.getMasterView() != null) {
            container = (NRWebViewContainer) app.getMasterView().getParent();
        }
        mUnityWebHelper.changeView(container,
                (NRWebViewContainer) view.getParent(), attrs.toArray());
        return true;
    }

    /**
     * ===============Model==================
     */
    @JavascriptInterface
    public boolean loadModel(MultiWebView view, String url, String transformJson) {
        // An empty or unparsable transform gives nine zeros. The helper's callback stores the
        // model id and path on the container, and true is returned before loading finishes.
        Transform transform = Transform.create(transformJson);
        Log.i(TAG, "loadModel: ");
        mUnityWebHelper.loadModel((NRWebViewContainer) view.getParent(), url, transform.toArray(), new IUnityWebModelListener() {
            @Override
            public void onModelLoaded(NRWebViewContainer container, int modelId, String path) {
                Log.i(TAG, "onModelLoaded: " + modelId);
                container.setModel(modelId, path);

            }
        });
        return true;
    }

    @JavascriptInterface
    public boolean unloadModel(MultiWebView view,String path) {
        NRWebViewContainer container = (NRWebViewContainer) view.getParent();
        int modelId = container.getModelId();
        Log.i(TAG, "unloadModel: " + modelId);
        // -1 means no model is loaded, so a repeated call skips the helper and only returns true.
        if(modelId != -1){
            mUnityWebHelper.unloadModel(modelId);
            container.clearModel();
        }
        return true;
    }

    public void setUnityWebHelper(IUnityWebHelper helper) {
        Log.i(TAG, "setUnityWebHelper: " + helper);
        mUnityWebHelper = helper;
    }

    /**
     * Only updates bookkeeping: the view is dropped from its app by id, and the helper is not
     * called.
     */
    public void onWebClosed(NRWebViewContainer container) {
        MultiWebView view = (MultiWebView) container.getWebView();
        SpaceApp app = findApp(view);
        if(app != null) {
            app.removeView(view.getId());
        }
    }

    public interface IUnityWebCreateListener {
        void onCreated(NRWebViewContainer container);
    }

    public interface IUnityWebModelListener {
        void onModelLoaded(NRWebViewContainer container, int modelId, String path);
    }
}

/*
 * Keeps the display proxies opened for web pages or activities and fans touch, back and per-frame
 * update calls out to them. Opening a proxy reports onDisplayAdded; every proxy shares
 * mDisplayProxyCallback, so its release reaches the outer WebLaunchCallback as onDisplayRemoved.
 * The most recently constructed manager is published in sInstance.
 */
package ai.nreal.chromiumdisplay;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class WebLaunchManager {
    private static final String TAG = WebLaunchManager.class.getSimpleName();
    private Activity mActivity;
    private List<IDisplayProxy> mDisplayProxies;
    private InputHelper mInputHelper;

    /**
     * Set to the latest manager built; release does not clear it.
     */
    public static WebLaunchManager sInstance;

    private WebLaunchCallback mCallback;

    public WebLaunchManager(Activity activity) {
        mActivity = activity;
        mDisplayProxies = new ArrayList<>();
        mInputHelper = new InputHelper();
        sInstance = this;
    }

    public IDisplayProxy openWebView(String url, int width, int height) {
        // The url doubles as the proxy's name, which closeWebView matches against.
        WebDisplayProxy proxy = new WebDisplayProxy(url, mActivity, width, height);
        proxy.setCallback(mDisplayProxyCallback);
        mDisplayProxies.add(proxy);
        if (mCallback != null) {
            mCallback.onDisplayAdded(proxy.getDisplayId());
        }
        return proxy;
    }

    public void closeWebView(String url) {
        // Walks from the end and stops at the first match, so with duplicate urls only the most
        // recently opened proxy is closed; its release fires onDisplayRemoved.
        for (int i = mDisplayProxies.size() - 1; i >= 0; i--) {
            IDisplayProxy proxy = mDisplayProxies.get(i);
            if (proxy.getName().equals(url)) {
                mDisplayProxies.remove(i);
                proxy.release();
                break;
            }
        }
    }

    public BrowserVirtualDisplay requestLaunchAct(String pkgName, String actName, int width, int height) {
        // Every activity display gets the name "second", so closeWebView("second") would close the
        // latest of them.
        BrowserVirtualDisplay proxy = new BrowserVirtualDisplay("second", mActivity, width, height);
        proxy.startActivity(pkgName, actName);
        proxy.setCallback(mDisplayProxyCallback);
        mDisplayProxies.add(proxy);
        if (mCallback != null) {
            mCallback.onDisplayAdded(proxy.getDisplayId());
        }
        return proxy;
    }

    public void setCallback(WebLaunchCallback callback) {
        mCallback = callback;
    }

    public IDisplayProxy getDisplayProxy(int displayId) {
        // Linear scan returning the first proxy whose display id matches, or null if none.
        for (int i = 0; i < mDisplayProxies.size(); i++) {
            IDisplayProxy proxy = mDisplayProxies.get(i);
            if (proxy.getDisplayId() == displayId) {
                return proxy;
            }
        }
        return null;
    }

    public void release() {
        Log.d(TAG, "release");
        for (IDisplayProxy proxy : mDisplayProxies) {
            proxy.release();
        }
        // Each release above reports onDisplayRemoved; clearing afterwards empties the list for
        // reuse.
        mDisplayProxies.clear();
    }

    public void sendTouchEvent(MotionEvent e) {
        // The same event goes to every proxy rather than to one chosen display.
        for (IDisplayProxy proxy : mDisplayProxies) {
            proxy.sendTouchEvent(e);
        }
    }

    public void dispatchBackEvent() {
        for (IDisplayProxy proxy : mDisplayProxies) {
            proxy.dispatchBackEvent();
        }
    }

    public void touch(int displayId, int x, int y, int action) {
        IDisplayProxy proxy = getDisplayProxy(displayId);
        if (proxy != null) {
            // Builds a MotionEvent from the coordinates and action for that display only; unknown
            // ids are ignored.
            proxy.sendTouchEvent(mInputHelper.genTouchEvent(x, y, action));
        }
    }

    public void update() {
        for (IDisplayProxy proxy : mDisplayProxies) {
            proxy.update();
        }
    }

    private IDisplayProxy.Callback mDisplayProxyCallback = new IDisplayProxy.Callback() {
        @Override
        public void onRelease(int displayId) {
            Log.d(TAG, "mDisplayProxyCallback.onRelease displayId = " + displayId);
            if (mCallback != null) {
                mCallback.onDisplayRemoved(displayId);
            }
        }
    };
}

/*
 * Extends NRWebView with an id issued by AppManager, a record of the last URL, and page-script
 * access to itself as "nreal_view" and to the shared manager as "nreal_manager". Every constructor
 * chains into the four-argument one, with an empty URL, empty attributes and a new NRWebXRProvider
 * as defaults. That constructor stores its arguments and then runs init, so each constructed view
 * takes exactly one new id.
 */
package ai.nreal.mrview;

import ai.nreal.webframe.NRWebView;
import ai.nreal.webframe.NRWebXRProvider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * @Description NRWebView类，方便扩展，收集信息
 *
 */
public class MultiWebView extends NRWebView {

    private static final String TAG = MultiWebView.class.getSimpleName();
    private static final String JS_NAME = "nreal_view";
    /**
     * Written by loadUrl, initUrl and onPageStarted, and read only by toString.
     */
    private String mUrl;

    private ViewAttrs mViewAttrs;
    private AppManager mAppManager;
    private int mId;

    // Created right after the super constructor, before the fields set in the constructor body
    private WebViewClient mWebViewClient = new NRWebView.CustomWebViewClient(loadPolyfill()) {
        // Records the URL a page actually starts loading, so navigations the page makes itself
        // also update mUrl.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "onPageStarted: " + url);
            mUrl = url;
        }
    };


    public MultiWebView(Context context) {
        this(context, "");
    }

    public MultiWebView(Context context, String url) {
        this(context, url, ViewAttrs.create(null));
    }

    public MultiWebView(Context context, String url, ViewAttrs viewAttrs) {
        this(context, url, viewAttrs, new NRWebXRProvider());
    }

    public MultiWebView(Context context, NRWebXRProvider xrProvider) {
        this(context, "", ViewAttrs.create(null), xrProvider);
    }

    public MultiWebView(Context context, String url, ViewAttrs viewAttrs, NRWebXRProvider xrProvider) {
        super(context);
        mUrl = url;
        mViewAttrs = viewAttrs;
        this.xrProvider = xrProvider;
        init();
    }

    @SuppressLint("JavascriptInterface")
    private void init() {
        setWebViewClient(mWebViewClient);
        //注册js
        mAppManager = AppManager.getInstance();
        // Both objects are exposed to every page this view loads; every view exposes the same
        // AppManager singleton under AppManager.JS_NAME.
        addJavascriptInterface(this, JS_NAME);
        addJavascriptInterface(mAppManager, AppManager.JS_NAME);
        mId = mAppManager.generateId();
    }

    private void initWebSettings() {
        // setup and init WebSettings for this webView
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        webSettings.setAllowFileAccess(false);

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // Pages see this fixed user-agent string instead of the WebView default.
        final String userAgent = "Mozilla/5.0 (Linux; Android 11; LM-G900N Build/RKQ1.200826.002; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/92.0.4515.115 Mobile Safari/537.36 OculusBrowser/10";
        webSettings.setUserAgentString(userAgent);
    }

    @Override
    public String toString() {
        return "MultiWebView{" +
                "mId=" + mId +
                ", mUrl='" + mUrl + '\'' +
                '}';
    }

    public void initUrl(String url) {
        loadUrl(url);
        this.mUrl = url;
    }

    /**
     * Every call overwrites mUrl, including the javascript: URLs that SpaceApp.fire sends.
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        this.mUrl = url;
    }

    /**
     * js调用
     */
    @JavascriptInterface
    @Override
    public int getId() {
        // Overrides View.getId, so SpaceApp lookups and AppManager.onWebClosed match on this id
        // from the manager rather than an Android view id; page scripts can read it too.
        return mId;
    }

}

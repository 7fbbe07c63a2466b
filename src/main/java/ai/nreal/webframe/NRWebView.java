/*
 * Hosts web pages in a transparent WebView and bridges them to an XR provider. The constructor
 * applies fixed settings and installs a page client that injects the WebXR polyfill script, read
 * from assets, at each page start. It also exposes this object to page JavaScript as "nrprovider",
 * so page scripts can pull head pose, eye pose, field of view and frame data from the
 * NRWebXRProvider in xrProvider. Events flow the other way: onEvent and the chrome and page
 * clients forward progress, titles, icons, payment links, fullscreen changes and immersive start
 * or end to the listener given to setListeners. The listener and observer are checked for null
 * before each call, but the bridge methods and setters call xrProvider directly, so a provider
 * must be present before pages call them.
 */
package ai.nreal.webframe;

import ai.nreal.nebula.R;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NRWebView extends WebView {
    private static final String TAG = "NRWebView";
    /**
     * This string and the next are the session start and end events that onEvent matches; the two
     * WEBVR strings below are accepted as equivalents.
     */
    private static final String WEB_EVENT_IMMERSIVE_SESSION_START = "@@webxr-polyfill/vr-present-start";//immersiveSessionStart
    private static final String WEB_EVENT_IMMERSIVE_SESSION_END = "@@webxr-polyfill/vr-present-end";//immersiveSessionEnd
    private static final String WEBVR_EVENT_PRESENT_REQUEST = "vrdisplaypresentchange/Presenting requested";
    private static final String WEBVR_EVENT_PRESENT_EXIT = "vrdisplaypresentchange/Presenting exited";

    /**
     * Told true when onEvent sees a session-start event and false on a session-end event.
     */
    interface ModeObserver { void onModeCHanged(boolean enterDiving); }

    /**
     * loadUrl chooses between these two strings; the mobile one is also the default set in
     * initWebSettings.
     */
    public static final String USER_AGENT_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.101 Safari/537.36";
    public static final String USER_AGENT_MOBILE = "Mozilla/5.0 (Linux; Android 11) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.82 Mobile Safari/537.36";

    private IWebEventListener mWebEventListener;

    /**
     * Reset to 1 whenever onEvent handles a session-end event.
     */
    private int renderStatus = 1;
    private ModeObserver mObserver;

    private Context mContext;

    protected NRWebXRProvider xrProvider;

    protected WebSettings mSettings;
    protected CustomWebViewClient mWebViewClient;
    /**
     * Records which user agent was chosen last; it starts true and is overwritten by each
     * two-argument loadUrl.
     */
    protected boolean isMobileUA = true;//移动版， 桌面版

    /**
     * True from onShowCustomView until onHideCustomView.
     */
    private boolean isFullScreen = false;
    private final WebChromeClient mChromeClient = new WebChromeClient(){
        // Original URL of the last page whose icon was forwarded, so each page's icon reaches the
        // listener once.
        private String diffUrl = "";

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Maps console levels to log levels: WARNING goes to Log.w, ERROR to Log.e, and every
            // other level to Log.i.
            ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
            String message = consoleMessage.message();
            switch (messageLevel) {
                case WARNING:{
                    Log.w(TAG, "onConsoleMessage: " + message);
                } break;
                case ERROR:{
                    Log.e(TAG, "onConsoleMessage: " + message);
                } break;
                default:{
                    Log.i(TAG, "onConsoleMessage: " + message);
                } break;
            }
            // Returning true marks the message as handled by this client.
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if(mWebEventListener != null) mWebEventListener.onProgressChanged(view.getUrl(), newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(mWebEventListener != null) mWebEventListener.onReceivedTitle(view.getUrl(), title);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            String originalUrl = view.getOriginalUrl();
            // If a page delivers two icons under the same original URL, only the first one is
            // logged and forwarded.
            if(diffUrl.equals(originalUrl))return;
            Log.d(TAG, "onReceivedIcon width = " + icon.getWidth() +", height = " + icon.getHeight());
            diffUrl = originalUrl;
            if(mWebEventListener != null) mWebEventListener.onReceivedIcon(view.getUrl(), icon);
        }

        @Override
        public void onPermissionRequest(PermissionRequest permissionRequest) {
            Log.d(TAG, "onPermissionRequest origin = " + permissionRequest.getOrigin().toString());
            String[] resources = permissionRequest.getResources();
            List<String> permits = new ArrayList<>();
            for (String resource : resources) {
                Log.e(TAG, "onPermissionRequest: "+ resource);
                // Audio capture is kept only if the app already holds RECORD_AUDIO, protected
                // media ID is always kept, and any other resource, such as video capture, is never
                // granted.
                if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    if(mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                        Log.d(TAG, "onPermissionRequest grant resource " + resource);
                        permits.add(resource);
                    }
                } else if (resource.equals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    permits.add(resource);
                }
            }
            // When audio is in the list, the whole list goes to the dialog. For example, a request
            // for audio plus protected media is granted in full on OK and denied in full on
            // Cancel.
            if (permits.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                askForMicrophone(mContext, permissionRequest, permits.toArray(new String[0]));
            } else if (permits.size() > 0) {
                permissionRequest.grant(permits.toArray(new String[0]));
                permits.clear();
            } else {
                // With nothing grantable, the request gets the default WebChromeClient handling,
                // which denies it.
                super.onPermissionRequest(permissionRequest);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            isFullScreen = true;
            ViewParent parent = NRWebView.this.getParent();
            if(parent instanceof ViewGroup) {
                ViewGroup parent1 = (ViewGroup) parent;
                // A parent with more than one child already shows a custom view, so the new one is
                // refused through the callback and nothing is added.
                if(parent1.getChildCount() > 1){
                    callback.onCustomViewHidden();
                    return;
                }
                // Hides the parent's first child while the custom view, added as a sibling, fills
                // the parent.
                parent1.getChildAt(0).setVisibility(View.GONE);
                view.setBackgroundColor(Color.TRANSPARENT);
                parent1.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                view.setVisibility(View.VISIBLE);
            }
            // The listener is notified even when the parent is not a ViewGroup and no view was
            // added.
            if(mWebEventListener != null) mWebEventListener.onCustomViewChanged(true);
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            isFullScreen = false;

            ViewParent parent = NRWebView.this.getParent();
            if(parent instanceof ViewGroup) {
                ViewGroup parent1 = (ViewGroup) parent;
                // Removes every child after the first, which undoes the additions made by
                // onShowCustomView, then shows the first child again.
                while(parent1.getChildCount() > 1) {
                    parent1.removeViewAt(1);
                }
                parent1.getChildAt(0).setVisibility(View.VISIBLE);
            }
            if(mWebEventListener != null) mWebEventListener.onCustomViewChanged(false);
        }
    };


    /**
     * The microphone goes to a page only when the user allows it for the page's origin: OK grants
     * what the page was to get, Cancel denies the request.
     */
    public static void askForMicrophone(Context context, PermissionRequest request, String[] asked) {
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.web_microphone_request, request.getOrigin()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> request.grant(asked))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.deny())
                .setCancelable(false)
                .show();
    }

    public NRWebView(Context context) {
        // Each view built this way gets its own new provider.
        this(context, new NRWebXRProvider());
    }

    public NRWebView(Context context, NRWebXRProvider xrProvider) {
        super(context);
        Log.d(TAG, "NRWebView create ");
        // mContext must be set before loadPolyfill runs, because the asset is read through it.
        this.mContext = context;
        this.xrProvider = xrProvider;

        initWebSettings();

        mWebViewClient = new CustomWebViewClient(loadPolyfill());
        setWebViewClient(mWebViewClient);

        setWebChromeClient(mChromeClient);
        // Public methods marked @JavascriptInterface become callable from pages as
        // window.nrprovider.
        addJavascriptInterface(this, "nrprovider");
        setBackgroundColor(Color.TRANSPARENT);
        setInitialScale(100);

        // Remote debugging of web contents follows the app's debuggable flag; this setting applies
        // to every WebView in the process.
        setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }

    private void initWebSettings() {
        mSettings = getSettings();
        mSettings.setAllowFileAccess(false); // 禁用文件访问
        mSettings.setAllowContentAccess(true); // 启用内容访问

        //对缓存的支持。
        mSettings.setAppCacheEnabled(true);
        mSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存方式
        mSettings.setDatabaseEnabled(true); // 启用数据库
        mSettings.setDefaultTextEncodingName("UTF-8");//str编码

        mSettings.setDomStorageEnabled(true); // 启用 DOM 存储API
        mSettings.setJavaScriptEnabled(true); // 启用 JavaScript API
        mSettings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持JS打开新窗口
        mSettings.setMediaPlaybackRequiresUserGesture(false);//设置自动播放

        // loadUrl later switches this per URL.
        mSettings.setUseWideViewPort(true); // enables viewport html meta tag
        mSettings.setLoadWithOverviewMode(true); // 网页适应屏幕

        mSettings.setBuiltInZoomControls(true); // 使用内置缩放机制
        mSettings.setSupportZoom(false); // 禁用缩放

        mSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); // 混合内容

        isMobileUA = true;//是否ismobile
        mSettings.setUserAgentString(USER_AGENT_MOBILE);//userAgent
        mSettings.setSafeBrowsingEnabled(false);//关闭安全浏览检查（判断用户导航的URL 是否包含恶意软件）

        // Third-party cookies are accepted for this view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
    }

    /**
     * Sets the user agent and wide viewport before loading. For example, isMobile false gives the
     * desktop agent and no wide viewport, and true gives the mobile agent with wide viewport,
     * except that URLs containing one fixed substring always get wide viewport off.
     */
    public void loadUrl(final String url, boolean isMobile) {
        this.isMobileUA = isMobile;
        if(isMobile) mSettings.setUserAgentString(USER_AGENT_MOBILE);
        else mSettings.setUserAgentString(USER_AGENT_DESKTOP);
        if (url.contains("douyin")) mSettings.setUseWideViewPort(false);
        else mSettings.setUseWideViewPort(isMobile);
        // The load is posted to the view's UI thread queue, so it runs after the setting changes
        // above.
        post(new Runnable() {
            @Override
            public void run() {
                NRWebView.super.loadUrl(url);
            }
        });
    }

    @Override
    public void goBack() {
        // Navigation is deferred through the UI thread queue, the same way as loads.
        post(new Runnable() {
            @Override
            public void run() {
                getUrl();
                NRWebView.super.goBack();
            }
        });
    }

    @Override
    public void goForward() {
        post(new Runnable() {
            @Override
            public void run() {
                NRWebView.super.goForward();
            }
        });
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Parses an intent: URI and launches it as a browsable link. Clearing component and selector
     * means only activities that accept browsable links can resolve it, not a component named in
     * the URI. Parse errors and launch failures are printed and swallowed.
     */
    public void startApp(String intent) {
        try {
            Log.d(TAG, "start intent = " + intent);
            Intent intent1 = Intent.parseUri(intent, Intent.URI_INTENT_SCHEME);
            intent1.addCategory("android.intent.category.BROWSABLE");
            intent1.setComponent(null);
            intent1.setSelector(null);
            mContext.startActivity(intent1);
        } catch (Exception e){ e.printStackTrace();}
    }

    public class CustomWebViewClient extends WebViewClient {
        /**
         * Text of webxr-polyfill.js read once at construction; it is empty if the asset could not
         * be read.
         */
        private String mPolyfillScripts;
        public CustomWebViewClient(String scripts) {
            mPolyfillScripts = scripts;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "onPageStarted: " + url);
            // Payment URLs stop here: no polyfill is injected and neither the superclass nor the
            // listener sees a page start.
            if(isPayment(url)){//支付链接交给监听者处理
                if(mWebEventListener != null) mWebEventListener.onPaymentRequest(url);
                return;
            }
            // Runs the polyfill source and then creates one polyfill instance, at every page
            // start.
            view.evaluateJavascript(mPolyfillScripts + "let polyfill = new WebXRPolyfill({});", null);
            super.onPageStarted(view, url, favicon);
            if(mWebEventListener != null) mWebEventListener.onPageStarted(url);
            if(xrProvider != null) {
                // The rotate controller is on only for URLs containing one fixed substring and is
                // switched off for all others.
                xrProvider.setRotateController(url.contains("gtfo"));
                Log.i(TAG, "onPageStarted: RotateController = " + xrProvider);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if(mWebEventListener != null) mWebEventListener.onPageFinished(url);
        }

        /**
         * True for URLs starting with either of two app schemes, or for intent URLs containing a
         * given substring. A plain https URL returns false.
         */
        private boolean isPayment(String url) {
            return url.startsWith("weixin") || url.startsWith("alipays") || (url.startsWith("intent") && url.contains("alipay"));
        }

        /**
         * 拦截支付链接和非 http 链接
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);
            if(isPayment(url)){//支付链接交给监听者处理
                if(mWebEventListener != null) mWebEventListener.onPaymentRequest(url);
                return true;
            }
            // startsWith("http") also matches https; any other scheme returns true, so the WebView
            // does not load it and the link goes nowhere.
            if (!url.startsWith("http")) return true;
            // Returning false lets the WebView load http and https links itself.
            return false;
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            if(isFullScreen) {
            }
        }
    }

    public void setDataSource(IDataSource iDataSource) {
        // Delegates to the current provider; after setXrProvider, it must be called again on the
        // new provider.
        xrProvider.setDataSource(iDataSource);
    }

    /**
     * The draw listener goes to the provider and the web event listener stays here; passing null
     * for the latter stops all page callbacks.
     */
    public void setListeners(IDrawListener iDrawListener, IWebEventListener onWebEventListener) {
        xrProvider.setDrawListener(iDrawListener);
        mWebEventListener = onWebEventListener;
    }

    public void setXrProvider(NRWebXRProvider provider) {
        Log.d(TAG, "setOnPoseListener ");
        // Replaces the provider used by every bridge method; a data source or draw listener set on
        // the old provider does not carry over.
        xrProvider = provider;
    }

    /* front end interface
     * */
    @JavascriptInterface
    public String getHeadPose() {
        // Like the other bridge methods, this runs on the WebView's JavaScript bridge thread, not
        // the UI thread, and returns the provider's array as serialised by JsonUtil.
        return JsonUtil.arrayToString(xrProvider.getHeadPose());
    }

    @JavascriptInterface
    public String getEyePoseFromHead(int eye) {
        Log.d(TAG, "getEyePoseFromHead ");
        // The eye index from the page is passed to the provider unchanged.
        return JsonUtil.arrayToString(xrProvider.getEyePoseFromHead(eye));
    }

    @JavascriptInterface
    public String getEyeFov(int eye) {
        Log.d(TAG, "getEyeFov ");
        String str = JsonUtil.arrayToString(xrProvider.getEyeFov(eye));
        Log.i(TAG, "getEyeFov: " + str);
        return str;
    }

    @JavascriptInterface
    public void onEvent(String event) {
        Log.i(TAG, "onEvent: " + event);
        if (WEB_EVENT_IMMERSIVE_SESSION_START.equals(event) || WEBVR_EVENT_PRESENT_REQUEST.equals(event)) {
            if(mObserver != null) mObserver.onModeCHanged(true);
            Log.i(TAG, "onEvent: enter immersive mode.");
            if(mWebEventListener != null) mWebEventListener.onImmersiveSessionStart();
        } else if (WEB_EVENT_IMMERSIVE_SESSION_END.equals(event) || WEBVR_EVENT_PRESENT_EXIT.equals(event)) {
            if(mObserver != null) mObserver.onModeCHanged(false);
            renderStatus = 1;
            xrProvider.reset();
            if(mWebEventListener != null) mWebEventListener.onImmersiveSessionEnd();
        }
    }

    @JavascriptInterface
    public String getFrameData() {
        // Returns the provider's frame data string as is.
        return xrProvider.getFrameData();
    }

    protected void setObserver(ModeObserver observer) { mObserver = observer; }

    /**
     * 放置在 WebXRPolyfill 之前
     */
    protected String loadPolyfill() {
        // Reads the whole asset with one read sized by available() and decodes it with the
        // platform default charset. On IOException it returns an empty string, so each page start
        // then injects only the constructor line.
        String scripts = "";
        try (InputStream open = mContext.getAssets().open("webxr-polyfill.js")) {
            byte[] buffer = new byte[open.available()];
            open.read(buffer);
            scripts = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return scripts;
    }

    /**
     * Text zoom in percent (a value of 100 means 100%, 200 means 200%).
     */
    public void setZoom(int value) { mSettings.setTextZoom(value); }

    /**
     * Text zoom in percent (a value of 100 means 100%, 200 means 200%).
     */
    public int getZoom() { return mSettings.getTextZoom(); }
}

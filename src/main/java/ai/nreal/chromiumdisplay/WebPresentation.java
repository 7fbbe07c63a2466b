/*
 * Shows a web page on a secondary display as a Presentation owned by an Activity. Public control
 * methods (search, refresh, navigation, lifecycle) hop onto the UI thread through
 * mActivity.runOnUiThread, or run directly when already on the main looper. A search made before
 * onCreate only stores its query, and onCreate loads it once the web view is ready. The
 * WebViewClient and WebChromeClient pass page events on to a Callback, swap fullscreen custom
 * views into customViewContainer and decide web permission requests. A main-looper handler starts
 * DownloadManager downloads for message 1, and volume keys go to one static listener.
 */
package ai.nreal.chromiumdisplay;

import ai.nreal.webframe.NRWebView;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class WebPresentation extends Presentation {
    private static final String TAG = WebPresentation.class.getSimpleName();

    /**
     * The owning activity, used for UI-thread posting, permission checks and system services.
     */
    private Activity mActivity;
    private FrameLayout llContent;
    private Handler mHandler;
    private Callback mCallback;
    private String mTitle;
    private String mUrl;
    private boolean mUseMobileUserAgent = true;
    /**
     * Becomes true only at the end of onCreate; until then search stores the query without loading
     * it.
     */
    private boolean mIsInited;
    /**
     * Message what 1 carries the download URL as a String in obj. Other codes are ignored but
     * still reported as handled by returning true.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    String url = (String) message.obj;
                    startDownload(url);
                    break;
            }
            return true;
        }
    };
    private CustomWebView mWebView;

    private WebChromeClient mWebChromeClient = new WebChromeClient() {

        private String[] grantedResourcesArray;
        // Reused across permission requests; each branch that grants clears it so the next request
        // starts empty.
        final ArrayList<String> grantedResources = new ArrayList<>();

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            super.onProgressChanged(webView, newProgress);
            if (mCallback != null) {
                mCallback.onProgressChanged(newProgress);
            }
        }

        @Override
        public void onShowCustomView(View view,
                                     int requestedOrientation,
                                     CustomViewCallback callback) {
            // Delegates to the two-argument variant, so the requested orientation is ignored.
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            Log.d(TAG, "WebChromeClient - onShowCustomView");
            // Only one custom view is shown at a time; a second one is turned down at once by
            // telling its callback it was hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The back view is shown for 500 ms around the swap, then hidden again by a runnable
            // posted on the main-looper handler.
            mViewBack.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewBack.setVisibility(View.GONE);
                }
            }, 500);

            // The view and its callback are kept so onHideCustomView, which goBack and goForward
            // also call, can undo the swap.
            mCustomView = view;

            mWebView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(view);
            mCustomViewCallback = callback;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            Log.d(TAG, "WebChromeClient - onHideCustomView");
            // Does nothing when no custom view is showing, so repeated hide calls have no effect.
            if (mCustomView == null)
                return;

            mViewBack.setVisibility(View.VISIBLE);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewBack.setVisibility(View.GONE);
                }
            }, 500);

            // 退出全屏显示
            mWebView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);

            // The view is removed before its callback is told. mCustomView is cleared last so the
            // next onShowCustomView is accepted.
            customViewContainer.removeView(mCustomView);
            mCustomViewCallback.onCustomViewHidden();
            mCustomView = null;
        }

        // URL of the page whose icon was last forwarded. It starts empty so the first icon passes,
        // and later icons for the same URL are dropped.
        private String diffUrl = "";

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
            String url = view.getUrl();
            if (diffUrl.equals(url)) {
                return;
            }
            Log.d(TAG,
                    "onReceivedIcon width = " + icon.getWidth() + ", height = " + icon.getHeight());
            diffUrl = url;
            if (mCallback != null) {
                mCallback.onReceivedIcon(view.getUrl(), icon);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.d(TAG, "onReceivedTitle " + title);
            // Caches the title and URL for getTitle and getUrl. A null title is sent as an empty
            // string.
            WebPresentation.this.mTitle = title;
            WebPresentation.this.mUrl = view.getUrl();
            if (mCallback != null) {
                mCallback.onReceivedTitle(mUrl, mTitle != null ? mTitle : "");
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Audio capture is kept only if the app already holds RECORD_AUDIO, protected media ID
            // is always kept, and any other resource is dropped. For example {AUDIO_CAPTURE,
            // VIDEO_CAPTURE} with RECORD_AUDIO held keeps only AUDIO_CAPTURE and goes down the
            // microphone path.
            Log.d(TAG, "onPermissionRequest origin = " + request.getOrigin().toString());
            String[] resources = request.getResources();
            for (String r : resources) {
                Log.e(TAG, "onPermissionRequest: " + r);
                if (r.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {

                    if (mActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
                        Log.d(TAG, "onPermissionRequest grant resource " + resources[0]);
                        grantedResources.add(r);
                    }

                } else if (r.equals(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)) {
                    grantedResources.add(r);
                }
            }

            // When audio is kept, the whole kept list goes to NRWebView.askForMicrophone.
            // Otherwise any kept resources are granted directly, and with none kept the base
            // WebChromeClient handling applies, which denies the request.
            if (grantedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                NRWebView.askForMicrophone(mActivity, request, grantedResources.toArray(new String[0]));
                grantedResources.clear();
            } else if (grantedResources.size() > 0) {
                grantedResourcesArray = new String[grantedResources.size()];
                grantedResources.toArray(grantedResourcesArray);
                request.grant(grantedResourcesArray);
                grantedResources.clear();
            } else {
                super.onPermissionRequest(request);
            }
        }

        private View mVideoProgressView;
    };

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Updated at page start, so getUrl reports the page being loaded before it finishes.
            mUrl = url;
            Log.d(TAG, "onPageStarted url = " + url);
            if (mCallback != null) {
                mCallback.onPageStarted(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // At finish the URL and title are read again from the view, because they may differ
            // from the loaded URL after redirects. The title is sent before the finished event.
            mUrl = view.getUrl();
            mTitle = view.getTitle();
            Log.d(TAG, String.format("onPageFinished: url = %s, title = %s", mUrl, mTitle));
            if (mCallback != null) {
                mCallback.onReceivedTitle(mUrl, mTitle != null ? mTitle : "");
            }
            if (mCallback != null) {
                mCallback.onPageFinished(mUrl);
            }
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            super.onUnhandledKeyEvent(view, event);
            // The cast relies on this client only being installed on mWebView, a CustomWebView, in
            // initCallbacks. Enter in a single-line field hides the soft keyboard, while
            // multi-line fields keep Enter.
            boolean isMultilineInputType = ((CustomWebView) view).isMultilineInputType;
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && !isMultilineInputType) {
                InputMethodManager manager = (InputMethodManager) getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (manager.isActive()) {
                    manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                                                WebResourceRequest request) {

            request.getUrl();

            String url = request.getUrl().toString();
            Log.e(TAG, "shouldOverrideUrlLoading: " + url);
            // Returning true cancels loads whose URL does not begin with "http", such as mailto:
            // or intent: links. Because of the prefix check, both http and https load normally.
            if (!url.startsWith("http")) {
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError webResourceError) {
            super.onReceivedError(webView, request, webResourceError);
            Log.e(TAG, "onReceivedError: error_code = " + webResourceError.getErrorCode()
                    + ", error_description = " + webResourceError.getDescription());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            String host = request.getUrl().getHost();
            // Only URLs matching YOUTUBE_POLYMER_JS go through the cache interceptor; every other
            // request takes the default network path.
            if (YOUTUBE_POLYMER_JS.matcher(url).matches()) {
                Log.d(TAG, "shouldInterceptRequest " + url);
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);

            }

            return super.shouldInterceptRequest(view, request);
        }
    };
    private View mViewBack;
    private FrameLayout customViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private String mQueryString;
    /**
     * Static, so every instance sends volume keys to the same listener.
     */
    private static WebVolumeChangeListener sChangeListener;

    /**
     * matches() needs the whole URL to fit. ".../desktop_polymer_v2.js" matches, but
     * ".../desktop_polymer.min.js" does not, because no dot or slash may come between the name and
     * ".js". A query string after ".js" also fails.
     */
    static final Pattern YOUTUBE_POLYMER_JS = Pattern.compile(
            ".*/desktop_polymer[^\\./]*\\.js$");

    public static void setWebVolumeChangeListener(WebVolumeChangeListener l) {
        sChangeListener = l;
    }

    /**
     * Volume keys are reported to the listener, and the event is still dispatched normally
     * afterwards, so system volume handling goes on.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                WebVolumeChangeListener changeListener = sChangeListener;
                if (changeListener != null) {
                    changeListener.onVolumeUp();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                changeListener = sChangeListener;
                if (changeListener != null) {
                    changeListener.onVolumeDown();
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Posted to the UI thread. The null check covers calls made before onCreate has found the web
     * view.
     */
    public void onPause() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mWebView)
                    mWebView.onPause();
            }
        });
    }

    public void onResume() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mWebView)
                    mWebView.onResume();
            }
        });
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted to the UI thread.
     */
    public void onDestroy() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onWebDestroy();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onWebDestroy();
                }
            });
        }
    }

    /**
     * The web view is detached from the layout before it is destroyed, and the handler reference
     * is dropped.
     */
    private void onWebDestroy() {
        llContent.removeView(mWebView);
        if (null != mHandler) {
            mHandler.removeMessages(0);
            mHandler = null;
        }
        if (null != mWebView) {
            mWebView.removeAllViews();
            mWebView.clearFocus();
            mWebView.destroy();
        }
    }

    /**
     * The query and user-agent mode are stored even before init, so onCreate can load them later.
     * The posted runnable reads mQueryString when it runs, so a later search made before it runs
     * takes its place.
     */
    public void search(String query, boolean useMobileUserAgent) {
        mQueryString = query;
        mUseMobileUserAgent = useMobileUserAgent;
        if (!mIsInited) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadUrlInternal(mQueryString);
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrlInternal(mQueryString);
                }
            });
        }
    }

    /**
     * Reloads the current mUrl through search, so URL wrapping and user-agent rewriting are
     * applied again.
     */
    public void refresh() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = getUrl();
                search(url, mUseMobileUserAgent);
            }
        });
    }

    /**
     * Compares against the user agent actually set in the web view settings. An unchanged mode
     * does nothing, and a changed one reloads the current URL in the new mode.
     */
    public void setUseMobileUserAgent(boolean useMobileUserAgent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "setUseMobileUserAgent:useMobileUserAgent=" + useMobileUserAgent + ", getCurrentUserAgent = " +
                        getUseMobileUserAgent());
                if (useMobileUserAgent == getUseMobileUserAgent()) return;
                String url = getUrl();
                search(url, useMobileUserAgent);
            }
        });
    }

    /**
     * Mobile mode is inferred from "Android" appearing in the user-agent string, and is false when
     * there is no web view yet.
     */
    public boolean getUseMobileUserAgent() {
        return mWebView == null ? false :
                mWebView.getSettings().getUserAgentString().contains("Android");
    }

    /**
     * When a fullscreen custom view is visible, back closes it instead of navigating.
     */
    public void goBack() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (customViewContainer != null
                        && customViewContainer.getVisibility() == View.VISIBLE) {
                    mWebChromeClient.onHideCustomView();

                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    }
                }
            }
        });
    }

    /**
     * Acts only when forward history exists, closing any fullscreen custom view first.
     */
    public void goForward() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWebView.canGoForward()) {

                    if (customViewContainer != null
                            && customViewContainer.getVisibility() == View.VISIBLE) {
                        mWebChromeClient.onHideCustomView();
                    }

                    mWebView.goForward();
                }
            }
        });
    }

    /**
     * Reads mWebView directly, so it must not be called before onCreate.
     */
    public boolean canGoForward() {
        return mWebView.canGoForward();
    }

    public boolean canGoBack() {
        return mWebView.canGoBack();
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * The handler is made here on the main looper, so it exists before onCreate passes it to the
     * web view.
     */
    public WebPresentation(Activity outerContext, Display display) {
        super(outerContext, display);
        mActivity = outerContext;
        mHandler = new Handler(mActivity.getMainLooper(), mHandlerCallback);
    }

    /**
     * The order matters: global init runs before the layout holding CustomWebView is inflated,
     * clients are set before init(mHandler), and mIsInited is set before any pending query is
     * loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CustomWebView.globalInit(getContext());
        setContentView(R.layout.presentation_web);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        llContent = findViewById(R.id.ll_content);
        customViewContainer = findViewById(R.id.customViewContainer);
        mWebView = findViewById(R.id.webView);
        mViewBack = findViewById(R.id.view_back);
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        initCallbacks();
        mWebView.init(mHandler);
        mIsInited = true;
        if (mQueryString != null && !mQueryString.isEmpty()) {
            loadUrlInternal(mQueryString);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The URL is wrapped by WebPreferredUrls before the mode is applied. In mobile mode, URLs
     * containing "youtube.com" lose "app=desktop", so "...?v=x&app=desktop" becomes "...?v=x&".
     * The page is then loaded through the cache interceptor.
     */
    private void loadUrlInternal(String url) {
        this.mUrl = WebPreferredUrls.wrapUrl(url);

        mWebView.setRequestWebsiteModel(mUseMobileUserAgent);
        if (mUseMobileUserAgent && mUrl.contains("youtube.com")) {
            this.mUrl = this.mUrl.replace("app=desktop", "");
        }
        Log.d(TAG, "loadUrl " + this.mUrl + ", requestDesktopWebsite = " + mWebView.getRequestWebsiteModel());
        WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView, this.mUrl);
    }

    @Deprecated
    public static String getPreferedUrl(String url) {
        return WebPreferredUrls.wrapUrl(url);
    }

    /**
     * Returns true only if java.net.URL parses the string and both URLUtil.isValidUrl and
     * Patterns.WEB_URL accept it. "example.com" has no protocol, so URL throws and the result is
     * false.
     */
    public static boolean IsValidUrl(String url) {
        boolean valid = false;
        try {
            URL u = new URL(url);
            valid = URLUtil.isValidUrl(url) && Patterns.WEB_URL.matcher(url).matches();
        } catch (MalformedURLException ex) {
        }
        return valid;
    }


    /**
     * Host substrings checked by shouldUsePCUserAgent. Matching uses contains, so subdomains match
     * too.
     */
    private static final String[] WEBSITE_LIST_FORCE_DESKTOP = {"www.dovechannel.com", "contv.com",
            "youtube.com", "drive.google.com", "docs.google.com", "tubitv.com", "www.office.com",
            "onedrive.live.com"};

    private void initCallbacks() {
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setWebChromeClient(mWebChromeClient);
    }

    /**
     * The file name is guessed from the URL alone, with no content disposition or MIME type. The
     * file is saved under the public Downloads directory with a notification shown during and
     * after the download, and a toast names it.
     */
    private void startDownload(String url) {
        Log.d(TAG, "startDownload: " + url);
        String filename = URLUtil.guessFileName(url, null, null);

        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        DownloadManager dm = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
        Toast.makeText(getContext(),
                "Downloading \"" + filename + "\"",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Refuses to launch anything without a user gesture. FLAG_ACTIVITY_NEW_TASK allows a
     * non-activity context, and failures such as having no matching activity are logged and
     * swallowed.
     */
    private void startIntent(Context context, Uri uri, boolean hasUserGesture) {
        if (!hasUserGesture) {
            Log.e(TAG, "startIntent: Denial starting an intent without a user gesture");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "shouldOverrideUrlLoading: " + e);
        }
    }


    /**
     * Loads about:blank and then replaces it with inline HTML. A null web view is ignored.
     */
    public void loadErrorPage(final WebView webView) {
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.loadDataWithBaseURL(null, "<html> Type your html content here! </html>", "text/html", "UTF-8", null);
            webView.invalidate();
        }
    }

    /**
     * Returns true when the host contains any listed site, and false on a parse error or no match.
     * A URL without a host returns the opposite of the web view's current request model.
     */
    @Deprecated
    private boolean shouldUsePCUserAgent(String url) {
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            if (host == null) {
                // 没有指定host，网页请求的模式与上次一致。
                return !mWebView.getRequestWebsiteModel();
            }

            for (String site : WEBSITE_LIST_FORCE_DESKTOP) {
                if (host.contains(site)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }


    /**
     * onReceivedTitle can arrive twice for one page, once from the chrome client and again from
     * onPageFinished.
     */
    public interface Callback {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onProgressChanged(int progress);

        void onReceivedIcon(String url, Bitmap icon);

        void onReceivedTitle(String url, String title);
    }
}

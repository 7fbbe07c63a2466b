package ai.nreal.chromiumdisplay;

import ai.nreal.webframe.NRWebView;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The presentation's web view. Downloads go to the handler given to init() as message 1 with the
 * url.
 */
public class CustomWebView extends WebView {
    /**
     * Whether the field being edited takes several lines; Enter then does not close the keyboard.
     */
    public boolean isMultilineInputType;

    private boolean mRequestMobileWebsite = true;

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set-up shared by every web view of the process, done before the first one is inflated.
     */
    public static void globalInit(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public void init(Handler handler) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                handler.obtainMessage(1, url).sendToTarget();
            }
        });
    }

    /**
     * true asks for the mobile site (a mobile user agent), false for the desktop site.
     */
    public void setRequestWebsiteModel(boolean mobile) {
        mRequestMobileWebsite = mobile;
        getSettings().setUserAgentString(mobile ? NRWebView.USER_AGENT_MOBILE : NRWebView.USER_AGENT_DESKTOP);
    }

    public boolean getRequestWebsiteModel() {
        return mRequestMobileWebsite;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        isMultilineInputType = (outAttrs.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
        return connection;
    }
}

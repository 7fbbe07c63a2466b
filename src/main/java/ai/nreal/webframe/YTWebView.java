package ai.nreal.webframe;

import android.content.Context;

/**
 * The web view that YTWebViewContainer hosts.
 */
public class YTWebView extends NRWebView {

    public YTWebView(Context context) {
        super(context);
    }
}

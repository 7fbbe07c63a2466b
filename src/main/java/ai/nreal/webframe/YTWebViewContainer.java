/*
 * Same container, but built around a YTWebView instead of a MultiWebView.
 */
package ai.nreal.webframe;

import android.content.Context;

public class YTWebViewContainer extends NRWebViewContainer {

    public YTWebViewContainer(Context context) {
        super(context, new YTWebView(context));
    }
}

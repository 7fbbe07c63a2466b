// Stand-in for Play Feature Delivery's SplitCompat (not served here): no module is installed from a store on this host, so there is no split code or resource to add to the app.
package com.google.android.play.core.splitcompat;

import android.content.Context;

public class SplitCompat {

    private SplitCompat() {
    }

    /** Makes the installed modules' code and resources reachable from the context; true when it could. */
    public static boolean install(Context context) {
        return context != null;
    }
}

// Stand-in for Play Feature Delivery (not served here): hands out the app's one SplitInstallManager.
package com.google.android.play.core.splitinstall;

import android.content.Context;

public class SplitInstallManagerFactory {
    private static Context sApplication;
    private static SplitInstallManager sManager;

    private SplitInstallManagerFactory() {
    }

    public static synchronized SplitInstallManager create(Context context) {
        Context application = context.getApplicationContext();
        if (sManager == null || sApplication != application) {
            sApplication = application;
            sManager = new SplitInstallManager();
        }
        return sManager;
    }
}

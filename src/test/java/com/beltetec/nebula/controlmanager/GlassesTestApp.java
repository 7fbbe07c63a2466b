package com.beltetec.nebula.controlmanager;

import android.app.Application;

import dalvik.system.PathClassLoader;

/**
 * The app as Android hosts it: its classes come through a dex class loader, which finds the
 * native libraries on the library path.
 */
public class GlassesTestApp extends Application {
    private ClassLoader mClassLoader;

    @Override
    public ClassLoader getClassLoader() {
        if (mClassLoader == null) {
            mClassLoader = new PathClassLoader("", System.getProperty("java.library.path"), super.getClassLoader());
        }
        return mClassLoader;
    }
}

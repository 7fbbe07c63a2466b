package ai.nreal.nebula;

import dalvik.system.PathClassLoader;

/**
 * The app's NebulaApplication as Android hosts it: its classes come through a dex class loader,
 * which finds the glasses' native libraries on the library path.
 */
public class GlassesNebulaTestApp extends NebulaApplication {
    private ClassLoader mClassLoader;

    @Override
    public ClassLoader getClassLoader() {
        if (mClassLoader == null) {
            mClassLoader = new PathClassLoader("", System.getProperty("java.library.path"), super.getClassLoader());
        }
        return mClassLoader;
    }
}

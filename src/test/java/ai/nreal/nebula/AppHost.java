package ai.nreal.nebula;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part that Robolectric leaves out: a bound service of the app is created and its
 * binder handed to whoever binds it, and the app is launched as a tap on its icon launches it.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Each service that the manifest declares answers bindService with the binder it returns. */
    @SuppressWarnings("unchecked")
    public static void serveBoundServices(Application app) throws Exception {
        ServiceInfo[] services = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : services) {
            ComponentName name = new ComponentName(info.packageName, info.name);
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.name);
            Intent intent = new Intent().setComponent(name);
            IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            }
        }
    }

    /** The launcher activity, created and resumed with the intent that the launcher sends. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch(Application app) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}

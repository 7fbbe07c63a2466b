package ai.nreal.nebula.sdk;

import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_PID;
import static com.beltetec.nebula.controlmanager.GlassesTestRig.AIR_VID;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.activity.PlaceholderActivity;
import ai.nreal.nebula.sdk.callback.GlassesCallback;
import ai.nreal.nebula.sdk.callback.GlassesSwitchCallback;
import ai.nreal.nebula.smallscreen.CaptureManager;
import ai.nreal.nebula.util.helper.NotificationShowHelper;
import ai.nreal.sensorcalib.SensorService;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;

import com.beltetec.nebula.controlmanager.GlassesTestRig;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

/**
 * The app's glasses singletons afresh; Air glasses plugged in and showing their 2D (1920x1080)
 * display, GlassSdkManager started on them as MainActivity and the Flutter side's activation do it
 * (initGlasses, then notifyConnectGlassesComplete once connected).
 */
public final class ConnectedGlasses {
    private ConnectedGlasses() {
    }

    /** A fresh GlassSdkManager, the sensor service served to its binding; no glasses yet. */
    public static Application app() {
        Application app = GlassesTestRig.start();
        ReflectionHelpers.setStaticField(GlassSdkManager.class, "instance", null);
        ReflectionHelpers.setStaticField(JumpSpaceUtil.class, "sInstance", null);
        ReflectionHelpers.setStaticField(NotificationShowHelper.class, "sNotificationShowHelper", null);
        ReflectionHelpers.setStaticField(CaptureManager.class, "instance", null);
        PlaceholderActivity.currentActivityExist = false;
        Intent bind = new Intent(app, SensorService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(SensorService.class, bind).create().get().onBind(bind));
        return app;
    }

    /** Plugs the glasses in and starts the SDK on them; answers the 2D display's id. */
    public static int connect(Application app) throws Exception {
        GlassesTestRig.plugIn(app, AIR_VID, AIR_PID, true);
        // An external presentation display, named as the glasses' DisplayPort output is.
        int display = ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "addDisplayInternal",
                ClassParameter.from(String.class, "w1920dp-h1080dp"), ClassParameter.from(String.class, "HDMI"),
                ClassParameter.from(int.class, Display.TYPE_EXTERNAL));
        shadowOf(app.getSystemService(DisplayManager.class).getDisplay(display)).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(Looper.getMainLooper()).idle();
        boolean[] connected = {false};
        GlassSdkManager.getInstance().initGlasses(app, (GlassesCallback) Proxy.newProxyInstance(
                GlassesCallback.class.getClassLoader(), new Class<?>[]{GlassesCallback.class}, (p, m, a) -> {
                    connected[0] |= m.getName().equals("onPreConnect");
                    return null;
                }), new GlassesSwitchCallback() {
            @Override public void onErrorMessage(int code, int mode) { }
            @Override public void onSuccessMode(int mode, int old, String trigger) { }
        });
        GlassesTestRig.await(() -> connected[0]);
        GlassSdkManager.getInstance().notifyConnectGlassesComplete();
        shadowOf(Looper.getMainLooper()).idle();
        return display;
    }

    /** Switches to 3D as the app does; the glasses then show their 3840x1080 display instead. */
    public static void enter3D(Application app, int flatDisplay) {
        GlassSdkManager.getInstance().setActivityResumed(true);
        GlassSdkManager.getInstance().switchMode(3, "button_click");
        GlassSdkManager.getInstance().setActivityResumed(false);
        ShadowDisplayManager.removeDisplay(flatDisplay);
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp", "HDMI");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
    }
}

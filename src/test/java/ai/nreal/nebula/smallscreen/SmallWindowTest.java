/*
 * Tests the small window that mirrors the phone onto the glasses display once the screen-capture
 * permission is granted. Switching to mode -100 starts SmallScreenPermissionActivity, which asks
 * for capture. grant() returns a result holding a proxy projection that logs its calls and keeps
 * the system's stop callback. DisplayModeService receives the grant, goes foreground, and a
 * SpatialPresentation appears on the glasses display. The tests cover the DRM hint timing out, the
 * window moving when the hand setting changes, stopping on 3D or on a system stop, and a refused
 * grant leaving the mode at 1.
 */
package ai.nreal.nebula.smallscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.nebula.GlassesNebulaTestApp;
import ai.nreal.nebula.R;
import ai.nreal.nebula.sdk.ConnectedGlasses;
import ai.nreal.nebula.sdk.GlassSdkManager;
import ai.nreal.nebula.service.DisplayModeService;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlassesNebulaTestApp.class)
public class SmallWindowTest {
    private Application app;
    /**
     * The display id from connect; the window must show on it, and enter3D takes it.
     */
    private int glassesDisplay;

    @Before
    public void setUp() throws Exception {
        app = ConnectedGlasses.app();
        glassesDisplay = ConnectedGlasses.connect(app);
        // Marks an activity as resumed in GlassSdkManager for each test.
        GlassSdkManager.getInstance().setActivityResumed(true);
        // Clears the intents queued by connect, so getNextStartedService returns only those the
        // test causes.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Both are filled by the proxy made in grant() and read by the assertions.
     */
    private final List<String> projectionCalls = new ArrayList<>();
    private IMediaProjectionCallback system;

    /**
     * What the system's capture dialog hands back on "start": the token of a granted projection. It
     * records the calls made on it, and keeps the callback through which the system reports a stop.
     */
    private Intent grant() {
        // Every call records its method name. A first argument of callback type is kept as system,
        // boolean methods return true, and int methods echo a first int argument (7 returns 7) or
        // else return 0. Every other method returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> {
                    projectionCalls.add(m.getName());
                    if (a != null && a[0] instanceof IMediaProjectionCallback) {
                        system = (IMediaProjectionCallback) a[0];
                    }
                    return m.getReturnType() == boolean.class ? Boolean.TRUE
                            : m.getReturnType() == int.class ? (a != null && a[0] instanceof Integer ? a[0] : 0) : null;
                });
        // queryLocalInterface hands back the proxy, so code reading the token gets the projection
        // directly without a parcel round trip.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", (IBinder) token);
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static float windowX(SpatialPresentation presentation) {
        // The content frame holds a layout whose first child is the TextureView; its transform
        // holds the window's horizontal offset.
        ViewGroup layout = presentation.findViewById(android.R.id.content);
        TextureView texture = (TextureView) ((ViewGroup) layout.getChildAt(0)).getChildAt(0);
        float[] values = new float[9];
        texture.getTransform(new Matrix()).getValues(values);
        // MTRANS_X is the translation in the matrix, in pixels.
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void theSmallWindowMirrorsThePhoneOnTheGlassesAfterTheCapturePermission() {
        GlassSdkManager.getInstance().switchMode(-100, "notification_click");
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(SmallScreenPermissionActivity.class.getName(), ask.getComponent().getClassName());
        ActivityController<SmallScreenPermissionActivity> permission = Robolectric.buildActivity(SmallScreenPermissionActivity.class, ask).setup();
        ShadowActivity.IntentForResult capture = shadowOf(permission.get()).getNextStartedActivityForResult();
        // The capture request uses CaptureManager.PROJECTION_REQUEST_CODE.
        assertEquals(CaptureManager.PROJECTION_REQUEST_CODE, capture.requestCode);
        shadowOf(permission.get()).receiveResult(capture.intent, Activity.RESULT_OK, grant());
        assertTrue(permission.get().isFinishing());

        // The grant goes to DisplayModeService, which holds the projection in the foreground.
        Intent grantToService = shadowOf(app).getNextStartedService();
        // The intent for the service carries mode -100.
        assertEquals(-100, grantToService.getIntExtra("display_mode", 0));
        ServiceController<DisplayModeService> service = Robolectric.buildService(DisplayModeService.class, grantToService).create().startCommand(0, 1);
        // The service holds the projection in the foreground with the same notification id it uses
        // for its mode notification.
        assertEquals(DisplayModeService.NOTIFY_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        idle(Duration.ZERO);
        assertTrue(CaptureManager.getInstance().isStart());
        // The mode only becomes -100 after the service has handled the grant.
        assertEquals(-100, GlassSdkManager.getInstance().getCurrentDisplayMode());

        SpatialPresentation window = (SpatialPresentation) ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        assertEquals(glassesDisplay, window.getDisplay().getDisplayId());
        ViewGroup layout = (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
        // The hint is the layout's second child, after the TextureView's container.
        TextView hint = (TextView) layout.getChildAt(1);
        assertEquals(app.getString(R.string.dont_play_drm), hint.getText().toString());
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The hint is gone after six seconds of idling.
        idle(Duration.ofSeconds(6));
        assertEquals(View.GONE, hint.getVisibility());
        float x = windowX(window);

        // Back to the big screen and again small, with the other hand set: the window moves over.
        ContentValues hand = new ContentValues();
        hand.put("value", "true");
        // Setting 3 is written as "true" through the app's settings provider before the window is
        // shown again.
        app.getContentResolver().update(Uri.parse("content://ai.nreal.nebula.universal/settings/3"), hand, null, null);
        GlassSdkManager.getInstance().switchMode(1, "notification_click");
        // Switching to mode 1 hides the window at once, with no idling.
        assertFalse(window.isShowing());
        GlassSdkManager.getInstance().switchMode(-100, "notification_click");
        idle(Duration.ZERO);
        assertTrue(window.isShowing());
        // With the setting changed, the window shows again more than 500 pixels to the right.
        assertTrue(windowX(window) > x + 500);

        // Leaving for 3D ends the capture itself, not only the app's hold on it.
        ConnectedGlasses.enter3D(app, glassesDisplay);
        assertFalse(window.isShowing());
        // "stop" among the recorded calls shows the projection itself was stopped.
        assertTrue(projectionCalls.contains("stop"));
    }

    @Test
    public void aCaptureThatTheSystemStopsIsAskedForAgain() throws Exception {
        GlassSdkManager.getInstance().switchMode(-100, "notification_click");
        SmallScreenPermissionActivity permission = Robolectric.buildActivity(SmallScreenPermissionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(permission).receiveResult(shadowOf(permission).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, grant());
        Robolectric.buildService(DisplayModeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idle(Duration.ZERO);
        SpatialPresentation window = (SpatialPresentation) ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());

        // Plays the system ending the capture through the callback kept by grant().
        system.onStop();
        idle(Duration.ZERO);
        assertFalse(window.isShowing());
        // After the system stop the window is hidden and the capture manager needs a new grant.
        assertTrue(CaptureManager.getInstance().needInit());
    }

    @Test
    public void aRefusedCaptureKeepsTheMode() {
        GlassSdkManager.getInstance().switchMode(-100, "notification_click");
        Intent ask = shadowOf(app).getNextStartedActivity();
        ActivityController<SmallScreenPermissionActivity> permission = Robolectric.buildActivity(SmallScreenPermissionActivity.class, ask).setup();
        ShadowActivity.IntentForResult capture = shadowOf(permission.get()).getNextStartedActivityForResult();
        // A cancelled result with no data still finishes the permission activity.
        shadowOf(permission.get()).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(permission.get().isFinishing());
        assertTrue(CaptureManager.getInstance().needInit());
        // The mode stays 1 instead of becoming -100.
        assertEquals(1, GlassSdkManager.getInstance().getCurrentDisplayMode());
    }
}

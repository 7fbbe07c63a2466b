package ai.nreal.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NRWebViewContainerTest {

    /** The glasses' tracking, as Unity hands it in. */
    static class Tracking implements IDataSource, IDrawListener, IWebEventListener {
        final List<String> seen = new ArrayList<>();
        @Override public float[] getEyeFov(int eye) { return new float[]{-1f, 1f, -0.5f, 0.5f + eye}; }
        @Override public float[] getEyePoseFromHead(int eye) { return new float[]{eye, 0f, 0f}; }
        @Override public long getRecommendedTimeNanos() { return 42L; }
        @Override public float[] getHeadPose(long timeNanos) { return new float[]{timeNanos, 1f, 2f}; }
        @Override public byte[] getControllerData() {
            WebXRController left = new WebXRController();
            left.isTracked = true;
            left.isLeft = true;
            left.position[1] = 1.5f;
            left.buttons[0] = 1f;
            return WebXRController.toBytes(left);
        }
        @Override public void onDrawBegin(long timeNanos) { seen.add("begin " + timeNanos); }
        @Override public void onDrawEnd(long timeNanos) { seen.add("end " + timeNanos); }
        @Override public void onPreparePose(long timeNanos, int index) { seen.add("pose " + index); }
        @Override public void onPageStarted(String url) { seen.add("started " + url); }
        @Override public void onPageFinished(String url) { seen.add("finished " + url); }
        @Override public void onProgressChanged(String url, int progress) { }
        @Override public void onReceivedIcon(String url, Bitmap bitmap) { }
        @Override public void onReceivedTitle(String url, String title) { }
        @Override public void onCustomViewChanged(boolean open) { }
        @Override public void onPaymentRequest(String data) { seen.add("payment " + data); }
        @Override public void onImmersiveSessionStart() { seen.add("immersive start"); }
        @Override public void onImmersiveSessionEnd() { seen.add("immersive end"); }
    }

    /** Runs the main thread's due work and a layout pass. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    @Test
    public void aWebXRPageGetsTheGlassesPosesAndGoesImmersive() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        NRWebViewContainer container = new NRWebViewContainer(activity);
        container.addToLayout(root);
        NRWebView web = container.getWebView();
        Tracking tracking = new Tracking();
        web.setDataSource(tracking);
        web.setListeners(tracking, tracking);
        web.loadUrl("https://xr.example/", true);
        idle();
        assertEquals(1920, container.getLayoutParams().width);

        ShadowWebView page = shadowOf(web);
        assertEquals("https://xr.example/", page.getLastLoadedUrl());
        page.getWebViewClient().onPageStarted(web, "https://xr.example/", null);
        String injected = page.getLastEvaluatedJavascript();
        assertTrue(injected.contains("@@webxr-polyfill/vr-present-start"));
        assertTrue(injected.endsWith("let polyfill = new WebXRPolyfill({});"));

        NRWebView provider = (NRWebView) page.getJavascriptInterface("nrprovider");
        assertEquals("[42,1,2]", provider.getHeadPose());
        assertEquals("[1,0,0]", provider.getEyePoseFromHead(1));
        assertEquals("[-1,1,-0.5,1.5]", provider.getEyeFov(1));
        JSONObject frame = new JSONObject(provider.getFrameData());
        assertEquals(1, frame.getInt("posetime"));
        JSONObject controller = frame.getJSONArray("controllers").getJSONObject(0);
        JSONArray data = controller.getJSONArray("data");
        assertEquals(0, data.getInt(0));
        assertEquals(1.5, data.getDouble(2), 0);
        assertEquals(1, controller.getJSONArray("buttons").getInt(0));

        provider.onEvent("@@webxr-polyfill/vr-present-start");
        idle();
        assertEquals(3840, container.getLayoutParams().width);
        provider.onEvent("@@webxr-polyfill/vr-present-end");
        idle();
        assertEquals(1920, container.getLayoutParams().width);

        List<MotionEvent> touches = new ArrayList<>();
        // Robolectric's web view measures itself 0x0, so the container's own dispatch takes it.
        container.setOnTouchListener((v, event) -> touches.add(MotionEvent.obtain(event)));
        container.touch(0.5f, 0.25f, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960f, touches.get(0).getX(), 0f);
        assertEquals(270f, touches.get(0).getY(), 0f);

        page.getWebViewClient().onPageStarted(web, "alipays://platformapi/startapp?x=1", null);
        assertEquals(List.of("started https://xr.example/", "begin 42", "pose 1", "end 42",
                "immersive start", "immersive end", "payment alipays://platformapi/startapp?x=1"), tracking.seen);
    }

    @Test
    public void theVideoContainerHostsItsOwnView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        YTWebViewContainer container = new YTWebViewContainer(activity);
        container.addToLayout(root);
        assertSame(YTWebView.class, container.getWebView().getClass());
        container.getWebView().loadUrl("https://video.example/", false);
        idle();
        assertEquals("https://video.example/", shadowOf(container.getWebView()).getLastLoadedUrl());
        assertEquals(NRWebView.USER_AGENT_DESKTOP, container.getWebView().getSettings().getUserAgentString());
    }
}

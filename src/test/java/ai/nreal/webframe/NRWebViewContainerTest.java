/*
 * Exercises the web view container that shows pages on the glasses. Tracking from an IDataSource
 * reaches the page through the JavaScript interface nrprovider, and the polyfill's present events
 * switch the container between 1920 and 3840 pixels wide. Touches given as fractions are scaled to
 * container pixels, and draw, page, payment and immersive events reach the listeners. A second
 * test runs the injected polyfill in GraalVM's JavaScript engine against a small browser stub and
 * checks the poses, projections and controller state that a WebXR page sees. A third checks that
 * the video container hosts its own web view with the desktop user agent.
 */
package ai.nreal.webframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.chromiumdisplay.WebLaunchManagerTest;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NRWebViewContainerTest {

    /** The glasses' tracking, as Unity hands it in. */
    static class Tracking implements IDataSource, IDrawListener, IWebEventListener {
        /**
         * Records listener callbacks in arrival order so each test can compare the whole sequence.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * The last value depends on eye, so eye 1 yields [-1, 1, -0.5, 1.5], as the first test's
         * getEyeFov(1) check expects.
         */
        @Override public float[] getEyeFov(int eye) { return new float[]{-1f, 1f, -0.5f, 0.5f + eye}; }
        @Override public float[] getEyePoseFromHead(int eye) { return new float[]{eye, 0f, 0f}; }
        @Override public long getRecommendedTimeNanos() { return 42L; }
        /**
         * The requested time goes into the first slot, so a head pose of [42,1,2] proves the
         * bridge asked for the recommended time of 42.
         */
        @Override public float[] getHeadPose(long timeNanos) { return new float[]{timeNanos, 1f, 2f}; }
        /**
         * Encodes one tracked left controller with position y of 1.5 and its first button fully
         * pressed, in the byte form that WebXRController.toBytes produces.
         */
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
        // Before any immersive session the container is laid out 1920 pixels wide.
        assertEquals(1920, container.getLayoutParams().width);

        ShadowWebView page = shadowOf(web);
        assertEquals("https://xr.example/", page.getLastLoadedUrl());
        // Robolectric's shadow web view runs no page, so onPageStarted is called by hand; the
        // client reacts by evaluating the polyfill script that the next lines inspect.
        page.getWebViewClient().onPageStarted(web, "https://xr.example/", null);
        String injected = page.getLastEvaluatedJavascript();
        assertTrue(injected.contains("@@webxr-polyfill/vr-present-start"));
        // The injected script ends with the polyfill's constructor call, so everything it needs is
        // defined earlier in the same script.
        assertTrue(injected.endsWith("let polyfill = new WebXRPolyfill({});"));

        // The object registered as nrprovider is the web view itself, so its bridge methods can be
        // called straight from Java.
        NRWebView provider = (NRWebView) page.getJavascriptInterface("nrprovider");
        // Floats are written as JSON numbers without a decimal part when integral, so 42f comes
        // back as 42.
        assertEquals("[42,1,2]", provider.getHeadPose());
        assertEquals("[1,0,0]", provider.getEyePoseFromHead(1));
        assertEquals("[-1,1,-0.5,1.5]", provider.getEyeFov(1));
        // The callbacks "begin 42", "pose 1" and "end 42" in the final list come from these bridge
        // calls, after the page start and before the immersive start; posetime here is 1.
        JSONObject frame = new JSONObject(provider.getFrameData());
        assertEquals(1, frame.getInt("posetime"));
        JSONObject controller = frame.getJSONArray("controllers").getJSONObject(0);
        JSONArray data = controller.getJSONArray("data");
        // Index 0 of data holds 0 and index 2 holds the 1.5 written to position[1] in
        // getControllerData.
        assertEquals(0, data.getInt(0));
        assertEquals(1.5, data.getDouble(2), 0);
        // buttons[0] = 1f comes back as the integer 1.
        assertEquals(1, controller.getJSONArray("buttons").getInt(0));

        // The present-start event fires the immersive start listener and, after an idle, widens
        // the container to 3840; present-end fires the immersive end listener and restores 1920.
        provider.onEvent("@@webxr-polyfill/vr-present-start");
        idle();
        assertEquals(3840, container.getLayoutParams().width);
        provider.onEvent("@@webxr-polyfill/vr-present-end");
        idle();
        assertEquals(1920, container.getLayoutParams().width);

        List<MotionEvent> touches = new ArrayList<>();
        // Robolectric's web view measures itself 0x0, so the container's own dispatch takes it.
        container.setOnTouchListener((v, event) -> touches.add(MotionEvent.obtain(event)));
        // touch takes fractions of the container: 0.5 of 1920 is 960, and 0.25 of the height gives
        // 270, so the container is 1080 pixels tall.
        container.touch(0.5f, 0.25f, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960f, touches.get(0).getX(), 0f);
        assertEquals(270f, touches.get(0).getY(), 0f);

        // The page gets no microphone when the user refuses it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // RECORD_AUDIO is granted to the app first, so the denial below can only come from the
        // user's answer in the dialog.
        List<String> answer = new ArrayList<>();
        // WebLaunchManagerTest.microphone builds a microphone permission request that records the
        // outcome into answer.
        page.getWebChromeClient().onPermissionRequest(WebLaunchManagerTest.microphone(answer));
        // Pressing the dialog's negative button denies the request; the idle lets that answer
        // reach the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(List.of("denied"), answer);

        // A page start with this non-http scheme is reported to onPaymentRequest with the full URL
        // and not as a page start.
        page.getWebViewClient().onPageStarted(web, "alipays://platformapi/startapp?x=1", null);
        // Only one "started" entry appears, and the bridge's draw callbacks come before the
        // immersive start and end.
        assertEquals(List.of("started https://xr.example/", "begin 42", "pose 1", "end 42",
                "immersive start", "immersive end", "payment alipays://platformapi/startapp?x=1"), tracking.seen);
    }

    /** The browser globals that the polyfill reads; animation frames run when the page calls runFrames(). */
    private static final String BROWSER = """
            var window = globalThis, self = globalThis, listeners = {}, frames = [];
            window.addEventListener = function (type, listener) { (listeners[type] = listeners[type] || []).push(listener); };
            window.dispatchEvent = function (event) { (listeners[event.type] || []).forEach(function (l) { l(event); }); };
            window.requestAnimationFrame = function (callback) { return frames.push(callback); };
            window.cancelAnimationFrame = function () {};
            window.runFrames = function () { var due = frames; frames = []; due.forEach(function (f) { f(Date.now()); }); };
            window.innerWidth = 3840; window.innerHeight = 1080; window.devicePixelRatio = 1; window.isSecureContext = true;
            window.screen = {width: 3840, height: 1080};
            var Event = class { constructor(type) { this.type = type; } };
            var DOMPointReadOnly = {fromPoint: function (p) { return {x: p.x || 0, y: p.y || 0, z: p.z || 0, w: p.w === undefined ? 1 : p.w}; }};
            var WebGLRenderingContext = class { getParameter() { return null; } };
            var HTMLCanvasElement = class { getContext() { this.gl = this.gl || new WebGLRenderingContext(); this.gl.canvas = this; return this.gl; } };
            var document = {createElement: function () { return new HTMLCanvasElement(); }, body: {contains: function () { return true; }}};
            var navigator = {userAgent: 'Mozilla/5.0 (Linux; Android 11) Mobile'};
            """;

    /** A WebXR page: an immersive session, one frame's viewer pose, views and controller, then its end. */
    private static final String PAGE = """
            var seen = {}, session;
            navigator.xr.isSessionSupported('immersive-vr').then(function () {
              return navigator.xr.requestSession('immersive-vr');
            }).then(function (s) {
              session = s;
              var gl = document.createElement('canvas').getContext('webgl', {xrCompatible: true});
              s.updateRenderState({baseLayer: new XRWebGLLayer(s, gl)});
              return s.requestReferenceSpace('local');
            }).then(function (space) {
              session.requestAnimationFrame(function (time, frame) {
                var pose = frame.getViewerPose(space), source = session.inputSources[0];
                seen.head = [pose.transform.position, pose.transform.orientation];
                seen.views = pose.views.map(function (view) {
                  return {eye: view.eye, position: view.transform.position, projection: Array.from(view.projectionMatrix)};
                });
                seen.controller = {hand: source.handedness, pressed: source.gamepad.buttons[0].pressed,
                    position: frame.getPose(source.gripSpace, space).transform.position};
              });
              runFrames();
              return session.end();
            }).catch(function (e) { seen.error = String(e); }).then(function () { seen = JSON.stringify(seen); });
            """;

    @Test
    public void theInjectedPolyfillTakesTheGlassesPosesAndControllersFromTheBridge() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The container is never added to a layout; only its web view and bridge are needed.
        NRWebView web = new NRWebViewContainer(activity).getWebView();
        Tracking tracking = new Tracking() {
            // Turned a quarter about y, 1.6 m up; the eyes 32 mm to each side of the head.
            @Override public float[] getHeadPose(long timeNanos) {
                // The 4x4 matrix is column-major: its columns send x to (0,0,-1), keep y, send z
                // to (1,0,0), and the last column places the head at (0, 1.6, -1).
                return new float[]{0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1.6f, -1, 1};
            }
            @Override public float[] getEyePoseFromHead(int eye) {
                // Each eye is offset by ±0.032 along the head's x axis, which the head's rotation
                // turns into -z, so the left eye lands at z = -1 + 0.032 and the right at z = -1 -
                // 0.032.
                return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, eye == 0 ? -0.032f : 0.032f, 0, 0, 1};
            }
        };
        web.setDataSource(tracking);
        web.setListeners(tracking, tracking);
        ShadowWebView page = shadowOf(web);
        // Makes the client inject the polyfill script that getLastEvaluatedJavascript returns
        // below.
        page.getWebViewClient().onPageStarted(web, "https://xr.example/", null);

        String seen;
        // Host objects expose only methods annotated @JavascriptInterface, as in an Android web
        // view, and the interpreter-only warning is turned off.
        try (Context js = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false")
                .allowHostAccess(HostAccess.newBuilder().allowAccessAnnotatedBy(JavascriptInterface.class).build())
                .build()) {
            // Binding nrprovider as a global gives the polyfill the same name it finds in the web
            // view.
            js.getBindings("js").putMember("nrprovider", page.getJavascriptInterface("nrprovider"));
            // Order matters: the stub defines window, navigator and the rest before the polyfill
            // reads them, and the polyfill sets up navigator.xr before the page uses it.
            js.eval("js", BROWSER);
            js.eval("js", page.getLastEvaluatedJavascript());
            js.eval("js", PAGE);
            // The page's last then turns seen into a JSON string, so this read relies on the
            // promise chain having finished when eval returns.
            seen = js.getBindings("js").getMember("seen").asString();
        }
        JSONObject frame = new JSONObject(seen);
        // Passing seen as the message shows any error the page caught if this fails.
        assertFalse(seen, frame.has("error"));
        // Head position y is the pose's 1.6, and orientation y is sin(45°) = sqrt(0.5) for a
        // quarter turn about y.
        assertEquals(1.6, frame.getJSONArray("head").getJSONObject(0).getDouble("y"), 1e-6);
        assertEquals(Math.sqrt(0.5), frame.getJSONArray("head").getJSONObject(1).getDouble("y"), 1e-6);
        JSONObject left = frame.getJSONArray("views").getJSONObject(0);
        JSONObject right = frame.getJSONArray("views").getJSONObject(1);
        assertEquals("left", left.getString("eye"));
        assertEquals(-1 + 0.032, left.getJSONObject("position").getDouble("z"), 1e-6);
        assertEquals(-1 - 0.032, right.getJSONObject("position").getDouble("z"), 1e-6);
        // Tangents -1, 1, -0.5 and 0.5 + eye: the right eye looks further up.
        assertEquals(2, left.getJSONArray("projection").getDouble(5), 1e-6);
        // Element 5 is 2/(top-bottom) and element 9 is (top+bottom)/(top-bottom): the left eye's
        // -0.5 and 0.5 give 2 and 0, and the right eye's -0.5 and 1.5 give 1 and 0.5.
        assertEquals(0, left.getJSONArray("projection").getDouble(9), 1e-6);
        assertEquals(1, right.getJSONArray("projection").getDouble(5), 1e-6);
        assertEquals(0.5, right.getJSONArray("projection").getDouble(9), 1e-6);
        JSONObject controller = frame.getJSONObject("controller");
        assertEquals("left", controller.getString("hand"));
        // pressed comes from buttons[0] = 1f, and position y 1.5 from position[1], both set in
        // getControllerData.
        assertTrue(controller.getBoolean("pressed"));
        assertEquals(1.5, controller.getJSONObject("position").getDouble("y"), 1e-6);
        // Here the immersive start comes before the draw callbacks because the page requests its
        // session before its first frame, unlike the first test, where the bridge was called
        // before any session.
        assertEquals(List.of("started https://xr.example/", "immersive start", "begin 42", "pose 1", "end 42",
                "immersive end"), tracking.seen);
    }

    @Test
    public void theVideoContainerHostsItsOwnView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        YTWebViewContainer container = new YTWebViewContainer(activity);
        container.addToLayout(root);
        // The exact class is compared, so a plain NRWebView fails even though YTWebView is used as
        // one.
        assertSame(YTWebView.class, container.getWebView().getClass());
        container.getWebView().loadUrl("https://video.example/", false);
        idle();
        assertEquals("https://video.example/", shadowOf(container.getWebView()).getLastLoadedUrl());
        // The video container's web view reports NRWebView's desktop user agent string.
        assertEquals(NRWebView.USER_AGENT_DESKTOP, container.getWebView().getSettings().getUserAgentString());
    }
}

/*
 * Drives WebLaunchManager end to end in Robolectric: a web page or another app's activity is
 * placed on its own virtual display. The test then follows loading, permission and download
 * handling, input injection, back navigation, frame capture and teardown. Three shadows let the
 * test see system work: injected input is kept in a shared list, motion events remember their
 * display id per native pointer, and each reader image hands out a GPU buffer. Recorder collects
 * every display and page callback as a string, so each test asserts the full sequence and order at
 * the end.
 */
package ai.nreal.chromiumdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.hardware.HardwareBuffer;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Looper;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowInputManager;
import org.robolectric.shadows.ShadowMotionEvent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class,
        shadows = {WebLaunchManagerTest.RecordingInputManager.class, WebLaunchManagerTest.DisplayMotionEvent.class,
                WebLaunchManagerTest.GpuFrame.class})
public class WebLaunchManagerTest {
    // Shared by the input shadow and the tests; it is static, so the first test clears it before
    // injecting.
    static final List<InputEvent> injected = new ArrayList<>();

    /** The system's input dispatch: records what is injected. */
    @Implements(InputManager.class)
    public static class RecordingInputManager extends ShadowInputManager {
        /**
         * Reports every injection as accepted and keeps the event so its display and coordinates
         * can be checked.
         */
        @Implementation
        @Override
        protected boolean injectInputEvent(InputEvent event, int mode) {
            injected.add(event);
            return true;
        }
    }

    /** Events keep the display they are sent to. */
    @Implements(MotionEvent.class)
    public static class DisplayMotionEvent extends ShadowMotionEvent {
        /**
         * Keyed by each event's native pointer, so an event's display survives until it is read
         * back; an event never given a display reads as 0.
         */
        static final Map<Long, Integer> displays = new HashMap<>();

        @Implementation
        protected static void nativeSetDisplayId(long nativePtr, int displayId) {
            displays.put(nativePtr, displayId);
        }

        @Implementation
        protected static int nativeGetDisplayId(long nativePtr) {
            return displays.getOrDefault(nativePtr, 0);
        }
    }

    /** A frame of the display comes in a GPU buffer. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class GpuFrame extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * Each call returns a new 4 × 4 RGBA buffer usable as a GPU texture, so every captured
         * frame has a buffer to hand over.
         */
        @Implementation
        protected HardwareBuffer nativeGetHardwareBuffer() {
            return HardwareBuffer.create(4, 4, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
        }
    }

    // Implements both callback interfaces, so display events from the manager and page events from
    // the presentation land in one ordered list.
    static class Recorder implements WebLaunchCallback, WebPresentation.Callback {
        final List<String> seen = new ArrayList<>();
        @Override public void onDisplayAdded(int id) { seen.add("added " + id); }
        @Override public void onDisplayRemoved(int id) { seen.add("removed " + id); }
        @Override public void onPageStarted(String url) { seen.add("started " + url); }
        @Override public void onPageFinished(String url) { seen.add("finished " + url); }
        @Override public void onProgressChanged(int progress) { seen.add("progress " + progress); }
        @Override public void onReceivedIcon(String url, Bitmap icon) { seen.add("icon " + url); }
        @Override public void onReceivedTitle(String url, String title) { seen.add("title " + title); }
    }

    /** A page's request for the microphone; the answer lands in the list, "denied" for a refusal. */
    public static PermissionRequest microphone(List<String> answer) {
        // The request has a fixed origin and asks only for audio capture; grant copies the granted
        // resources into the answer list.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.com"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { answer.addAll(Arrays.asList(resources)); }
            @Override public void deny() { answer.add("denied"); }
        };
    }

    // Runs everything queued on the main looper, where the presentation, dialogs and callbacks
    // post their work.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aWebPageIsShownOnItsOwnDisplayAndTakesInput() throws Exception {
        // Clears input left in the static list by other tests.
        injected.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebLaunchManager manager = new WebLaunchManager(activity);
        Recorder recorder = new Recorder();
        manager.setCallback(recorder);

        // Opening a web view creates a 1280 × 720 virtual display named after the key, and the
        // same key closes it later.
        WebDisplayProxy proxy = (WebDisplayProxy) manager.openWebView("page", 1280, 720);
        int displayId = proxy.getDisplayId();
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        assertEquals("page", displays.getDisplay(displayId).getName());
        proxy.setWebPresentationCallback(recorder);
        proxy.search("example.com", true);
        idle();

        WebPresentation presentation = proxy.getPresentation();
        assertTrue(presentation.isShowing());
        assertEquals(displayId, presentation.getDisplay().getDisplayId());
        WebView webView = presentation.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        assertEquals("https://example.com", page.getLastLoadedUrl());
        // Page events are fired by hand through the clients the presentation installed. The final
        // assertion expects them forwarded to the recorder, with the URL also reported as a title
        // before the finish.
        page.getWebViewClient().onPageStarted(webView, "https://example.com", null);
        page.getWebViewClient().onPageFinished(webView, "https://example.com");
        page.getWebChromeClient().onProgressChanged(webView, 100);
        page.getWebChromeClient().onReceivedTitle(webView, "Example");
        // The page gets the microphone once the user allows it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<String> answer = new ArrayList<>();
        page.getWebChromeClient().onPermissionRequest(microphone(answer));
        // The app already holds the permission, but the request still waits for the user: nothing
        // is answered until the dialog's positive button is clicked.
        assertTrue(answer.isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE), answer);

        // A PDF download is expected to queue exactly one DownloadManager request and to toast the
        // file name taken from the URL's last segment.
        page.getDownloadListener().onDownloadStart("https://example.com/files/guide.pdf", "", "", "application/pdf", 10);
        idle();
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("Downloading \"guide.pdf\"", ShadowToast.getTextOfLatestToast());

        // Both the touch and the scroll must be injected with the web display's id; the events can
        // carry that id only because of the display-keeping shadow.
        manager.touch(displayId, 10, 20, MotionEvent.ACTION_DOWN);
        manager.sendTouchEvent(new InputHelper().genScrollEvent(640, 360, 0f, -3f));
        assertEquals(2, injected.size());
        for (InputEvent event : injected) {
            assertEquals(displayId, event.getDisplayId());
        }
        assertEquals(10f, ((MotionEvent) injected.get(0)).getX(), 0f);
        assertEquals(MotionEvent.ACTION_SCROLL, ((MotionEvent) injected.get(1)).getAction());
        // With history available, back is expected to go back in the page exactly once.
        page.setCanGoBack(true);
        manager.dispatchBackEvent();
        idle();
        assertEquals(1, page.getGoBackInvocations());

        proxy.createTexture();
        // The reader is private. Posting a canvas to its surface produces one frame, and idling
        // the display handler's own looper lets its frame listener run.
        ImageReader reader = ReflectionHelpers.getField(proxy, "mImageReader");
        Surface surface = reader.getSurface();
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        shadowOf(ReflectionHelpers.<VirtualDisplayHandler>getField(proxy, "mVirtualDisplayHandler").getThread().getLooper()).idle();
        // The first update takes the new frame; with no frame posted since, the second reports
        // nothing new.
        assertTrue(proxy.updateTexture());
        assertFalse(proxy.updateTexture());

        // Closing by key destroys the page, forgets the proxy for its display id and reports the
        // display as removed, which ends the recorded sequence.
        manager.closeWebView("page");
        idle();
        assertTrue(page.wasDestroyCalled());
        assertNull(manager.getDisplayProxy(displayId));
        assertEquals(List.of("added " + displayId, "started https://example.com", "title https://example.com",
                "finished https://example.com", "progress 100", "title Example", "removed " + displayId),
                recorder.seen);
    }

    @Test
    public void anAppScreenStartsOnItsOwnDisplay() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebLaunchManager manager = new WebLaunchManager(activity);
        Recorder recorder = new Recorder();
        manager.setCallback(recorder);

        BrowserVirtualDisplay display = manager.requestLaunchAct("com.example.fake",
                SecondActivity.class.getName(), 1280, 720);
        int displayId = display.getDisplayId();

        // The activity is started for a result, with options whose launch display is the new
        // display id.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SecondActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(displayId, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());
        // Building the started intent shows the target activity filling its text field with
        // aaabbb.
        SecondActivity second = Robolectric.buildActivity(SecondActivity.class, started.intent).setup().get();
        assertEquals("aaabbb", ((EditText) second.findViewById(R.id.edittext)).getText().toString());

        // The package name serves as the close key, and only the display added and removed
        // callbacks are recorded, since no page loads.
        manager.closeWebView("com.example.fake");
        assertEquals(List.of("added " + displayId, "removed " + displayId), recorder.seen);
    }
}

/*
 * Tests AppManager's script interface on a master web view, with a fake Unity side that records
 * each call. The page requests an app, and through the manager creates, resizes and removes a
 * panel view and loads and unloads a model. Events fired at a panel reach it as a script URL. The
 * final list checks the order of the Unity calls and the attribute arrays built from the page's
 * JSON.
 */
package ai.nreal.mrview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.nreal.webframe.NRWebViewContainer;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerTest {

    /** Unity's side: it places views and models in the space. */
    static class FakeUnity implements IUnityWebHelper {
        final Activity activity;
        final FrameLayout layout;
        final List<String> calls = new ArrayList<>();
        /**
         * The last container made by openView; changeView and closeView record whether they were
         * given this same object.
         */
        NRWebViewContainer created;

        FakeUnity(Activity activity, FrameLayout layout) {
            this.activity = activity;
            this.layout = layout;
        }

        @Override
        public void openView(NRWebViewContainer master, String url, float[] attrs, AppManager.IUnityWebCreateListener listener) {
            calls.add("open " + url + " " + Arrays.toString(attrs));
            created = new NRWebViewContainer(activity);
            created.addToLayout(layout);
            created.getWebView().loadUrl(url);
            listener.onCreated(created);
        }

        @Override
        public void changeView(NRWebViewContainer master, NRWebViewContainer slave, float[] attrs) {
            calls.add("change " + (slave == created) + " " + Arrays.toString(attrs));
        }

        @Override
        public void closeView(NRWebViewContainer container) {
            calls.add("close " + (container == created));
        }

        @Override
        public void loadModel(NRWebViewContainer container, String url, float[] transform, AppManager.IUnityWebModelListener listener) {
            calls.add("model " + url + " " + Arrays.toString(transform));
            // Reports the model as loaded at once with id 5 and a path; unloading later uses that
            // path.
            listener.onModelLoaded(container, 5, "/models/chair.glb");
        }

        @Override
        public void unloadModel(int id) {
            calls.add("unload " + id);
        }
    }

    @Test
    public void pageScriptCreatesChangesAndRemovesViewsThroughUnity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        FakeUnity unity = new FakeUnity(activity, root);
        // init comes before the Unity helper is set, and the master container is created after
        // both.
        AppManager.getInstance().init(activity);
        AppManager.getInstance().setUnityWebHelper(unity);
        NRWebViewContainer master = new NRWebViewContainer(activity);
        master.addToLayout(root);
        MultiWebView page = (MultiWebView) master.getWebView();

        // The manager is exposed to the master's page under JS_NAME, and is fetched from there as
        // the page would call it.
        AppManager manager = (AppManager) shadowOf(page).getJavascriptInterface(AppManager.JS_NAME);
        // The "nreal_app" interface is added by posted work, hence the idle before checking it.
        SpaceApp app = manager.requestApp(page);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(app, shadowOf(page).getJavascriptInterface("nreal_app"));

        // The view JSON fills a nine-value array as width, height and position x, y, z, with unset
        // fields 0: 800, 600, [1,2,3] gives [800, 600, 1, 2, 3, 0, 0, 0, 0].
        assertTrue(manager.createView(app, "https://space.example/panel", "{\"width\":800,\"height\":600,\"position\":[1,2,3]}"));
        MultiWebView panel = (MultiWebView) unity.created.getWebView();
        int panelId = panel.getId();
        // The app lists the master page's id first, then each view it created.
        assertEquals("[" + page.getId() + "," + panelId + "]", app.getViewIds());
        assertTrue(manager.changeView(app, panelId, "{\"width\":400,\"height\":300}"));

        // For models the scale lands in the last three slots: {"scale":[2,2,2]} gives [0, 0, 0, 0,
        // 0, 0, 2, 2, 2].
        assertTrue(manager.loadModel(page, "https://space.example/chair.glb", "{\"scale\":[2,2,2]}"));
        // The model id from Unity is kept on the master container, and unloading by path resets it
        // to −1.
        assertEquals(5, master.getModelId());
        assertTrue(manager.unloadModel(page, "/models/chair.glb"));
        assertEquals(-1, master.getModelId());

        // A fired event reaches the panel as a javascript: URL that dispatches a "view-call"
        // CustomEvent. The args string is embedded JSON-escaped, and a newline follows the URL.
        assertTrue(app.fire(panelId, "resize", "{\"w\":400}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:dispatchEvent(new CustomEvent(\"view-call\",{detail: {\"funcName\":\"resize\",\"args\":\"{\\\"w\\\":400}\"}}))\n",
                shadowOf(panel).getLastLoadedUrl());

        // Removing the panel asks Unity to close that same container and drops its id from the
        // app's list.
        assertTrue(manager.removeView(app, panelId));
        assertEquals("[" + page.getId() + "]", app.getViewIds());
        assertEquals(List.of(
                "open https://space.example/panel [800.0, 600.0, 1.0, 2.0, 3.0, 0.0, 0.0, 0.0, 0.0]",
                "change true [400.0, 300.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]",
                "model https://space.example/chair.glb [0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 2.0, 2.0]",
                "unload 5",
                "close true"), unity.calls);
    }
}

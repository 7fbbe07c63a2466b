/*
 * Forwards the host activity's lifecycle steps to Flutter through one set of callbacks registered
 * on the Application. Registration happens in onAttached and removal in onDetached, so events flow
 * only between those two calls. Because the callbacks are application-wide, the steps of every
 * activity in the process arrive, and send drops any that are not for mActivity.
 */
package ai.nreal.nebula.flutterPlugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Streams the host activity's lifecycle to Flutter on the event channel
 * "ai.nreal.nebula/activity_lifecycle": one event per step, e.g. "onResume", "onPause". Steps of
 * other activities are not sent.
 */
public class ActivityLifecyclePlugin extends BasePlugin {
    public static final String eventChannelName = "ai.nreal.nebula/activity_lifecycle";

    private final Activity mActivity;

    public ActivityLifecyclePlugin(Activity activity) {
        super("", eventChannelName);
        mActivity = activity;
    }

    @Override
    protected void onAttached() {
        // Registered on the Application rather than on the activity, so it hears every activity in
        // the process; send does the filtering.
        mActivity.getApplication().registerActivityLifecycleCallbacks(mCallbacks);
    }

    @Override
    protected void onDetached() {
        // Must pair with onAttached. Left registered, the Application would keep the callbacks,
        // and through them this plugin and mActivity, reachable after detach.
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mCallbacks);
    }

    private void send(Activity activity, String state) {
        // Lifecycle callbacks run on the main thread; nothing is sent before Flutter listens.
        if (activity == mActivity && mEvents != null) {
            mEvents.success(state);
        }
    }

    /**
     * As an anonymous inner class it holds a reference to this plugin and reaches mActivity
     * through send.
     */
    private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            send(activity, "onCreate");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            send(activity, "onStart");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            send(activity, "onResume");
        }

        @Override
        public void onActivityPaused(Activity activity) {
            send(activity, "onPause");
        }

        @Override
        public void onActivityStopped(Activity activity) {
            send(activity, "onStop");
        }

        // No event is sent for state saving; only the six steps above and below reach Flutter.
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            send(activity, "onDestroy");
        }
    };

    @Override
    protected void onBaseListen(Object arguments, EventChannel.EventSink eventSink) {
    }

    @Override
    protected void onBaseCancel(Object arguments) {
    }

    /**
     * This plugin only uses its event channel, so every method call is answered as not
     * implemented.
     */
    @Override
    protected void onBaseMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        result.notImplemented();
    }
}

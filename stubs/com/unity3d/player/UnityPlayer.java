// Stand-in for Unity's player (the engine is not here): a FrameLayout whose one child, mGlView,
// stands where Unity renders. It keeps whether it is running, and the messages sent to Unity's
// scripts (UnitySendMessage) and the input events injected into it, for a test or run to read.
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final List<String[]> sMessages = Collections.synchronizedList(new ArrayList<>());

    private final View mGlView;
    private final IUnityPlayerLifecycleEvents mLifecycleEvents;
    private final List<InputEvent> mInjectedEvents = new ArrayList<>();
    private boolean mRunning;

    public UnityPlayer(Context context) {
        this(context, null);
    }

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        mLifecycleEvents = lifecycleEvents;
        mGlView = new SurfaceView(context);
        addView(mGlView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Unity's scripts receive this message: here it is kept as {object, method, message}. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        sMessages.add(new String[]{gameObject, method, message});
    }

    public static List<String[]> getSentMessages() {
        synchronized (sMessages) {
            return new ArrayList<>(sMessages);
        }
    }

    public void pause() {
        mRunning = false;
    }

    public void resume() {
        mRunning = true;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /** Unloads the player, as Unity does on quit, and tells the host. */
    public void destroy() {
        mRunning = false;
        removeAllViews();
        if (mLifecycleEvents != null) {
            mLifecycleEvents.onUnityPlayerQuitted();
        }
    }

    public void newIntent(Intent intent) {
    }

    public void lowMemory() {
    }

    public void configurationChanged(Configuration newConfig) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        mInjectedEvents.add(event);
        return true;
    }

    public List<InputEvent> getInjectedEvents() {
        return new ArrayList<>(mInjectedEvents);
    }
}

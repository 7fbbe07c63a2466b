/*
 * Keeps a static registry of activities keyed by the ID of the display each one runs on, plus one
 * static sink for motion events. QueueEvent forwards to whatever sink SetQueue last installed and
 * drops events while none is set.
 */
package ai.nreal.chromiumdisplay;

import android.app.Activity;
import android.view.MotionEvent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ActivityManager {

    static Map<Integer, Activity> mActivitys = new HashMap<>();
    static queueMotion queueMotion = null;
    public static void SetActivity(Activity secondActivity) {
        // Registering a second activity on the same display replaces the first, so each display
        // holds at most one.
        int id = secondActivity.getWindowManager().getDefaultDisplay().getDisplayId();
        mActivitys.put(id,secondActivity);
    }

    public static Activity GetActivity(int id) {
        Activity match = mActivitys.get(id);
        if (match != null) {
            return match;
        }
        // With no entry for this id, the first non-null activity in HashMap order is returned, and
        // that order is unspecified.
        Collection<Activity> activities = mActivitys.values();
        for (Activity x : activities) {
            if (x != null) {
                return x;
            }
        }
        return mActivitys.get(id);
    }

    public interface queueMotion {
        void put(MotionEvent motionEvent);
    }

    public static void SetQueue(queueMotion queue)
    {
        queueMotion = queue;
    }

    public static void QueueEvent(MotionEvent motionEvent)
    {
        if (queueMotion  != null) {
            queueMotion.put(motionEvent);
        }
    }
}

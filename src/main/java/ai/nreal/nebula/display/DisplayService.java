package ai.nreal.nebula.display;

import android.os.RemoteCallbackList;

/**
 * The callbacks told when an activity of a launched app opens on a display or closes.
 */
public class DisplayService {
    public static final RemoteCallbackList<IDisplayCallback> displayCallbackList = new RemoteCallbackList<>();
}

/*
 * Callback interface that hands a Handler to its implementer.
 */
package ai.nreal.android.toolkitsproxy;

import android.os.Handler;

public interface GetHandlerListener {
    public void onGetHandler(Handler handler);
}

/*
 * Receives both forms of content change forwarded by ContentObserverAdapter.
 */
package ai.nreal.android.toolkitsproxy;

import android.net.Uri;

public interface ContentObserverListener {
    void onChange(boolean selfChange);
    void onChange(boolean selfChange, Uri uri);
}

// Stand-in for Flutter's embedding (not served here): the host activity as a plugin sees it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}

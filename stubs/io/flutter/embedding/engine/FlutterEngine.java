// Stand-in for Flutter's embedding (not served here): the engine, which owns the messenger and the
// plugins registered on it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context.getApplicationContext(), messenger);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The messenger through which the Dart side reaches the channels. */
    public BinaryMessenger getDartExecutor() {
        return messenger;
    }
}

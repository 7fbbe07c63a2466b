// Stand-in for Flutter's embedding (not served here): the Application base class of a Flutter app.
package io.flutter.app;

import android.app.Application;

public class FlutterApplication extends Application {
}

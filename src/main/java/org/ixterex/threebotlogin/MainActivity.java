/*
 * Android activity that hosts the Flutter app and, when its engine is configured, registers the
 * generated plugins with that engine.
 */
package org.ixterex.threebotlogin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MainActivity extends FlutterActivity {
    @Override // io.flutter.embedding.android.FlutterActivity
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The override skips the superclass method, so this call is what attaches the app's
        // plugins to the engine.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}

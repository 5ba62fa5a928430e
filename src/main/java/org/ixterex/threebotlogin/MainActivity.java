package org.ixterex.threebotlogin;

import io.flutter.embedding.android.n_2;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MainActivity extends n_2 {
    @Override // io.flutter.embedding.android.n_2
    public void i(FlutterEngine flutterEngine) {
        // Registers all generated plugins on the engine this callback receives.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}

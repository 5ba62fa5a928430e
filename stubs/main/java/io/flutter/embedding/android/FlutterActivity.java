// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity (the Flutter embedding is not
// served): an Activity that, in onCreate, makes a FlutterEngine, lets the subclass configure it
// (configureFlutterEngine) and hands the engine this activity; onDestroy detaches and ends it.
// It shows no Flutter UI. A run or test reaches the engine with activity.getFlutterEngine(), and
// plays the Dart side with FlutterEngine.invokeMethod.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** The engine this activity made (protected in Flutter; public here for runs and tests). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}

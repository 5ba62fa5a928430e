// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityAware (the Flutter
// embedding is not served): a plugin that the engine hands the FlutterActivity it runs in. (Real
// Flutter also has the config-change pair onDetachedFromActivityForConfigChanges /
// onReattachedToActivityForConfigChanges; the stand-in has no config changes, so not those.)
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}

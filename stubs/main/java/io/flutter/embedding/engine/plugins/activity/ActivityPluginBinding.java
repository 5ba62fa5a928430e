// Stand-in for Flutter's io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding (the
// Flutter embedding is not served): gives an ActivityAware plugin the activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}

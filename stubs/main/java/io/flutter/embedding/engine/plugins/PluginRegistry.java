// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry (the Flutter embedding
// is not served): the engine's plugins, as GeneratedPluginRegistrant adds them.
package io.flutter.embedding.engine.plugins;

public interface PluginRegistry {
    void add(FlutterPlugin plugin);
}

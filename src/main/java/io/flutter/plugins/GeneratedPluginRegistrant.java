package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

import org.ixterex.threebotlogin.VerifyPlugin;

/**
 * Registers the app's plugins on the engine MainActivity configures.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new VerifyPlugin());
    }
}

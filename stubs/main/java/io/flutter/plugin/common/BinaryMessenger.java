// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger (the Flutter embedding is not
// served): the link to the Dart side that a MethodChannel talks over. Real Flutter sends encoded
// bytes; this stand-in has no Dart side and no codec, so a channel registers its handler here and
// calls arrive already decoded (see FlutterEngine.invokeMethod).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Stand-in only: the handler of calls on that channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

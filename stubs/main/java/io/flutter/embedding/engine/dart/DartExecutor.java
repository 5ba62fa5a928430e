// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor (the Flutter embedding is
// not served): the engine's BinaryMessenger. It keeps each channel's handler and delivers the calls
// that FlutterEngine.invokeMethod makes as the Dart side, on the main thread as Flutter does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Stand-in only: delivers a call on the main thread (at once when called there). A channel with
     * no handler answers notImplemented; a handler that throws answers error("error", message,
     * stack trace), as Flutter's MethodChannel does.
     */
    public void invokeMethod(final String channel, final String method, final Object arguments,
                             final MethodChannel.Result result) {
        Runnable call = new Runnable() {
            @Override
            public void run() {
                MethodChannel.MethodCallHandler handler = handlers.get(channel);
                if (handler == null) {
                    result.notImplemented();
                    return;
                }
                try {
                    handler.onMethodCall(new MethodCall(method, arguments), result);
                } catch (RuntimeException e) {
                    result.error("error", e.getMessage(), Log.getStackTraceString(e));
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.run();
        } else {
            new Handler(Looper.getMainLooper()).post(call);
        }
    }
}

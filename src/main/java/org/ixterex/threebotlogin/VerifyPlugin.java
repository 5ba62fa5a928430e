/*
 * Bridges a Flutter method channel named "verify" to VerifySdk.verify: attaching to the engine
 * installs this object as the channel's handler, and attaching to an activity supplies the context
 * the SDK starts its screen from. A "verify" call parses the request string as JSON, turns missing
 * credentials or options into "{}", and treats a missing onsite as false. result::success is
 * passed as the callback, so the SDK's result map becomes the call's reply. Any other method is
 * answered as not implemented.
 */
package org.ixterex.threebotlogin;

import android.app.Activity;

import com.solvania.sdk.VerifySdk;

import org.json.JSONObject;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Lets the Flutter side start a verification: the "verify" call on the "verify" channel takes the
 * request, credentials and options as JSON strings (and "onsite" for the web flow) and is answered
 * with the result map the SDK's callback receives.
 */
public class VerifyPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private MethodChannel channel;
    private Activity activity;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "verify");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (!"verify".equals(call.method)) {
            result.notImplemented();
            return;
        }
        try {
            JSONObject request = new JSONObject((String) call.argument("request"));
            String credentials = call.argument("credentials");
            String options = call.argument("options");
            Boolean onsite = call.argument("onsite");
            VerifySdk.verify(activity, request,
                    new JSONObject(credentials != null ? credentials : "{}"),
                    new JSONObject(options != null ? options : "{}"),
                    result::success, onsite != null && onsite);
        } catch (Exception e) {
            // Any exception from reading the arguments, parsing the JSON or starting the flow,
            // such as an argument that is not a string or is malformed, is answered as a "verify"
            // error carrying the exception message.
            result.error("verify", e.getMessage(), null);
        }
    }
}

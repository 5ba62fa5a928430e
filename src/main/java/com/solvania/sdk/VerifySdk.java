package com.solvania.sdk;

import android.content.Context;
import android.content.Intent;

import com.solvania.sdk.activities.ShuftiVerifyActivity;
import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.json.JSONObject;

import java.util.ArrayList;

import app.ui.fragments.ObjectCache;
import app.webview.SharedPageState;
import app.webview.WebPageState;
import io.socket.client.IO;
import verify.sdk.core.listeners.VerificationCallback;
import verify.sdk.core.models.SdkConfig;

/**
 * The SDK's start: a host app calls verify with the request, its credentials, the options and a
 * callback that receives the result map. The native flow reads its configuration under
 * "key_data", the onsite flow under "key_datas".
 */
public final class VerifySdk {

    /** Where verification requests are posted; a host app (or a run) may point it elsewhere. */
    public static String endpoint = "https://api.verification-service.example/service/real_time/verification";
    /** The socket.io service that answers "is-backside-required". */
    public static String socketUrl = "https://api.verification-service.example";

    private VerifySdk() {
    }

    public static void verify(Context context, JSONObject request, JSONObject credentials, JSONObject options,
                              VerificationCallback callback, boolean onsite) {
        SdkConfig config = new SdkConfig(request, credentials, options, callback);
        WebPageState.setEndpoint(endpoint);
        WebPageState state = SharedPageState.state;
        // One step icon shows for each step the request asks for.
        ArrayList<String> steps = new ArrayList<>();
        for (String step : new String[]{"document", "document_two", "address", "consent", "face"}) {
            if (request.has(step)) {
                steps.add(step);
            }
        }
        state.setPendingItems(steps);
        try {
            state.setWebClient(IO.socket(socketUrl).connect());
        } catch (Exception e) {
            e.printStackTrace();
        }
        ObjectCache.getInstance().put(onsite ? "key_datas" : "key_data", config);
        Intent intent = new Intent(context, onsite ? ShuftiVerifyActivityOnsite.class : ShuftiVerifyActivity.class);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

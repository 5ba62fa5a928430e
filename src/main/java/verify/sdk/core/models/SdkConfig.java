package verify.sdk.core.models;

import org.json.JSONObject;

import n.a.c_2;
import verify.sdk.core.listeners.VerificationCallback;

/**
 * What a host app hands to a verification: the request JSON, the credentials (client_id and
 * secret_key, or access_token), the options ("async", "strict_mode") and the callback that
 * receives the result map. The JSON values are kept as c_2, which both activities read (a c_2 is a
 * JSONObject); a null one is kept as an empty object.
 */
public class SdkConfig {

    private final c_2 request;
    private final c_2 config;
    private final c_2 options;
    private final VerificationCallback actionListener;

    public SdkConfig(JSONObject request, JSONObject credentials, JSONObject options, VerificationCallback callback) {
        this.request = toJson(request);
        this.config = toJson(credentials);
        this.options = toJson(options);
        this.actionListener = callback;
    }

    private static c_2 toJson(JSONObject object) {
        if (object instanceof c_2) {
            return (c_2) object;
        }
        if (object != null) {
            try {
                return new c_2(object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new c_2();
    }

    public c_2 getRequest() {
        return request;
    }

    public c_2 getConfig() {
        return config;
    }

    public c_2 getOptions() {
        return options;
    }

    public VerificationCallback getActionListener() {
        return actionListener;
    }

    /**
     * Strict mode makes the onsite file chooser open the camera directly.
     */
    public boolean isStrictMode() {
        return options.optBoolean("strict_mode", false);
    }
}

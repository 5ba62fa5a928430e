package verify.sdk.core.models;

import org.json.JSONObject;

import verify.sdk.core.listeners.VerificationCallback;

/**
 * What a host app hands to a verification: the request JSON, the credentials (client_id and
 * secret_key, or access_token), the options ("async", "strict_mode") and the callback that
 * receives the result map. The JSON values are kept as copies, which both activities read; a null
 * one is kept as an empty object.
 */
public class SdkConfig {

    private final JSONObject request;
    private final JSONObject config;
    private final JSONObject options;
    private final VerificationCallback actionListener;

    public SdkConfig(JSONObject request, JSONObject credentials, JSONObject options, VerificationCallback callback) {
        this.request = toJson(request);
        this.config = toJson(credentials);
        this.options = toJson(options);
        this.actionListener = callback;
    }

    private static JSONObject toJson(JSONObject object) {
        if (object != null) {
            try {
                return new JSONObject(object.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public JSONObject getRequest() {
        return request;
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getOptions() {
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

package verify.sdk.core.listeners;

import java.util.HashMap;

// The host app's callback: receives the verification's result map (reference, event, error and
// the other fields the flow reports) when the flow ends.
public interface VerificationCallback {

    void onResult(HashMap<String, String> result);
}

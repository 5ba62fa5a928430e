package verify.sdk.core.listeners;

// Hears a submitted verification request: the upload progress in percent and the service's
// answer.
public interface VerificationListener {

    void onReceiveVerificationResult(String response);

    void onUploadProgress(int progress);
}

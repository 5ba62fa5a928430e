package verify.sdk.core.listeners;

// The consent screen's answer: Accept goes on with the flow, Decline closes it.
public interface ConsentCallback {

    void onRetryRequested();

    void onClose();
}

package verify.sdk.core.listeners;

// Hears the rest of a request's outcome: the error or status path of a submission ("apiTimeout",
// "timeout", "" or an error body) and the answer to a status check of a reference.
public interface ResultListener extends VerificationListener {

    void onReceiveStatus(String response);

    void onReceiveRequestStatus(String response);
}

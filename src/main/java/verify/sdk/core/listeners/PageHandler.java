package verify.sdk.core.listeners;

// The activity the page state holds (WebPageState.setHandler): the handler of the proofs the
// capture screens hand on.
public interface PageHandler extends UploadHandler {
}

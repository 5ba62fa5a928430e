package verify.sdk.core.listeners;

// The proof method screen registered in the page state; re-enables its options when it is shown
// again.
public interface PageAdapter {

    void enableOptions();
}

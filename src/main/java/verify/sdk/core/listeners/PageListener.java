package verify.sdk.core.listeners;

// The capture screen registered in the page state; told when its page is left, with the reason.
public interface PageListener {

    void onPageClosed(String reason);
}

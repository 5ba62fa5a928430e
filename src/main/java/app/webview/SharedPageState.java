package app.webview;

// Holds the shared page state instance.
public interface SharedPageState {

    /**
     * Interface fields are implicitly public static final, so this one instance is created once
     * and shared.
     */
    WebPageState state = new WebPageState();
}

package app.ui.res;

// The app's anim resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResAnim {

    private ResAnim() {
    }

    public static final int messageFadeIn = sdk.R.anim.message_fade_in;
}

package sdk.core.res;

// The app's color resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResColor {

    private ResColor() {
    }

    public static final int play_button_tint = sdk.R.color.play_button_tint;
}

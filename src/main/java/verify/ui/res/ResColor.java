package verify.ui.res;

// The app's color resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResColor {

    private ResColor() {
    }

    public static final int dark_background = sdk.R.color.dark_background;
    public static final int step_active_dark = sdk.R.color.step_active_dark;
    public static final int step_active_light = sdk.R.color.step_active_light;
    public static final int step_done_dark = sdk.R.color.step_done_dark;
    public static final int step_done_light = sdk.R.color.step_done_light;
    public static final int step_inactive = sdk.R.color.step_inactive;
}

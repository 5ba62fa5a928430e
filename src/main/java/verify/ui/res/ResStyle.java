package verify.ui.res;

// The app's style resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResStyle {

    private ResStyle() {
    }

    public static final int dark_theme = sdk.R.style.dark_theme;
    public static final int light_theme = sdk.R.style.light_theme;
}

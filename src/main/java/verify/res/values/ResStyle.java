package verify.res.values;

// The app's style resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResStyle {

    private ResStyle() {
    }

    public static final int theme_default = sdk.R.style.theme_default;
    public static final int theme_variant = sdk.R.style.theme_variant;
}

package verify.res.values;

// The app's color resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResColor {

    private ResColor() {
    }

    public static final int loader_background = sdk.R.color.loader_background;
}

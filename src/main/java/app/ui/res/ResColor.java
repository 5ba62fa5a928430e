package app.ui.res;

// The app's color resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResColor {

    private ResColor() {
    }

    public static final int closeIconTint = sdk.R.color.closeIconTint;
    public static final int primary = sdk.R.color.primary;
    public static final int progressActive = sdk.R.color.progressActive;
    public static final int progressWarning = sdk.R.color.progressWarning;
    public static final int sheetBackground = sdk.R.color.sheetBackground;
}

package app.ui.res;

// The app's style resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResStyle {

    private ResStyle() {
    }

    public static final int bottomSheetTheme = sdk.R.style.bottomSheetTheme;
}

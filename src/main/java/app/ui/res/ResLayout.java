package app.ui.res;

// The app's layout resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResLayout {

    private ResLayout() {
    }

    public static final int fragmentCapture = sdk.R.layout.fragment_capture;
    public static final int instructionSheet = sdk.R.layout.instruction_sheet;
}

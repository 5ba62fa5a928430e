package verify.ui.res;

// The app's layout resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResLayout {

    private ResLayout() {
    }

    public static final int activity_verify = sdk.R.layout.activity_verify;
    public static final int dialog_layout = sdk.R.layout.dialog_layout;
}

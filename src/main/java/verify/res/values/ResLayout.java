package verify.res.values;

// The app's layout resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResLayout {

    private ResLayout() {
    }

    public static final int activity_onsite = sdk.R.layout.activity_onsite;
    public static final int dialog_confirm = sdk.R.layout.dialog_confirm;
    public static final int dialog_result = sdk.R.layout.dialog_result;
}

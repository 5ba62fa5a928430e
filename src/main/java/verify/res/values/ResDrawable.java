package verify.res.values;

// The app's drawable resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResDrawable {

    private ResDrawable() {
    }

    public static final int ic_failure = sdk.R.drawable.ic_failure;
    public static final int ic_success = sdk.R.drawable.ic_success;
}

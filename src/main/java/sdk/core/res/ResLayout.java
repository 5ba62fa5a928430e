package sdk.core.res;

// The app's layout resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResLayout {

    private ResLayout() {
    }

    public static final int fragment_upload = sdk.R.layout.fragment_upload;
}

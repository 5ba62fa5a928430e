package app.base.res;

// The app's string resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResString {

    private ResString() {
    }

    public static final int anyDocument = sdk.R.string.anyDocument;
}

package app.base.res;

// The app's id resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResId {

    private ResId() {
    }

    public static final int documentItemLayout = sdk.R.id.documentItemLayout;
    public static final int documentTitle = sdk.R.id.documentTitle;
    public static final int documentTypeIcon = sdk.R.id.documentTypeIcon;
    public static final int documentTypeName = sdk.R.id.documentTypeName;
}

package sdk.core.res;

// The app's drawable resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResDrawable {

    private ResDrawable() {
    }

    public static final int ic_file_placeholder = sdk.R.drawable.ic_file_placeholder;
    public static final int ic_id_document = sdk.R.drawable.ic_id_document;
    public static final int ic_play = sdk.R.drawable.ic_play;
    public static final int ic_upload = sdk.R.drawable.ic_upload;
}

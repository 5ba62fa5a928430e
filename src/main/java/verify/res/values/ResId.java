package verify.res.values;

// The app's id resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResId {

    private ResId() {
    }

    public static final int cancel_button = sdk.R.id.cancel_button;
    public static final int close_button = sdk.R.id.close_button;
    public static final int dialog_message = sdk.R.id.dialog_message;
    public static final int dialog_title = sdk.R.id.dialog_title;
    public static final int html_web_view = sdk.R.id.html_web_view;
    public static final int loading_layout = sdk.R.id.loading_layout;
    public static final int retry_button = sdk.R.id.retry_button;
    public static final int status_image = sdk.R.id.status_image;
    public static final int status_text = sdk.R.id.status_text;
    public static final int verification_web_view = sdk.R.id.verification_web_view;
}

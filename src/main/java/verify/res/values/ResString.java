package verify.res.values;

// The app's string resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResString {

    private ResString() {
    }

    public static final int alert_title = sdk.R.string.alert_title;
    public static final int cancel_button = sdk.R.string.cancel_button;
    public static final int cancel_dialog_message = sdk.R.string.cancel_dialog_message;
    public static final int cancel_dialog_title = sdk.R.string.cancel_dialog_title;
    public static final int missing_client_id = sdk.R.string.missing_client_id;
    public static final int missing_secret_key = sdk.R.string.missing_secret_key;
    public static final int no_internet_connection = sdk.R.string.no_internet_connection;
    public static final int permission_denied_button = sdk.R.string.permission_denied_button;
    public static final int permission_denied_message = sdk.R.string.permission_denied_message;
    public static final int retry_button = sdk.R.string.retry_button;
    public static final int status_failure = sdk.R.string.status_failure;
    public static final int status_success = sdk.R.string.status_success;
}

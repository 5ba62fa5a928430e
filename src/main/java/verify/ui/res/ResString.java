package verify.ui.res;

// The app's string resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResString {

    private ResString() {
    }

    public static final int accepted_message = sdk.R.string.accepted_message;
    public static final int accepted_title = sdk.R.string.accepted_title;
    public static final int button_close = sdk.R.string.button_close;
    public static final int button_retry = sdk.R.string.button_retry;
    public static final int cancel_dialog_leave = sdk.R.string.cancel_dialog_leave;
    public static final int cancel_dialog_message = sdk.R.string.cancel_dialog_message;
    public static final int cancel_dialog_stay = sdk.R.string.cancel_dialog_stay;
    public static final int cancel_dialog_title = sdk.R.string.cancel_dialog_title;
    public static final int connection_failed_message = sdk.R.string.connection_failed_message;
    public static final int consent_limit_message = sdk.R.string.consent_limit_message;
    public static final int consent_limit_title = sdk.R.string.consent_limit_title;
    public static final int declined_message = sdk.R.string.declined_message;
    public static final int declined_title = sdk.R.string.declined_title;
    public static final int default_error = sdk.R.string.default_error;
    public static final int error_title = sdk.R.string.error_title;
    public static final int invalid_request_title = sdk.R.string.invalid_request_title;
    public static final int invalid_verification_mode = sdk.R.string.invalid_verification_mode;
    public static final int missing_client_id = sdk.R.string.missing_client_id;
    public static final int missing_reference = sdk.R.string.missing_reference;
    public static final int missing_secret_key = sdk.R.string.missing_secret_key;
    public static final int no_internet_message = sdk.R.string.no_internet_message;
    public static final int no_internet_title = sdk.R.string.no_internet_title;
    public static final int permission_message = sdk.R.string.permission_message;
    public static final int permission_title = sdk.R.string.permission_title;
    public static final int received_message = sdk.R.string.received_message;
    public static final int received_title = sdk.R.string.received_title;
    public static final int step_address = sdk.R.string.step_address;
    public static final int step_consent = sdk.R.string.step_consent;
    public static final int step_document = sdk.R.string.step_document;
    public static final int step_document_two = sdk.R.string.step_document_two;
    public static final int step_face = sdk.R.string.step_face;
    public static final int timeout_message = sdk.R.string.timeout_message;
    public static final int timeout_title = sdk.R.string.timeout_title;
    public static final int unauthorized_title = sdk.R.string.unauthorized_title;
    public static final int uploading_image = sdk.R.string.uploading_image;
    public static final int uploading_video = sdk.R.string.uploading_video;
    public static final int verifying_document = sdk.R.string.verifying_document;
    public static final int verifying_face = sdk.R.string.verifying_face;
    public static final int verifying_request = sdk.R.string.verifying_request;
    public static final int verifying_title = sdk.R.string.verifying_title;
}

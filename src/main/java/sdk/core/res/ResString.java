package sdk.core.res;

// The app's string resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResString {

    private ResString() {
    }

    public static final int any_subtitle = sdk.R.string.any_subtitle;
    public static final int any_upload_hint = sdk.R.string.any_upload_hint;
    public static final int back_side_prefix = sdk.R.string.back_side_prefix;
    public static final int default_title = sdk.R.string.default_title;
    public static final int file_size_limit = sdk.R.string.file_size_limit;
    public static final int front_side_prefix = sdk.R.string.front_side_prefix;
    public static final int image_size_limit = sdk.R.string.image_size_limit;
    public static final int image_subtitle = sdk.R.string.image_subtitle;
    public static final int image_upload_hint = sdk.R.string.image_upload_hint;
    public static final int other_upload_hint = sdk.R.string.other_upload_hint;
    public static final int passport_prefix = sdk.R.string.passport_prefix;
    public static final int title_state0 = sdk.R.string.title_state0;
    public static final int title_state1 = sdk.R.string.title_state1;
    public static final int title_state2 = sdk.R.string.title_state2;
    public static final int title_state3 = sdk.R.string.title_state3;
    public static final int title_state4 = sdk.R.string.title_state4;
    public static final int upload_hint_state3 = sdk.R.string.upload_hint_state3;
    public static final int video_size_limit = sdk.R.string.video_size_limit;
    public static final int video_subtitle = sdk.R.string.video_subtitle;
}

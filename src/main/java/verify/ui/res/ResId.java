package verify.ui.res;

// The app's id resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResId {

    private ResId() {
    }

    public static final int dialog_message = sdk.R.id.dialog_message;
    public static final int dialog_negative_button = sdk.R.id.dialog_negative_button;
    public static final int dialog_positive_button = sdk.R.id.dialog_positive_button;
    public static final int dialog_title = sdk.R.id.dialog_title;
    public static final int fragment_container = sdk.R.id.fragment_container;
    public static final int loading_layout = sdk.R.id.loading_layout;
    public static final int loading_web_view = sdk.R.id.loading_web_view;
    public static final int percent_text = sdk.R.id.percent_text;
    public static final int progress_layout = sdk.R.id.progress_layout;
    public static final int status_subtitle = sdk.R.id.status_subtitle;
    public static final int status_title = sdk.R.id.status_title;
    public static final int step_icon_five = sdk.R.id.step_icon_five;
    public static final int step_icon_four = sdk.R.id.step_icon_four;
    public static final int step_icon_one = sdk.R.id.step_icon_one;
    public static final int step_icon_seven = sdk.R.id.step_icon_seven;
    public static final int step_icon_six = sdk.R.id.step_icon_six;
    public static final int step_icon_three = sdk.R.id.step_icon_three;
    public static final int step_icon_two = sdk.R.id.step_icon_two;
    public static final int step_layout = sdk.R.id.step_layout;
    public static final int step_title = sdk.R.id.step_title;
    public static final int verification_web_view = sdk.R.id.verification_web_view;
}

package app.ui.res;

// The app's drawable resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResDrawable {

    private ResDrawable() {
    }

    public static final int captureDefault = sdk.R.drawable.capture_default;
    public static final int captureDetected = sdk.R.drawable.capture_detected;
    public static final int focusDefault = sdk.R.drawable.focus_default;
    public static final int focusDetected = sdk.R.drawable.focus_detected;
    public static final int frameDefault = sdk.R.drawable.frame_default;
    public static final int frameDetected = sdk.R.drawable.frame_detected;
    public static final int guideOneFirst = sdk.R.drawable.guide_one_first;
    public static final int guideOneSecond = sdk.R.drawable.guide_one_second;
    public static final int guideOneThird = sdk.R.drawable.guide_one_third;
    public static final int guideTwoFirst = sdk.R.drawable.guide_two_first;
    public static final int guideTwoSecond = sdk.R.drawable.guide_two_second;
    public static final int guideTwoThird = sdk.R.drawable.guide_two_third;
    public static final int torchOff = sdk.R.drawable.torch_off;
    public static final int torchOn = sdk.R.drawable.torch_on;
}

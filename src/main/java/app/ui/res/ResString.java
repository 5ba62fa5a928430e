package app.ui.res;

// The app's string resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResString {

    private ResString() {
    }

    public static final int backSideDetected = sdk.R.string.backSideDetected;
    public static final int backSideMessage = sdk.R.string.backSideMessage;
    public static final int blurredDocument = sdk.R.string.blurredDocument;
    public static final int blurredFace = sdk.R.string.blurredFace;
    public static final int documentHint = sdk.R.string.documentHint;
    public static final int documentHintAlt = sdk.R.string.documentHintAlt;
    public static final int documentTooFar = sdk.R.string.documentTooFar;
    public static final int faceForward = sdk.R.string.faceForward;
    public static final int faceHint = sdk.R.string.faceHint;
    public static final int faceMessage = sdk.R.string.faceMessage;
    public static final int faceNotInOval = sdk.R.string.faceNotInOval;
    public static final int faceResultSubtitle = sdk.R.string.faceResultSubtitle;
    public static final int faceResultTitle = sdk.R.string.faceResultTitle;
    public static final int faceTooFar = sdk.R.string.faceTooFar;
    public static final int frontSideDetected = sdk.R.string.frontSideDetected;
    public static final int guideBodyFirst = sdk.R.string.guideBodyFirst;
    public static final int guideBodySecond = sdk.R.string.guideBodySecond;
    public static final int guideOneHint = sdk.R.string.guideOneHint;
    public static final int guideOneTitle = sdk.R.string.guideOneTitle;
    public static final int guideTwoHint = sdk.R.string.guideTwoHint;
    public static final int guideTwoMessage = sdk.R.string.guideTwoMessage;
    public static final int guideTwoTitle = sdk.R.string.guideTwoTitle;
    public static final int manualCaptureHint = sdk.R.string.manualCaptureHint;
    public static final int missingCorners = sdk.R.string.missingCorners;
    public static final int reset = sdk.R.string.reset;
    public static final int resize = sdk.R.string.resize;
}

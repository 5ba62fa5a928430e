package app.ui.res;

// The app's id resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResId {

    private ResId() {
    }

    public static final int bottomPanel = sdk.R.id.bottomPanel;
    public static final int captureButton = sdk.R.id.captureButton;
    public static final int closeButton = sdk.R.id.closeButton;
    public static final int countdownText = sdk.R.id.countdownText;
    public static final int docGuideBottom = sdk.R.id.docGuideBottom;
    public static final int docGuideLeft = sdk.R.id.docGuideLeft;
    public static final int docGuideRight = sdk.R.id.docGuideRight;
    public static final int docGuideTop = sdk.R.id.docGuideTop;
    public static final int faceGuideBottom = sdk.R.id.faceGuideBottom;
    public static final int faceGuideLeft = sdk.R.id.faceGuideLeft;
    public static final int faceGuideRight = sdk.R.id.faceGuideRight;
    public static final int faceGuideTop = sdk.R.id.faceGuideTop;
    public static final int focusContainer = sdk.R.id.focusContainer;
    public static final int focusView = sdk.R.id.focusView;
    public static final int frameButton = sdk.R.id.frameButton;
    public static final int instructionText = sdk.R.id.instructionText;
    public static final int loadingLayout = sdk.R.id.loadingLayout;
    public static final int manualStartButton = sdk.R.id.manualStartButton;
    public static final int messageLayout = sdk.R.id.messageLayout;
    public static final int messageText = sdk.R.id.messageText;
    public static final int previewView = sdk.R.id.previewView;
    public static final int progressBar = sdk.R.id.progressBar;
    public static final int resizeToggleText = sdk.R.id.resizeToggleText;
    public static final int resultContainer = sdk.R.id.resultContainer;
    public static final int resultImageView = sdk.R.id.resultImageView;
    public static final int resultLayout = sdk.R.id.resultLayout;
    public static final int retakeButton = sdk.R.id.retakeButton;
    public static final int sheetBodyFirst = sdk.R.id.sheetBodyFirst;
    public static final int sheetBodySecond = sdk.R.id.sheetBodySecond;
    public static final int sheetContainer = sdk.R.id.sheetContainer;
    public static final int sheetHintText = sdk.R.id.sheetHintText;
    public static final int sheetIconBottom = sdk.R.id.sheetIconBottom;
    public static final int sheetIconFace = sdk.R.id.sheetIconFace;
    public static final int sheetIconMiddle = sdk.R.id.sheetIconMiddle;
    public static final int sheetIllustration = sdk.R.id.sheetIllustration;
    public static final int sheetMainLayout = sdk.R.id.sheetMainLayout;
    public static final int sheetStepLayout = sdk.R.id.sheetStepLayout;
    public static final int sheetTextLayout = sdk.R.id.sheetTextLayout;
    public static final int sheetTipLayout = sdk.R.id.sheetTipLayout;
    public static final int sheetTitle = sdk.R.id.sheetTitle;
    public static final int skipHintText = sdk.R.id.skipHintText;
    public static final int submitButton = sdk.R.id.submitButton;
    public static final int subtitleText = sdk.R.id.subtitleText;
    public static final int timeoutText = sdk.R.id.timeoutText;
    public static final int titleText = sdk.R.id.titleText;
    public static final int torchIcon = sdk.R.id.torchIcon;
    public static final int torchToggle = sdk.R.id.torchToggle;
}

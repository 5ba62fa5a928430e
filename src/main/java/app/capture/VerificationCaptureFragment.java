/*
 * Runs a camera capture screen for face or document verification, with automatic and manual
 * capture. CameraX feeds throttled frames to an analyzer on the main thread, which converts them
 * to bitmaps, crops and rotates them, and in auto mode starts an UploadTask that sends a Base64
 * frame over an OkHttp WebSocket. The socket listener stores each reply in shared fields, and a
 * later upload task reads them to either return a success image, which leads through
 * logCaptureEvent to finishCapture, or schedule an error hint. Manual capture also ends in
 * finishCapture, which closes the socket, encodes base64Frame and shows the result that submit
 * hands to the UploadHandler. A 60-second countdown bounds auto capture and closes the socket on
 * timeout, and state such as captureStatus, socketStatus and connected is shared across the main
 * thread, the background task and the socket callbacks.
 */
package app.capture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.solvania.sdk.AutoML.FocusView;

import sdk.R;
import com.google.common.util.concurrent.ListenableFuture;
import verify.sdk.core.listeners.PageListener;
import verify.sdk.core.listeners.UploadHandler;
import verify.sdk.core.network.VerificationRequest;
import app.webview.WebPageState;
import app.webview.SharedPageState;
import verify.sdk.core.utils.AppUtils;

import kotlin.Unit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must call setContext before the view is created, because appContext feeds the camera
 * provider, the main-thread executors and the network checks. As a PageListener it registers with
 * the shared page state in onCreateView, so onPageClosed can stop the socket and the countdown.
 */
public class VerificationCaptureFragment extends Fragment implements PageListener {
    private Button frameButton;
    private ConstraintLayout resultContainer;
    private ImageView manualStartButton;
    private ImageView resultImageView;
    private ConstraintLayout sheetMainLayout;
    private ConstraintLayout sheetStepLayout;
    private ConstraintLayout sheetTextLayout;
    private ConstraintLayout sheetTipLayout;
    private TextView titleText;
    private TextView subtitleText;
    public TextView countdownText;
    public TextView timeoutText;
    public TextView messageText;
    private ConstraintLayout messageLayout;
    private ConstraintLayout focusContainer;
    private TextView skipHintText;
    public TextView instructionText;
    private TextView sheetHintText;
    private View docGuideLeft;
    private View docGuideRight;
    private View docGuideBottom;
    private View docGuideTop;
    private View faceGuideLeft;
    private View faceGuideRight;
    private View faceGuideTop;
    private View faceGuideBottom;
    private ImageView captureButton;
    private ImageView closeButton;
    private Button retakeButton;
    private Button submitButton;
    LinearLayout torchToggle;
    private ImageView torchIcon;
    private PreviewView previewView;
    private TextView resizeToggleText;
    CircularProgressBar progressBar;
    FocusView focusView;
    /**
     * Created once in bindViews. onCreateView and the retake handler each add a listener that
     * binds the camera when the provider is ready, and a listener added after completion runs
     * straight away on the main executor.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Camera cameraInstance;
    private ProcessCameraProvider cameraProvider;
    /**
     * Only connectSocket assigns this, and it cancels any earlier socket first, so at most one is
     * held. It stays null until the first connect, and maybeConnect will not reconnect while it is
     * null.
     */
    private WebSocket socket;

    private BottomSheetDialog bottomSheet;
    private Animator fadeAnimator;
    /**
     * Full rotated face frame remembered when a face frame is sent; auto capture later finishes
     * with it rather than with the server's reply image.
     */
    private Bitmap lastFrontBitmap;

    /**
     * Full rotated face frame from the latest analysed frame, uncropped; manual face capture
     * finishes with it.
     */
    private Bitmap frontBitmap;
    /**
     * Cropped and rotated frame that the next upload task encodes and sends.
     */
    private Bitmap currentBitmap;
    /**
     * Rotated but uncropped frame of the latest analysed document.
     */
    private Bitmap rawDocBitmap;
    /**
     * Uncropped document frame remembered at the moment a document frame was sent; manual capture
     * prefers it over currentBitmap.
     */
    private Bitmap lastBackBitmap;
    /**
     * Latest parsed server reply, written on the OkHttp thread in onMessage and read by upload
     * tasks and by the delayed hint runnables; connectSocket resets it to null.
     */
    JSONObject lastResponse;

    /**
     * Send gate: "idle" lets the next upload task send a frame, and "isSent" blocks sends until a
     * failed reply is handled and both statuses return to "idle". After a successful reply it
     * stays "isSent", so no further frames go out.
     */
    String captureStatus = "idle";
    /**
     * Becomes "received" once onMessage has parsed a reply that has an error_key; upload tasks
     * inspect lastResponse only in that state.
     */
    String socketStatus = "idle";
    /**
     * True from connectSocket until the socket fails, or closes for a reason other than a local
     * stop; maybeConnect reconnects only while it is false.
     */
    private boolean connected;

    Context appContext;
    /**
     * Read from the arguments, with 90 when missing. 0 is the face flow on the front camera, 3
     * also uses the front camera but with manual capture only, and 1, 2 and 4 use the back camera;
     * 90 matches none of the branches in updateInstructions.
     */
    int verificationType;
    /**
     * Delay before the runnable posted by bindCamera clicks the close button by itself: 5000 ms
     * from bindViews, 0 for a back side, 1000 after a retake, and 0 once the close action has run.
     */
    int retryDelayMs;
    CountDownTimer countDownTimer = null;

    /**
     * captureMode stays "manual" until logCaptureEvent sets "AutoCapture", and submit uses it to
     * pick the capture label. sideName and proofName follow backSideRequested
     * ("back"/"additional_proof" or "front"/"proof"), and errorKey holds the last reply's
     * error_key for the manual label.
     */
    String proofName, backExists = "0", documentType = "", country = "", captureMode = "manual", sideName = "front", errorKey = "";
    /**
     * autoCaptureEnabled is only ever cleared, by stopAutoCapture, so once off it stays off for
     * this fragment. reversed is true while the front camera is bound; it makes the torch toggle
     * ignore taps and selects 270-degree rotations. sheetAutoShow is cleared on retake so the
     * instruction sheet is not reopened.
     */
    private boolean autoCaptureEnabled = true, torchOn, reversed, sheetAutoShow = true;

    /**
     * Minimum gap in milliseconds between analysed frames: 5000 at first, and 500 once the close
     * action, a retake or stopAutoCapture has run. Converting milliseconds to milliseconds leaves
     * the value unchanged.
     */
    private double intervalMsValue = TimeUnit.MILLISECONDS.toMillis(5000);
    /**
     * lastCaptureStart is set when the object is constructed, so with the 5000 ms interval no
     * frame is processed in the first five seconds.
     */
    private long lastCaptureTime, lastCaptureStart = System.currentTimeMillis();
    /**
     * Lets a document flow show the detected styling only for its first successful reply; reset on
     * retake.
     */
    private boolean firstCapture = true;
    /**
     * JPEG of the finished capture in Base64 without line breaks, written by encodeBitmap and
     * handed to the result listener on submit; clearBitmaps leaves it alone.
     */
    private String base64Frame = null;

    private RelativeLayout loadingLayout, resultLayout, bottomPanel;
    private ImageView sheetIconFace, sheetIconMiddle, sheetIconBottom;
    private TextView sheetTitle, sheetBodyFirst, sheetBodySecond;
    /**
     * resultShown is set by showResultImage and stops hints and reconnects. timeoutHandled makes
     * the close action start the countdown only once per session and blocks the automatic close
     * click after that.
     */
    private boolean resultShown = false, timeoutHandled = false;

    private View sheetView;

    /**
     * resultLogged limits the shutter sound and showResult to once per session. errorReported
     * limits socket close tracking to one event, since onClosing and onClosed can both arrive.
     */
    private boolean resultLogged = false, errorReported = false;

    /**
     * Reason given to the last closeSocket call that had a socket; the timeout, captured,
     * backpress and manual reasons keep maybeConnect from reconnecting.
     */
    private String stopReason = "";
    /**
     * resultVisible is true until the first showResultImage, and upload tasks send and check
     * replies only while it holds. timerActive runs from connectSocket until the countdown
     * finishes and gates the delayed error hints.
     */
    private Boolean resultVisible = true, timerActive = false;

    /**
     * Document kind from the arguments; an empty value becomes "id_card". Passport, id_card,
     * driving_license and credit_or_debit_card, compared ignoring case, get the frame guides,
     * document cropping and an auto-capture socket, and any other value falls back to manual
     * capture.
     */
    private String supportedType;
    /**
     * Key of the hint last passed to showErrorFor, so the same key arriving again shows nothing
     * new. It is cleared each time auto capture restarts its countdown.
     */
    private String lastErrorKey = "";

    /**
     * Guide view rectangle scaled into bitmap pixels, written by each crop call before any fixed
     * offsets are applied.
     */
    private int focusWidth, focusHeight, focusLeft, focusTop;

    private boolean backSideRequested = false;
    /**
     * Frame height saved before the resize toggle enlarges it and restored by "Reset"; it is 0
     * until the first resize.
     */
    int savedHeight = 0;
    public void setContext(Context context) {
        appContext = context;
    }

    /**
     * Without a listener, submit only disables the buttons, stops the countdown and clears the
     * bitmaps.
     */
    public void setResultListener(UploadHandler listener) {
        resultListener = listener;
    }

    private UploadHandler resultListener;


    /**
     * Builds the screen and wires every handler. bindViews must run before updateInstructions and
     * before the provider listener is added, because it finds the views, creates the bottom sheet
     * that supplies closeButton, and starts the camera provider future.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_capture, container, false);
        AppUtils.applyInsets(root);
        countdownText = root.findViewById(R.id.countdownText);
        // Matches the progress ring's starting value of 60 out of 60.
        countdownText.setText("60");
        setupProgressBar(root);

        WebPageState appState = SharedPageState.state;
        // Registers for onPageClosed, so closing the page stops the socket and the countdown.
        appState.setListener(this);

        Bundle args = getArguments();
        firstCapture = true;

        if (args != null) {
            verificationType = args.getInt("verification_type", 90);
            supportedType = args.getString("user_supported_type");
            // An empty type falls back to "id_card", one of the four kinds that get document
            // cropping and auto capture.
            if (supportedType.isEmpty()) {
                supportedType = "id_card";
            }
            backSideRequested = args.getBoolean("BackSide", false);

        }

        // Hidden while capturing; showResult makes the header visible again.
        appState.getHeaderView().setVisibility(View.GONE);
        bindViews(root);

        // Depending on the type, this may open the socket and show the instruction sheet.
        updateInstructions();

        // Kept disabled for one second and then re-enabled by the posted runnable. This is
        // separate from the setClickable lock applied below, which lasts until the close action
        // runs.
        captureButton.setEnabled(false);

        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                captureButton.setEnabled(true);  // Enable after delay
            }
        }, 1000);

        if (appState.isDocumentOptionsEnabled() && verificationType != 0) {
            resizeToggleText.setVisibility(View.VISIBLE);
        }

        // bindCamera runs on the main thread once the provider is ready; failures are only
        // printed, and no camera is bound.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    cameraProvider = cameraProviderFuture.get();
                    bindCamera(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }, ContextCompat.getMainExecutor(appContext));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled here and handed to the listener along with the
                // capture.
                retakeButton.setEnabled(false);

                submitButton.setEnabled(false);
                cancelCountdown();
                // The bitmaps are dropped after the countdown stops. base64Frame, already encoded
                // by finishCapture, is what gets sent.
                clearBitmaps();

                if (resultListener != null) {
                    // Auto captures are labelled "AutoCapture". Others carry the last reply's
                    // error key, e.g. "ManualCapture, blurred_document", or "ManualCapture, " when
                    // no reply arrived.
                    if (captureMode.equalsIgnoreCase("AutoCapture")) {
                        resultListener.onImageCaptured(new File("File"), base64Frame, "capture", "capture", supportedType, sideName, "AutoCapture", submitButton, retakeButton);
                    } else {
                        resultListener.onImageCaptured(new File("File"), base64Frame, "capture", "capture", supportedType, sideName, "ManualCapture, " + errorKey, submitButton, retakeButton);
                    }

                    // Releases the camera once the capture has been handed over.
                    cameraProvider.unbindAll();
                    previewView.getSurfaceProvider();
                }
            }
        });

        // Shown when the countdown ends. Tapping restarts the same timer created in startCountdown
        // and opens a fresh socket; with auto capture off, only the countdown views come back.
        timeoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timeoutText.setVisibility(View.GONE);
                AppUtils.trackEvent("SPMOB41", "Auto-Capture Retry");
                showCountdown();

                if (autoCaptureEnabled) {
                    countDownTimer.start();
                    lastErrorKey = "";
                    connectSocket();
                }
            }
        });

        // Starts a new session on the same fragment. Flags, countdown, side and camera are reset,
        // and updateInstructions then runs again without reopening the sheet.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPageState.state.getHeaderView().setVisibility(View.GONE);

                // With auto capture off these keep their values, so a stored stopReason still
                // holds back reconnects.
                if (autoCaptureEnabled) {
                    lastErrorKey = "";
                    stopReason = "";
                    errorReported = false;
                }
                sheetAutoShow = false;
                showCountdown();
                countdownText.setText("60");
                progressBar.setProgress(60);
                // With a 1000 ms delay, the runnable posted by bindCamera clicks close after one
                // second, and because timeoutHandled is false again that click restarts the
                // countdown.
                retryDelayMs = 1000;
                // Frames are analysed every 500 ms from the start of this session.
                intervalMsValue = TimeUnit.MILLISECONDS.toMillis(500);
                firstCapture = true;
                resultLogged = false;
                resultShown = false;
                timeoutHandled = false;

                // Types 1, 4 and 2 pick the side here, and updateInstructions below sets the same
                // values again.
                if (verificationType == 1 || verificationType == 4 || verificationType == 2) {
                    if (backSideRequested) {
                        messageText.setText(getString(R.string.backSideMessage));
                        sideName = "back";
                        proofName = "additional_proof";
                    } else {
                        sideName = "front";
                        proofName = "proof";
                    }
                }
                messageText.setVisibility(View.VISIBLE);

                if (verificationType == 3) {
                    torchIcon.setVisibility(View.GONE);
                }

                // Unbinding stops the old use cases; the provider listener below binds them again
                // with the current type settings.
                cameraProvider.unbindAll();
                previewView.getSurfaceProvider();

                captureButton.setBackgroundTintList(getContext().getResources().getColorStateList(R.color.primary));

                // updateInstructions below may call connectSocket again, and each call cancels the
                // previous socket, so only one stays open. Type 3 gets no socket because it uses
                // manual capture only.
                if (verificationType == 0) {
                    torchIcon.setVisibility(View.GONE);
                    connectSocket();
                    focusView.setBackgroundResource(R.drawable.focus_default);
                } else {
                    if (verificationType != 3) {
                        connectSocket();
                    }
                    frameButton.setBackgroundResource(R.drawable.frame_default);
                }

                cameraProviderFuture.addListener(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            cameraProvider = cameraProviderFuture.get();
                            bindCamera(cameraProvider);
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }, ContextCompat.getMainExecutor(appContext));

                // Lets the next showResultImage display its image and lets upload tasks send
                // again.
                resultVisible = true;
                resultImageView.setVisibility(View.GONE);

                // Set LoadingLayout VISIBLE & ResultLayout GONE directly, reset bottomPanel height
                resultContainer.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                resultLayout.setVisibility(View.GONE);

                // Convert dp to px for 46dp height
                int heightInPx = (int) ((46 * getContext().getResources().getDisplayMetrics().density) + 0.5f);
                RelativeLayout.LayoutParams bottomPanelParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        heightInPx
                );
                // Restores a 46 dp panel after showResultImage set it to 120 dp.
                bottomPanel.setLayoutParams(bottomPanelParams);

                updateInstructions();
            }
        });

        // Manual capture: turns the torch off and clears the guide styling, then finishes with a
        // locally held frame; captureMode keeps whatever value it has.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMessage();

                manualStartButton.setVisibility(View.GONE);

                cancelCountdown();
                frameButton.setVisibility(View.GONE);

                torchOn = false;
                cameraInstance.getCameraControl().enableTorch(false);
                torchIcon.setImageResource(R.drawable.torch_off);

                focusView.setBackgroundResource(0);
                frameButton.setBackgroundResource(0);

                // Face uses the full rotated frame. Other types prefer the uncropped frame last
                // sent to the server, and otherwise use the newest cropped frame.
                finishCapture(verificationType == 0 ? frontBitmap : (lastBackBitmap != null) ? lastBackBitmap : currentBitmap);
            }
        });

        torchToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the front camera is bound (reversed), taps are ignored.
                if (!reversed) {
                    if (!torchOn) {
                        torchOn = true;
                        cameraInstance.getCameraControl().enableTorch(true);
                        torchIcon.setImageResource(R.drawable.torch_on);
                    } else {
                        torchOn = false;
                        cameraInstance.getCameraControl().enableTorch(false);
                        torchIcon.setImageResource(R.drawable.torch_off);
                    }
                }
            }
        });

        // Until the close action runs, the manual start button is hidden and capture and torch
        // ignore taps.
        manualStartButton.setVisibility(View.INVISIBLE);
        captureButton.setClickable(false);
        torchToggle.setClickable(false);

        manualStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the instruction sheet and locks capture and torch again until it is
                // closed.
                setupCloseAction(manualStartButton, true);
            }
        });

        // Passport frames are made taller, to the screen height divided by 2.5; e.g. a 2400 px
        // screen gives 960 px.
        if (supportedType.equalsIgnoreCase("Passport")) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int height = displayMetrics.heightPixels;
            frameButton.getLayoutParams().height = (int) (height / 2.5);
            frameButton.requestLayout();
        }

        // No-op callbacks; the Kotlin function types require Unit.INSTANCE to be returned.
        progressBar.setOnIndeterminateModeChangeListener(enabled -> Unit.INSTANCE);
        progressBar.setOnProgressChangeListener(progress -> Unit.INSTANCE);

        skipHintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().runOnUiThread(() -> {
                    Button useView;
                    // The branch follows the displayed text, so R.string.reset must read "Reset",
                    // ignoring case, or the saved height is never restored.
                    if (skipHintText.getText().toString().equalsIgnoreCase("Reset")) {
                        skipHintText.setText(R.string.resize);
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        ViewGroup.LayoutParams params = frameButton.getLayoutParams();

                        // Restores the height saved before the last resize.
                        params.height = savedHeight;
                        useView = frameButton;
                    } else {
                        skipHintText.setText(R.string.reset);
                        DisplayMetrics metrics = new DisplayMetrics();
                        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int height = metrics.heightPixels;

                        // Saved first so that "Reset" can restore it.
                        savedHeight = frameButton.getLayoutParams().height;

                        frameButton.getLayoutParams().height = (int) (height / 2.5);
                        useView = frameButton;
                    }
                    useView.requestLayout();
                });
            }
        });

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    // Only the initial press triggers focus. If no camera is bound yet, the
                    // exception is caught and printed, and returning false leaves the event
                    // unconsumed.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        MeteringPoint point = previewView.getMeteringPointFactory().createPoint(motionEvent.getX(), motionEvent.getY());

                        // Autofocus without auto-cancel keeps the focus on the tapped point until
                        // the next tap.
                        cameraInstance.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF).disableAutoCancel().build());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

        return root;
    }

    /**
     * Switches this fragment to manual capture for good: hides the countdown views, stops the
     * timer, and keeps analysing frames every 500 ms without uploading them.
     */
    private void stopAutoCapture() {
        hideResultViews();

        autoCaptureEnabled = false;
        cancelCountdown();
        intervalMsValue = TimeUnit.MILLISECONDS.toMillis(500);
        messageText.setVisibility(View.VISIBLE);
    }

    /**
     * Drops every cached frame; the next analysed frame fills them again.
     */
    private void clearBitmaps() {
        lastFrontBitmap = null;
        lastBackBitmap = null;
        currentBitmap = null;
        frontBitmap = null;
        rawDocBitmap = null;
    }
    private void hideMessage() {
        messageLayout.clearAnimation();
        messageLayout.setVisibility(View.GONE);
    }
    /**
     * Fades the current hint to 10% over one second and back, while showErrorFor swaps the text
     * after its own one-second delay. Clearing the listener keeps the fade-in from running this
     * callback again.
     */
    private void fadeOutMessage() {
        messageLayout.animate().alpha(0.1f).setDuration(1000).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                messageLayout.animate().setListener(null).alpha(1f); // Fade back in
            }
        });
    }

    /**
     * Called from upload tasks on the background thread before each send. It reconnects only when
     * the last stop was not a local one, the network and device checks pass, no result is shown,
     * the socket is not counted as connected, and connectSocket has run before.
     */
    private void maybeConnect() {
        boolean shouldConnect = true;

        if (stopReason.equals("sp_sdk_timeout") || stopReason.equals("sp_sdk_captured") || stopReason.equals("sp_sdk_backpress") || stopReason.equals("sp_sdk_manual")) {
            shouldConnect = false;
        }

        boolean networkOk = VerificationRequest.isNetworkAvailable(appContext);
        boolean sdkReady = AppUtils.isDeviceSupported(appContext);

        if (!resultShown && !connected && networkOk && sdkReady && shouldConnect && socket != null) {
            connectSocket();
        }
    }

    private void hideResultViews() {
        countdownText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        timeoutText.setVisibility(View.GONE);
    }

    /**
     * Hides the anchor and, when show is true, opens the sheet and locks the controls. Each call
     * replaces the close button's listener with one bound to this anchor. The first close of a
     * session with auto capture on starts the countdown and sets the delay to 0 and the frame
     * interval to 500 ms.
     */
    private void setupCloseAction(View anchor, boolean show) {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }

        anchor.setAlpha(0f);

        if (show) {
            manualStartButton.setVisibility(View.INVISIBLE);
            captureButton.setClickable(false);
            torchToggle.setClickable(false);
            showBottomSheet();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (autoCaptureEnabled && !timeoutHandled) {
                                timeoutHandled = true;
                                startCountdown();
                                retryDelayMs = 0;
                                intervalMsValue = 500;
                            }

                            anchor.setAlpha(1f);

                            dismissSheet();
                            frameButton.setBackgroundResource(R.drawable.frame_default);
                            manualStartButton.setVisibility(View.VISIBLE);
                            captureButton.setClickable(true);
                            torchToggle.setClickable(true);


                            fadeAnimator = null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Finds the views and creates the bottom sheet. The sheet must come first, because closeButton
     * lives inside it and is tinted below. It also sets the initial 5000 ms auto-close delay.
     */
    @SuppressLint("ResourceAsColor")
    private void bindViews(View root) {
        setupBottomSheet();

        skipHintText = root.findViewById(R.id.skipHintText);

        WebPageState appState = SharedPageState.state;
        // The resize toggle is hidden when document options are off, and for the face flow.
        if (!appState.isDocumentOptionsEnabled() || verificationType == 0) {
            skipHintText.setVisibility(View.GONE);
        }

        resizeToggleText = root.findViewById(R.id.resizeToggleText);
        retryDelayMs = 5000;

        titleText = root.findViewById(R.id.titleText);
        subtitleText = root.findViewById(R.id.subtitleText);
        timeoutText = root.findViewById(R.id.timeoutText);
        focusContainer = root.findViewById(R.id.focusContainer);
        instructionText = root.findViewById(R.id.instructionText);
        messageLayout = root.findViewById(R.id.messageLayout);

        previewView = root.findViewById(R.id.previewView);
        manualStartButton = root.findViewById(R.id.manualStartButton);

        String brandColor = appState.getIconTintMode();

        // A tint mode of "1" multiplies the close icon with its tint colour.
        if (brandColor.equals("1")) {
            closeButton.setColorFilter(ContextCompat.getColor(appContext, R.color.closeIconTint), PorterDuff.Mode.MULTIPLY);
        }

        cameraProviderFuture = ProcessCameraProvider.getInstance(appContext);

        focusView = root.findViewById(R.id.focusView);
        frameButton = root.findViewById(R.id.frameButton);

        resultImageView = root.findViewById(R.id.resultImageView);
        resultContainer = root.findViewById(R.id.resultContainer);
        torchToggle = root.findViewById(R.id.torchToggle);

        loadingLayout = root.findViewById(R.id.loadingLayout);
        resultLayout = root.findViewById(R.id.resultLayout);
        bottomPanel = root.findViewById(R.id.bottomPanel);

        messageText = root.findViewById(R.id.messageText);
        captureButton = root.findViewById(R.id.captureButton);
        torchIcon = root.findViewById(R.id.torchIcon);

        faceGuideLeft = root.findViewById(R.id.faceGuideLeft);
        faceGuideRight = root.findViewById(R.id.faceGuideRight);
        faceGuideTop = root.findViewById(R.id.faceGuideTop);
        faceGuideBottom = root.findViewById(R.id.faceGuideBottom);

        docGuideLeft = root.findViewById(R.id.docGuideLeft);
        docGuideRight = root.findViewById(R.id.docGuideRight);
        docGuideBottom = root.findViewById(R.id.docGuideBottom);
        docGuideTop = root.findViewById(R.id.docGuideTop);
        submitButton = root.findViewById(R.id.submitButton);
        retakeButton = root.findViewById(R.id.retakeButton);

    }

    /**
     * Maximum and start value are both 60, so the ring's value is simply the seconds left.
     */
    private void setupProgressBar(View root) {
        progressBar = root.findViewById(R.id.progressBar);

        progressBar.setProgress(60f);
        progressBar.setProgressMax(60f);
        progressBar.setProgressBarColor(getResources().getColor(R.color.progressActive));

        progressBar.setBackgroundProgressBarColor(Color.WHITE);
        progressBar.setProgressBarWidth(2f);
        progressBar.setBackgroundProgressBarWidth(2f);
        progressBar.setRoundBorder(false);
        progressBar.setStartAngle(0f);
        progressBar.setProgressDirection(CircularProgressBar.ProgressDirection.TO_RIGHT);
    }

    /**
     * Binds analysis and preview to the fragment's lifecycle with the lens chosen by type, and
     * arranges the guides. It also wires the close button without showing the sheet, and posts a
     * runnable that clicks close after retryDelayMs unless a result or the close action came
     * first.
     */
    private void bindCamera(ProcessCameraProvider provider) {

        // Backpressure strategy 0 is keep-only-latest, so frames that arrive while one is being
        // analysed are dropped in favour of the newest.
        ImageAnalysis analysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1024, 1024))
                .setTargetRotation(Surface.ROTATION_0)
                .setBackpressureStrategy(0)
                .build();

        // The analyzer runs on the main thread, so conversion, cropping and rotation happen there;
        // only the upload moves to a background task.
        analysis.setAnalyzer(ContextCompat.getMainExecutor(appContext), new ImageAnalysis.Analyzer() {
            @Override
            public void analyze(ImageProxy image) {
                // Example with a 500 ms interval: if the last processing ended at 10,000 ms, a
                // frame at 10,300 is closed unused and one at 10,520 is processed. Both branches
                // close the ImageProxy, which CameraX needs before it delivers more frames. The
                // start time is taken after processing, so the interval counts from its end.
                lastCaptureTime = System.currentTimeMillis();

                // Only process a frame once the current interval has passed
                if (lastCaptureTime - lastCaptureStart >= intervalMsValue) {
                    Image media = image.getImage();

                    try {
                        processImage(media);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    image.close();
                    lastCaptureStart = System.currentTimeMillis();
                } else {
                    image.close();
                }
            }
        });


        Preview preview = new Preview.Builder().build();

        // Sets the anchor's alpha to 0 and installs the close listener without opening the sheet.
        setupCloseAction(manualStartButton, false);

        // Closes the sheet automatically after retryDelayMs, e.g. 5000 ms on first entry or 0 for
        // a back side, so the countdown starts even without a tap.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!(resultShown || timeoutHandled)) {
                    closeButton.performClick();
                }
            }
        }, retryDelayMs);


        CameraSelector selector;
        // Face flow: front camera with the torch locked off, the oval focus view shown when auto
        // capture is on, the docGuide set visible, and the message container placed 60 px below
        // the oval.
        if (verificationType == 0) {
            frameButton.setVisibility(View.GONE);

            if (autoCaptureEnabled) {
                focusView.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Center below the focus view
            params.addRule(RelativeLayout.BELOW, R.id.focusView);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Adjust top margin
            params.topMargin = 60;
            focusContainer.setLayoutParams(params);

            messageLayout.setVisibility(View.GONE);
            torchOn = false;
            reversed = true;
            torchIcon.setImageResource(R.drawable.torch_off);

            selector = new CameraSelector.Builder()
                    .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                    .build();

            setFaceGuideVisibility(View.GONE);
            setDocGuideVisibility(View.VISIBLE);
        } else {
            CameraSelector.Builder selectorBuilder;
            // Type 3 also uses the front camera with the torch locked; every other type uses the
            // back camera with the torch allowed.
            if (verificationType == 3) {
                torchOn = false;
                reversed = true;
                torchIcon.setImageResource(R.drawable.torch_off);

                selectorBuilder = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT);
            } else {
                reversed = false;

                selectorBuilder = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK);
            }
            selector = selectorBuilder.build();

            setDocGuideVisibility(View.GONE);
            if (autoCaptureEnabled) {
                frameButton.setVisibility(View.VISIBLE);
            }
            focusView.setVisibility(View.INVISIBLE);

            // The four supported kinds show the faceGuide set and the frame; any other kind hides
            // both.
            if (supportedType.equalsIgnoreCase("Passport") || supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card")) {
                setFaceGuideVisibility(View.VISIBLE);
            } else {
                setFaceGuideVisibility(View.GONE);
                frameButton.setVisibility(View.GONE);
                focusView.setVisibility(View.INVISIBLE);
            }
        }

        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // The returned Camera is kept for the torch and tap-to-focus calls. The bound use cases
        // stop when the fragment's lifecycle ends or unbindAll is called.
        cameraInstance = provider.bindToLifecycle(this, selector, analysis, preview);
        cameraInstance.getCameraInfo().getSensorRotationDegrees();
    }


    /**
     * Converts a YUV_420_888 frame to JPEG bytes at the given quality (0 to 100), covering the
     * whole frame; returns null if closing the stream throws.
     */
    private byte[] imageToJpeg(Image image, int quality) {
        YuvImage yuvImage = imageToYuv(image);
        int w = image.getWidth(), h = image.getHeight();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            yuvImage.compressToJpeg(new Rect(0, 0, w, h), quality, out);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Repacks the three YUV_420_888 planes into one NV21 array, reading each sample through its
     * row and pixel strides so that padded or interleaved buffers work. Any other format throws
     * IllegalArgumentException.
     */
    private YuvImage imageToYuv(Image image) {
        int format = image.getFormat();
        if (format != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Invalid image format");
        }

        int width = image.getWidth(), height = image.getHeight();
        Image.Plane yPlane = image.getPlanes()[0], uPlane = image.getPlanes()[1], vPlane = image.getPlanes()[2];
        ByteBuffer yBuffer = yPlane.getBuffer(), uBuffer = uPlane.getBuffer(), vBuffer = vPlane.getBuffer();

        // NV21 holds width×height luma bytes plus half as many chroma bytes; e.g. 640×480 gives
        // 307,200 + 153,600 = 460,800 bytes.
        byte[] nv21 = new byte[(int) (width * height * 1.5f)];
        int yRowStride = yPlane.getRowStride(), yPixelStride = yPlane.getPixelStride();
        int uvRowStride = uPlane.getRowStride(), uvPixelStride = uPlane.getPixelStride();

        int pos = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                nv21[pos++] = yBuffer.get(row * yRowStride + col * yPixelStride);
            }
        }

        // NV21 stores chroma as interleaved V/U pairs after the luma plane
        int halfW = width / 2, halfH = height / 2;
        // The V plane is indexed with the U plane's strides, and YUV_420_888 guarantees that both
        // chroma planes share row and pixel stride. Each chroma sample covers a 2×2 block, so the
        // loops run over half the width and half the height.
        for (int row = 0; row < halfH; row++) {
            for (int col = 0; col < halfW; col++) {
                int uvIndex = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(uvIndex);
                nv21[pos++] = uBuffer.get(uvIndex);
            }
        }

        return new YuvImage(nv21, ImageFormat.NV21, width, height, null);
    }

    private void playShutterSound() {
        MediaActionSound sound = new MediaActionSound();
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * Face captures use JPEG quality 50 and others 100; NO_WRAP keeps the Base64 on a single line.
     */
    public void encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if (verificationType == 0) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }

        byte[] imageBytes = baos.toByteArray();
        base64Frame = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

    /**
     * Returns a new, filtered bitmap. A rotation of 90 or 270 degrees swaps width and height, e.g.
     * 1024×768 becomes 768×1024.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Maps the guide view's on-screen rectangle into bitmap pixels by scaling with bitmap size
     * over display size, then shifts and resizes it by fixed pixel amounts that differ between
     * back and front camera. createBitmap throws if the result leaves the bitmap or has no area.
     */
    private Bitmap cropFace(Bitmap bitmap) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenH = display.getHeight();
        int screenW = display.getWidth();

        int roiW = 0, roiH = 0, roiX = 0, roiY = 0;

        if (verificationType != 0) {
            roiH = frameButton.getHeight();
            roiW = frameButton.getWidth();
            roiX = frameButton.getLeft();
            roiY = frameButton.getTop();
        } else {
            roiH = focusView.getHeight();
            roiW = focusView.getWidth();
            roiX = focusView.getLeft();
            roiY = focusView.getTop();
        }

        // Map the on-screen region to bitmap coordinates
        int bmpH = bitmap.getHeight(), bmpW = bitmap.getWidth();
        // Example: a 900 px wide view at x 90 on a 1080 px display over a 720 px wide bitmap gives
        // width 900*720/1080 = 600 and left 60; integer division truncates.
        focusWidth = (roiW * bmpW) / screenW;
        focusHeight = (roiH * bmpH) / screenH;
        focusLeft = (roiX * bmpW) / screenW;
        focusTop = (roiY * bmpH) / screenH;

        int cropLeft = focusLeft, cropTop = focusTop, cropWidth = focusWidth, cropHeight = focusHeight;
        // Continuing the example on the back camera, the crop starts at x 110 and is 240 px wide.
        if (!reversed) {
            cropLeft += 50;
            cropTop += 50;
            cropWidth -= 360;
            cropHeight += 30;
        } else {
            cropLeft += 300;
            cropWidth -= 340;
            cropHeight += 170;
        }

        return Bitmap.createBitmap(bitmap, cropLeft, cropTop, cropWidth, cropHeight);
    }

    /**
     * Uses the same screen-to-bitmap scaling as cropFace, applied to the rotated document frame.
     */
    private Bitmap cropDocument(Bitmap bitmap) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int screenH = display.getHeight();
        int screenW = display.getWidth();

        int roiW = 0, roiH = 0, roiX = 0, roiY = 0;

        if (verificationType != 0) {
            roiH = frameButton.getHeight();
            roiW = frameButton.getWidth();
            roiX = frameButton.getLeft();
            roiY = frameButton.getTop();
        } else {
            roiH = focusView.getHeight();
            roiW = focusView.getWidth();
            roiX = focusView.getLeft();
            roiY = focusView.getTop();
        }

        // Continuing the cropFace example, left 60 and width 600 become a crop from x 200 that is
        // 320 px wide.
        int bmpH = bitmap.getHeight(), bmpW = bitmap.getWidth();
        focusWidth = (roiW * bmpW) / screenW;
        focusHeight = (roiH * bmpH) / screenH;
        focusLeft = (roiX * bmpW) / screenW;
        focusTop = (roiY * bmpH) / screenH;

        // Trim 140 px from each side of the frame
        return Bitmap.createBitmap(bitmap, focusLeft + 140, focusTop, focusWidth - 280, focusHeight);
    }

    /**
     * Ends a session on screen: torch off, result marked as shown so hints and reconnects stop,
     * countdown views hidden, and the bottom panel grown to 120 dp in white.
     */
    public void showResultImage(Bitmap bitmap) {
        torchOn = false;
        resultShown = true;

        cameraInstance.getCameraControl().enableTorch(false);
        torchIcon.setImageResource(R.drawable.torch_off);
        manualStartButton.setVisibility(View.GONE);


        // Only the first call per session sets the image, and the front-camera face image is
        // mirrored to match the preview. Clearing resultVisible also stops upload tasks from
        // sending.
        if (resultVisible) {
            resultContainer.setVisibility(View.VISIBLE);
            resultImageView.setVisibility(View.VISIBLE);

            Bitmap finalImage = bitmap;

            if (verificationType == 0 && reversed) {
                finalImage = mirrorBitmap(bitmap);
            }

            resultImageView.setImageBitmap(finalImage);
        }

        resultVisible = false;

        messageText.setVisibility(View.GONE);

        hideMessage();

        // Hide countdown, progress bar and timeout text
        hideResultViews();

        // Convert dp to px for 120dp height
        int heightInPx = (int) ((120 * appContext.getResources().getDisplayMetrics().density) + 0.5f);

        // Adjust height
        RelativeLayout.LayoutParams bottomPanelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightInPx);
        // For example, at density 2.75 the height is 120*2.75+0.5 = 330.5, truncated to 330 px.
        bottomPanel.setLayoutParams(bottomPanelParams);

        // Change background color to #FFFFFF directly
        bottomPanel.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // The shutter sound and result text happen once per session, even if finishCapture runs
        // again.
        if (!resultLogged) {
            resultLogged = true;

            playShutterSound();
            showResult(verificationType);
        }


        loadingLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The socket is closed first, so stopReason "sp_sdk_captured" blocks reconnects before the
     * frame is encoded into base64Frame and shown.
     */
    public void finishCapture(Bitmap bitmap) {
        closeSocket("sp_sdk_captured");
        encodeBitmap(bitmap);
        showResultImage(bitmap);
    }

    /**
     * Flips the bitmap horizontally into a new one.
     */
    public Bitmap mirrorBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1);

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Turns one camera frame into the cached bitmaps. For faces, the crop comes from the unrotated
     * frame, and then both the full and the cropped frames are rotated. Supported document kinds
     * are rotated first and then cropped, and other kinds keep the rotated full frame. The back
     * camera rotates by 90 degrees, the front camera by 270.
     */
    private void processImage(Image image) throws IOException {
        byte[] rawFrame = imageToJpeg(image, 100);
        new BitmapFactory();

        Bitmap base = BitmapFactory.decodeByteArray(rawFrame, 0, rawFrame.length);

        if (verificationType == 0) {
            currentBitmap = cropFace(base);
            if (!reversed) {
                frontBitmap = rotateBitmap(base, 90);
                currentBitmap = rotateBitmap(currentBitmap, 90);
            } else {
                frontBitmap = rotateBitmap(base, 270);
                currentBitmap = rotateBitmap(currentBitmap, 270);
            }
        } else if (supportedType.equalsIgnoreCase("Passport") || supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card")) {
            if (!reversed) {
                rawDocBitmap = rotateBitmap(base, 90);

            } else {
                rawDocBitmap = rotateBitmap(base, 270);

            }

            currentBitmap = cropDocument(rawDocBitmap);
        } else {
            if (!reversed) {
                currentBitmap = rotateBitmap(base, 90);
            } else {
                currentBitmap = rotateBitmap(base, 270);
            }
            rawDocBitmap = currentBitmap;
        }

        // In auto mode each processed frame starts its own task, and AsyncTask.execute runs them
        // one after another on a single background thread.
        if (autoCaptureEnabled) {
            new UploadTask().execute();
        }
    }

    /**
     * Uploads one frame in the background. It encodes the cropped frame, builds the request token,
     * and sends it when no frame is waiting for a reply. Then it checks whether a reply has
     * arrived, which is usually one for an earlier frame. A successful reply yields the decoded
     * reply image, which onPostExecute passes to logCaptureEvent; anything else yields null.
     */
    @SuppressLint("StaticFieldLeak")
    class UploadTask extends AsyncTask<String, String, Bitmap> {

        // The frame is taken when the task is made, as submit's clearBitmaps may run before it.
        private final Bitmap frame = currentBitmap;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Uploads use JPEG quality 50 for every type.
            frame.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            byte[] imageBytes = baos.toByteArray();
            String encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

            String referenceId = null, generatedToken = null;

            try {
                // If reading the reference throws, generatedToken stays null when it is passed to
                // AppUtils.encodeToken.
                referenceId = SharedPageState.state.getReference();

                // The token source is the encoded frame, then the reference, then a constant
                // suffix; AppUtils.encodeToken turns it into the token field.
                StringBuilder sb = new StringBuilder();
                sb.append(encodedImage);
                sb.append(referenceId);
                sb.append("TOKEN_SALT_PLACEHOLDER");

                generatedToken = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            String hashedToken = AppUtils.encodeToken(generatedToken);

            // Once showResultImage has run, nothing is sent or checked.
            if (resultVisible) {
                if (verificationType == 0) {
                    JSONObject faceScanObj = new JSONObject();

                    try {
                        faceScanObj.put("reference", referenceId);
                        faceScanObj.put("token", hashedToken);
                        faceScanObj.put("source", "SDK");
                        faceScanObj.put("frame", encodedImage);

                        // May reopen a dropped socket before the send.
                        maybeConnect();

                        if (captureStatus.equalsIgnoreCase("idle")) {
                            lastFrontBitmap = frontBitmap;
                            // org.json escapes '/' as '\/', and Base64 uses '/', so every
                            // backslash is stripped from the text before it is sent.
                            socket.send(faceScanObj.toString().replaceAll("\\\\", ""));
                            // Blocks further sends until the reply to this frame is handled.
                            captureStatus = "isSent";
                        }

                        try {
                            if (socketStatus.equalsIgnoreCase("received")) {
                                // Kept for the manual submit label.
                                errorKey = lastResponse.getString("error_key");

                                // On success, the frame returned by the server is decoded and
                                // handed to onPostExecute.
                                if (lastResponse.getString("result").equalsIgnoreCase("true")) {
                                    byte[] decodedBytes = Base64.decode(lastResponse.getString("frame"), Base64.NO_WRAP);

                                    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                } else {
                                    // On failure, the hint is shown on the main thread after 3 s,
                                    // if no result came in and the countdown is still running. The
                                    // runnable reads lastResponse when it fires, so a newer reply
                                    // may be the one shown. Example: error_key "face_too_far"
                                    // shows the too-far text, unless that key was the last one
                                    // shown.
                                    requireActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!resultShown && timerActive) {
                                                        try {
                                                            if (getActivity() != null && lastResponse != null && !lastResponse.getString("message").contains("accepted")) {
                                                                showErrorFor(lastResponse.getString("error_key"), lastErrorKey);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    });

                                    // Back to idle so the next task sends a new frame.
                                    socketStatus = "idle";
                                    captureStatus = "idle";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject cardScanObj = new JSONObject();
                    supportedType.replace("_", "");

                    try {
                        cardScanObj.put("reference", referenceId);
                        cardScanObj.put("token", hashedToken);
                        cardScanObj.put("frame", encodedImage);
                        cardScanObj.put("source", "SDK");
                        // "proof" for the front side and "additional_proof" for the back.
                        cardScanObj.put("proof_name", proofName);
                        cardScanObj.put("supported_types", supportedType);
                        WebPageState settings = SharedPageState.state;
                        cardScanObj.put("country", settings.getCountryCode());

                        maybeConnect();

                        if (captureStatus.equalsIgnoreCase("idle")) {
                            // With frame upload off, nothing is sent and captureStatus stays idle.
                            if (settings.isFrameUploadEnabled()) {
                                WebPageState.setLastFrame(encodedImage);

                                // The uncropped frame is remembered alongside the cropped one that
                                // is sent, and both auto and manual capture finish with it.
                                lastBackBitmap = rawDocBitmap;
                                socket.send(cardScanObj.toString().replaceAll("\\\\", ""));
                                captureStatus = "isSent";
                            }
                        }

                        try {
                            if (socketStatus.equalsIgnoreCase("received")) {
                                errorKey = lastResponse.getString("error_key");

                                // A true result for the other side, e.g. "front" while the back is
                                // wanted, goes to the hint branch.
                                if (lastResponse.getString("result").equalsIgnoreCase("true")
                                        && lastResponse.getString("side").equalsIgnoreCase(sideName)) {
                                    // These response fields are kept for later use. showResult
                                    // passes country on when document options are enabled, and the
                                    // document type is stored in WebPageState right away.
                                    backExists = lastResponse.getString("back_exists");

                                    country = lastResponse.getString("country");
                                    documentType = lastResponse.getString("document_type");
                                    settings.setDocumentType(documentType);

                                    byte[] decodedBytes = Base64.decode(lastResponse.getString("frame"), Base64.NO_WRAP);

                                    return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                                } else {
                                    requireActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (!resultShown && timerActive) {
                                                        try {
                                                            // If the error message contains "accepted", the key
                                                            // shown is the expected side, which showInstruction
                                                            // maps to the side-detected text, e.g. for "back".
                                                            if (lastResponse.getString("error_msg").contains("accepted")) {
                                                                showErrorFor(sideName, lastErrorKey);
                                                            } else {
                                                                if (getActivity() != null && lastResponse != null) {
                                                                    showErrorFor(lastResponse.getString("error_key"), lastErrorKey);
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }, 3000);
                                        }
                                    });

                                    socketStatus = "idle";
                                    captureStatus = "idle";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // No usable reply yet, or the result is already shown.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            logCaptureEvent(bitmap);
        }
    }

    /**
     * Sends a normal closure (code 1000) with the reason and records it as stopReason; without a
     * socket, nothing is recorded.
     */
    public void closeSocket(String reason) {
        if (socket != null) {
            socket.close(1000, reason);
            stopReason = reason;
        }
    }

    /**
     * Builds the instruction sheet from the activity, so requireActivity throws if the fragment is
     * detached. Cancelling the sheet runs the close button's action, and dismissSheet also
     * cancels, so both ways of closing go through the same path.
     */
    void setupBottomSheet() {
        bottomSheet = new BottomSheetDialog(requireActivity(), R.style.bottomSheetTheme);
        View view = sheetView = LayoutInflater.from(requireActivity()).inflate(R.layout.instruction_sheet, null);

        bottomSheet.setContentView(view);
        bottomSheet.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeButton.performClick();
            }
        });
        // Touches outside the sheet do not close it.
        bottomSheet.setCanceledOnTouchOutside(false);
        sheetMainLayout = bottomSheet.findViewById(R.id.sheetMainLayout);
        sheetStepLayout = bottomSheet.findViewById(R.id.sheetStepLayout);
        sheetTextLayout = bottomSheet.findViewById(R.id.sheetTextLayout);
        sheetTipLayout = bottomSheet.findViewById(R.id.sheetTipLayout);
        sheetHintText = bottomSheet.findViewById(R.id.sheetHintText);
        closeButton = bottomSheet.findViewById(R.id.closeButton);
        sheetIconFace = bottomSheet.findViewById(R.id.sheetIconFace);
        sheetIconMiddle = bottomSheet.findViewById(R.id.sheetIconMiddle);
        sheetIconBottom = bottomSheet.findViewById(R.id.sheetIconBottom);
        sheetTitle = bottomSheet.findViewById(R.id.sheetTitle);
        sheetBodyFirst = bottomSheet.findViewById(R.id.sheetBodyFirst);
        sheetBodySecond = bottomSheet.findViewById(R.id.sheetBodySecond);
    }

    /**
     * Shows a hint only when the key differs from the previous one: any visible hint fades, and
     * after one second the new text fades in unless a result is shown. The key is recorded either
     * way, so "blurred_document" twice in a row is shown once.
     */
    private void showErrorFor(String key, String previousKey) {
        if (!key.equals(previousKey) && getActivity() != null) {
            if (messageLayout.getVisibility() == View.VISIBLE) {
                fadeOutMessage();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null && !resultShown) {
                        messageLayout.setVisibility(View.VISIBLE);
                        showInstruction(key);
                    }
                }
            }, 1000);
        }

        lastErrorKey = key;
    }

    /**
     * Sets the hint text for a known key. An unknown key keeps the old text, though the fade-in
     * still plays. Face keys apply only to type 0; side and document keys apply to the rest.
     */
    private void showInstruction(String errorKey) {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.message_fade_in);
        messageLayout.startAnimation(fadeIn);

        if (verificationType == 0) {
            switch (errorKey) {
                case "face_not_in_oval":
                    instructionText.setText(getString(R.string.faceNotInOval));
                    break;
                case "face_forward":
                    instructionText.setText(getString(R.string.faceForward));
                    break;
                case "blurred_face":
                    instructionText.setText(getString(R.string.blurredFace));
                    break;
                case "face_too_far":
                    instructionText.setText(getString(R.string.faceTooFar));
                    break;
            }
        } else {
            switch (errorKey) {
                case "front":
                    instructionText.setText(getString(R.string.frontSideDetected));
                    break;
                case "back":
                    instructionText.setText(getString(R.string.backSideDetected));
                    break;
                case "blurred_document":
                    instructionText.setText(getString(R.string.blurredDocument));
                    break;
                case "missing_corners":
                    instructionText.setText(getString(R.string.missingCorners));
                    break;
                case "document_too_far":
                    instructionText.setText(getString(R.string.documentTooFar));
                    break;
            }
        }
    }

    void setFaceGuideVisibility(int visibility) {
        faceGuideLeft.setVisibility(visibility);
        faceGuideRight.setVisibility(visibility);
        faceGuideTop.setVisibility(visibility);
        faceGuideBottom.setVisibility(visibility);
    }

    void setDocGuideVisibility(int visibility) {
        docGuideLeft.setVisibility(visibility);
        docGuideRight.setVisibility(visibility);
        docGuideBottom.setVisibility(visibility);
        docGuideTop.setVisibility(visibility);
    }

    /**
     * Starts a fresh socket session: the statuses and last reply are reset and timerActive is set
     * so hints can appear again. A new OkHttp client without a cache is built on each call; type 0
     * picks the face endpoint, and every other type picks the document endpoint. Exceptions are
     * printed and leave socket null.
     */
    private void connectSocket() {
        try {
            timerActive = true;
            captureStatus = "idle";
            socketStatus = "idle";
            lastResponse = null;
            // The earlier socket is cancelled, so only one is ever open. Until the new one opens
            // or fails it counts as connected, so maybeConnect does not replace it on each frame.
            if (socket != null) socket.cancel();
            socket = null;
            connected = true;

            OkHttpClient client = new OkHttpClient().newBuilder().cache(null).build();
            Request req = new Request.Builder().addHeader("Cache-Control", "no-cache").cacheControl(new CacheControl.Builder().noCache().build())
                    .url(verificationType == 0 ? "wss://ac.verification.example/face" : "wss://ac.verification.example/document").build();

            socket = client.newWebSocket(req, new SocketListener());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The four supported kinds get auto capture over a socket. Other kinds switch to manual
     * capture and close with "sp_sdk_manual", so maybeConnect does not reopen the socket, and the
     * auto-close delay goes back to 5000 ms.
     */
    private void showManualPrompt() {
        if (supportedType.equalsIgnoreCase("id_card") || supportedType.equalsIgnoreCase("passport") || supportedType.equalsIgnoreCase("driving_license") || supportedType.equalsIgnoreCase("credit_or_debit_card")) {
            connectSocket();
        } else {
            stopAutoCapture();
            closeSocket("sp_sdk_manual");

            messageText.setText(getString(R.string.manualCaptureHint));
            retryDelayMs = 5000;
        }

    }

    /**
     * Sets up the sheet and message for the type and starts or stops auto capture: 0 connects the
     * face socket, 1, 2 and 4 go through showManualPrompt, 3 stops auto capture, and other values
     * change nothing here. Text mode and the side are applied afterwards.
     */
    private void updateInstructions() {
        if (verificationType == 0) {

            connectSocket();
            messageText.setText(getString(R.string.faceMessage));

            sheetStepLayout.setVisibility(View.VISIBLE);
            sheetMainLayout.setVisibility(View.GONE);
            sheetHintText.setText(Html.fromHtml(getString(R.string.faceHint)));
            torchIcon.setVisibility(View.GONE);
        } else if (verificationType == 1) {
            showManualPrompt();
            sheetHintText.setText(Html.fromHtml(getString(R.string.documentHint)));
        } else if (verificationType == 3) {

            sheetStepLayout.setVisibility(View.VISIBLE);

            sheetMainLayout.setVisibility(View.GONE);
            // The first illustration is widened to 850 px for this type.
            sheetIconFace.getLayoutParams().width = 850;
            sheetIconFace.setBackgroundResource(R.drawable.guide_two_first);
            sheetIconMiddle.setBackgroundResource(R.drawable.guide_two_second);
            sheetIconBottom.setBackgroundResource(R.drawable.guide_two_third);
            sheetTitle.setText(R.string.guideTwoTitle);
            sheetBodyFirst.setText(R.string.guideBodyFirst);
            sheetBodySecond.setText(R.string.guideBodySecond);
            stopAutoCapture();

            torchIcon.setVisibility(View.GONE);
            sheetHintText.setText(Html.fromHtml(getString(R.string.guideTwoHint)));

            // The consent text is quoted on a new line under the message.
            messageText.setText(getString(R.string.guideTwoMessage) + "\n\"" + SharedPageState.state.getConsentText() + "\"");
        } else if (verificationType == 4) {
            showManualPrompt();
            sheetHintText.setText(Html.fromHtml(getString(R.string.documentHintAlt)));

        } else if (verificationType == 2) {

            sheetStepLayout.setVisibility(View.VISIBLE);
            sheetMainLayout.setVisibility(View.GONE);

            sheetIconFace.setBackgroundResource(R.drawable.guide_one_first);
            sheetIconMiddle.setBackgroundResource(R.drawable.guide_one_second);
            sheetIconBottom.setBackgroundResource(R.drawable.guide_one_third);
            sheetTitle.setText(R.string.guideOneTitle);
            sheetBodyFirst.setText(R.string.guideBodyFirst);
            sheetBodySecond.setText(R.string.guideBodySecond);
            sheetHintText.setText(Html.fromHtml(getString(R.string.guideOneHint)));
            showManualPrompt();
        }

        applyTextMode();

        // A back side shows no sheet, and the 0 ms delay makes the runnable posted by bindCamera
        // close straight away. A front side opens the sheet unless a retake turned that off.
        if (backSideRequested) {
            messageText.setText(getString(R.string.backSideMessage));

            sideName = "back";
            proofName = "additional_proof";
            retryDelayMs = 0;
        } else {
            if (sheetAutoShow) {
                showBottomSheet();
            }

            sideName = "front";
            proofName = "proof";
        }
    }

    /**
     * The page's reason becomes stopReason, so any of the four local reasons keeps the socket from
     * reopening.
     */
    @Override
    public void onPageClosed(String reason) {
        closeSocket(reason);

        cancelCountdown();
    }


    /**
     * Expands the sheet through the behaviour of its parent container and skips the collapsed
     * state. The minimum height is 200 px less than the screen height, e.g. 2200 px on a 2400 px
     * screen.
     */
    void showBottomSheet() {
        View sheet = (View) sheetView.getParent();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setSkipCollapsed(true);

        CoordinatorLayout layout = bottomSheet.findViewById(R.id.sheetContainer);
        layout.setMinimumHeight(Resources.getSystem().getDisplayMetrics().heightPixels - 200);
        bottomSheet.show();

    }

    /**
     * Runs on the main thread with each upload result, and a null result does nothing. A success
     * stops the countdown, closes the sheet and marks the capture as automatic, then after 500 ms
     * finishes with the locally stored frame rather than the server's image. Faces show the
     * detected styling every time, documents only on their first success.
     */
    private void logCaptureEvent(Bitmap image) {
        if (getActivity() != null && image != null) {
            cancelCountdown();

            dismissSheet();

            captureMode = "AutoCapture";

            if (verificationType == 0) {
                getActivity().runOnUiThread(this::showFaceSuccess);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finishCapture(lastFrontBitmap);

                        focusView.setBackgroundResource(R.drawable.focus_default);
                        captureButton.setBackgroundResource(R.drawable.capture_default);
                    }
                }, 500);
            } else {
                if (firstCapture) {
                    getActivity().runOnUiThread(this::showDocumentSuccess);

                    firstCapture = false;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        frameButton.setBackgroundResource(0);
                        frameButton.setVisibility(View.GONE);
                        finishCapture(lastBackBitmap);

                        captureButton.setBackgroundResource(R.drawable.capture_default);
                    }
                }, 500);
            }
        }
    }

    /**
     * Uses cancel rather than dismiss, so the sheet's cancel listener runs too.
     */
    private void dismissSheet() {
        bottomSheet.cancel();
    }

    /**
     * Resets the ring to the active colour, since the last ticks may have left the warning colour
     * on it.
     */
    private void showCountdown() {
        progressBar.setProgressBarColor(getResources().getColor(R.color.progressActive));
        progressBar.setVisibility(View.VISIBLE);
        countdownText.setVisibility(View.VISIBLE);
    }

    /**
     * Detected styling for the oval and the capture button; clearing the tint lets the drawable's
     * own colours show.
     */
    private void showFaceSuccess() {
        hideMessage();

        focusView.setBackgroundResource(R.drawable.focus_detected);
        captureButton.setBackgroundResource(R.drawable.capture_detected);
        captureButton.setBackgroundTintList(null);

    }

    private void showDocumentSuccess() {
        hideMessage();

        frameButton.setBackgroundResource(R.drawable.frame_detected);
        captureButton.setBackgroundResource(R.drawable.capture_detected);
        captureButton.setBackgroundTintList(null);
    }

    /**
     * In "text" mode the illustration and hint are hidden, and a plain tip (face) or text block
     * (other types) is shown instead.
     */
    private void applyTextMode() {
        WebPageState settings = SharedPageState.state;

        if (settings.getInstructionMode().equalsIgnoreCase("text")) {
            bottomSheet.findViewById(R.id.sheetIllustration).setVisibility(View.GONE);
            sheetHintText.setVisibility(View.GONE);
            bottomSheet.findViewById(R.id.sheetContainer).setBackgroundTintList(getContext().getResources().getColorStateList(R.color.sheetBackground));
            closeButton.setImageTintList(getContext().getResources().getColorStateList(R.color.primary));

            if (verificationType == 0) {
                sheetTipLayout.setVisibility(View.VISIBLE);
            } else {
                sheetTextLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the header again, tracks the capture mode, and sets face titles or hides the type 3
     * message. When document options are on, it passes on the country from the last successful
     * document reply, or an empty string if none came.
     */
    @SuppressLint("SetTextI18n")
    private void showResult(int type) {
        WebPageState settings = SharedPageState.state;
        settings.getHeaderView().setVisibility(View.VISIBLE);

        AppUtils.trackEvent("SPMOB34", captureMode);

        switch (type) {
            case 0:
                titleText.setText(getString(R.string.faceResultTitle));
                subtitleText.setText(getString(R.string.faceResultSubtitle));
                break;
            case 3:
                messageText.setVisibility(View.GONE);
                break;
        }


        if (settings.isDocumentOptionsEnabled()) {
            settings.setDetectedCountry(country);
        }
    }

    /**
     * Does nothing before startCountdown has created a timer.
     */
    public void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Creates a new 60-second timer on the main thread, ticking each second, and starts it only
     * when auto capture is on; the timeout text's handler can restart the same timer later.
     */
    void startCountdown() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                countDownTimer = new CountDownTimer(TimeUnit.SECONDS.toMillis(60), 1000) {
                    @Override
                    public void onFinish() {
                        // At zero, the timeout prompt replaces the ring, the socket closes with
                        // "sp_sdk_timeout" so it is not reopened, and timerActive is cleared so
                        // pending hints are dropped.
                        if (getActivity() != null) {
                            hideMessage();

                            countdownText.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            timeoutText.setVisibility(View.VISIBLE);

                            closeSocket("sp_sdk_timeout");
                            timerActive = false;
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (getActivity() != null) {
                            // Whole seconds left, truncated: 59,980 ms gives 59.
                            int seconds = (int) (millisUntilFinished / 1000);

                            progressBar.setProgressWithAnimation(seconds, 60L);

                            // Warning colour for the last 15 seconds.
                            if (seconds <= 15) {
                                progressBar.setProgressBarColor(getResources().getColor(R.color.progressWarning));
                            } else {
                                progressBar.setProgressBarColor(getResources().getColor(R.color.progressActive));
                            }

                            String secCount;
                            // Always two digits, e.g. 7 is shown as "07".
                            if (seconds <= 9) {
                                secCount = "0" + seconds;

                                countdownText.setText(secCount);
                            } else {
                                secCount = Integer.toString(seconds);

                                countdownText.setText(secCount);
                            }
                        }
                    }
                };

                if (autoCaptureEnabled) {
                    countDownTimer.start();

                    lastErrorKey = "";
                }
            }
        });
    }

    /**
     * Callbacks run on OkHttp's threads and reach the upload tasks only through the shared fields.
     */
    private class SocketListener extends WebSocketListener {

        /**
         * errorReported limits tracking to one close event per session. connected is cleared,
         * which lets maybeConnect reconnect, only when the reason is not a local stop and no
         * result is shown.
         */
        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            super.onClosing(ws, code, reason);

            if (!errorReported) {
                errorReported = true;

                AppUtils.trackEvent(backSideRequested ? "SPMOB33" : (verificationType == 0 ? "SPMOB29" : "SPMOB31"), null);

                if (!(reason.equals("sp_sdk_timeout") || reason.equals("sp_sdk_captured") || reason.equals("sp_sdk_backpress") || reason.equals("sp_sdk_manual") || resultShown)) {
                    connected = false;
                }
            }
        }


        /**
         * Handled the same way as onClosing; errorReported makes sure only one of the two is
         * tracked.
         */
        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            super.onClosed(ws, code, reason);

            if (!errorReported) {
                errorReported = true;
                AppUtils.trackEvent(backSideRequested ? "SPMOB33" : (verificationType == 0 ? "SPMOB29" : "SPMOB31"), null);

                if (!(reason.equals("sp_sdk_timeout") || reason.equals("sp_sdk_captured") || reason.equals("sp_sdk_backpress") || reason.equals("sp_sdk_manual") || resultShown)) {
                    connected = false;
                }
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response res) {
            super.onFailure(ws, t, res);

            // On failure connected is cleared, without checking the reason, so maybeConnect may
            // try again on the next frame. A socket that connectSocket has cancelled and replaced
            // leaves it to the new one.
            if (ws == socket || socket == null) connected = false;
        }

        /**
         * A reply without error_key throws JSONException, so socketStatus is not set and the reply
         * is not acted on. socketStatus is set last, after lastResponse and errorKey.
         */
        @Override
        public void onMessage(WebSocket ws, String text) {
            super.onMessage(ws, text);
            try {
                lastResponse = new JSONObject(text);
                errorKey = lastResponse.getString("error_key");

                socketStatus = "received";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Tracks the open event for the back side, the face flow or the document flow.
         */
        @Override
        public void onOpen(WebSocket ws, Response response) {
            super.onOpen(ws, response);

            // connectSocket has already set connected for this socket; it stays so once open.
            connected = true;

            AppUtils.trackEvent(backSideRequested ? "SPMOB32" : (verificationType == 0 ? "SPMOB28" : "SPMOB30"), null);
        }
    }

    /**
     * Packs the type, document kind and side flag under the keys that onCreateView reads;
     * setContext must still be called before the view is created.
     */
    public static VerificationCaptureFragment newInstance(int type, String supportedType, boolean backSide) {
        VerificationCaptureFragment fragment = new VerificationCaptureFragment();
        Bundle args = new Bundle();
        args.putInt("verification_type", type);
        args.putString("user_supported_type", supportedType);
        args.putBoolean("BackSide", backSide);
        fragment.setArguments(args);
        return fragment;
    }
}

/*
 * Runs a verification flow inside one activity. It loads the request from the shared object cache
 * and walks its document, second document, address, consent and face sections, adding capture,
 * upload and picker fragments to one container and writing each proof into the request JSON. It
 * then submits the request and either shows the answer or hands it to the host's action listener.
 * startVerificationStep is the hub: capture callbacks, the backside socket reply and
 * handleNfcFailure call it again, and per-section pending and additional flags pick what runs
 * next. SharedPageState.state holds the fragment tag history, country, reference and web client
 * shared with the fragments.
 */
package com.solvania.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.razir.progressbutton.ProgressParams;

import app.capture.ConsentFragment;
import app.capture.CountrySelectionFragment;
import app.capture.ProofSelectorFragment;
import app.capture.ResultFragment;
import app.capture.SupportedTypesFragment;
import app.capture.UploadFragment;
import app.capture.VerificationCaptureFragment;
import verify.sdk.core.fragments.VideoCaptureFragment;
import app.ui.fragments.FragmentUtils;
import app.ui.fragments.ObjectCache;
import verify.sdk.core.listeners.ActionListener;
import verify.sdk.core.listeners.ConsentCallback;
import verify.sdk.core.listeners.CountryListener;
import verify.sdk.core.listeners.PageHandler;
import verify.sdk.core.listeners.ResultListener;
import verify.sdk.core.listeners.VerificationListener;
import verify.sdk.core.models.SdkConfig;
import verify.sdk.core.network.VerificationRequest;
import app.webview.SharedPageState;
import app.webview.WebPageState;
import verify.sdk.core.utils.AppUtils;
import verify.sdk.core.utils.ConnectionRecovery;
import sdk.R;

import kotlin.jvm.functions.Function1;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener interfaces that the fragments and the network request class call back
 * into. Each callback updates fields here and usually re-enters startVerificationStep or ends the
 * activity. describeContents and writeToParcel are overrides from one of these interfaces and
 * write nothing. The lint suppression keeps the missing CREATOR field from being flagged.
 */
@SuppressLint("ParcelCreator")
public class ShuftiVerifyActivity
        extends AppCompatActivity
        implements ActionListener,
        ResultFragment.ResultListener,
        CountryListener,
        ResultListener,
        ConsentCallback,
        VerificationListener,
        PageHandler {

    /**
     * Host request, config and options, read from ObjectCache under key_data in initViews. The
     * field is static, so it outlives this activity and is read from lambdas, dialogs and
     * listeners. onCreate skips all request validation when it is null, and most hand-offs to the
     * host listener check it for null first.
     */
    protected static SdkConfig sdkConfig;

    /**
     * Emitter listener for the is-backside-required reply, registered by startBacksideCheck.
     * callbackState acts as a one-shot latch: only the first reply after startBacksideCheck sets
     * it to idle is handled, so a repeated event cannot move the flow forward twice. A true flag
     * sets backsideState to 1, so startVerificationStep opens the back-side screen. A false flag
     * sets it to 0, advances the step bar and continues. UI work is posted with runOnUiThread
     * because the emitter calls this off the main thread.
     */
    protected io.socket.emitter.Emitter.Listener backsideCallback = new io.socket.emitter.Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The first argument is cast to JSONObject before any check, so the reply must carry a
            // JSON object as its first value.
            JSONObject obj = (JSONObject) args[0];
            if (callbackState.equalsIgnoreCase("idle")) {
                callbackState = "received";
                // A reply without this key still leaves callbackState as received. No later reply
                // is then accepted until startBacksideCheck resets the latch.
                if (obj.has("isBacksideProofRequired")) {
                    try {
                        if (obj.getBoolean("isBacksideProofRequired")) {
                            backsideState = "1";
                            runOnUiThread(() -> startVerificationStep());
                        } else {
                            backsideState = "0";
                            // Both runnables are queued on the main thread in this order, so the
                            // bar moves on before the next section is chosen.
                            runOnUiThread(ShuftiVerifyActivity.this::advanceProgress);
                            runOnUiThread(() -> startVerificationStep());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Deletes depth first: every child, recursing into subdirectories, is removed before the
     * directory itself, because File.delete fails on a directory that still has entries. It stops
     * and returns false at the first child that cannot be removed, leaving the remaining entries
     * in place. A plain file is simply deleted, and the result of that delete is returned.
     */
    public static boolean deleteDirectory(File directory) {
        if (directory != null && directory.isDirectory()) {
            String[] fileNames = directory.list();
            for (String fileName : fileNames) {
                boolean success = deleteDirectory(new File(directory, fileName));
                if (!success) return false;
            }
        }
        return directory.delete();
    }

    /**
     * Fills the shared dialog layout and shows it. The two buttons are kept in static fields, so
     * callers attach listeners right after this returns and before any other dialog is built. The
     * visibility arguments take View.VISIBLE or View.GONE.
     */
    public static void showDialog(Dialog dialog, String title, String message, String positiveText, String negativeText, int positiveVisibility, int negativeVisibility) {
        // The content view is set before show and before the lookups below, because findViewById
        // on a dialog searches this inflated layout.
        dialog.setContentView(R.layout.dialog_layout);
        dialog.setCancelable(false);
        // A transparent window background, so only the layout's own background is drawn.
        dialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        // The window is sized after show(): full width and height wrapping the content.
        dialog.getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ShuftiVerifyActivity.dialogPositiveButton = dialog.findViewById(R.id.dialog_positive_button);
        ShuftiVerifyActivity.dialogNegativeButton = dialog.findViewById(R.id.dialog_negative_button);
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        TextView messageView = dialog.findViewById(R.id.dialog_message);
        // Button texts are set even for hidden buttons. Callers that hide a button, such as the
        // consent-limit and permission dialogs, pass an empty string for it.
        titleView.setText(title);
        messageView.setText(message);
        dialogPositiveButton.setText(positiveText);
        dialogNegativeButton.setText(negativeText);
        dialogPositiveButton.setVisibility(positiveVisibility);
        dialogNegativeButton.setVisibility(negativeVisibility);
    }

    /**
     * Buttons of the capture screen, handed over in onImageCaptured. connectSocket turns
     * primaryButton into a spinner, and handleNfcResult re-enables both and restores the text.
     * Being static, they keep pointing at the views of the last capture fragment that reported.
     */
    static Button primaryButton;
    static Button secondaryButton;
    /**
     * Set by showDialog for whichever dialog was built last. Each dialog method attaches its click
     * listeners right after showDialog, before another dialog can replace these references.
     */
    static Button dialogPositiveButton;
    public static Button dialogNegativeButton;
    /**
     * True while submitRequest is sending, cleared when submit returns and again in every result
     * callback. onCreate and the final branch of startVerificationStep submit only while it is
     * false, so a recreated activity does not start a second submission. Being static, it survives
     * activity recreation.
     */
    public static boolean isRequestInFlight = false;
    /**
     * Set in onCreate and cleared in onDestroy. getInstance returns it, and showVerifyingState
     * reads its strings through it.
     */
    private static ShuftiVerifyActivity instance = null;
    /**
     * Consent proof kind found in the consent section's supported_types. It is only meaningful
     * while consentCount is being tallied in startVerificationStep, and is reset to an empty
     * string right after.
     */
    private String proofTypeLabel;
    private RelativeLayout loadingLayout;
    private WebView loadingWebView;
    private NfcAdapter nfcAdapter;
    /**
     * Device font scale saved by captureDisplayConfig, so that applyDisplayConfig can restore it
     * before results go back to the host.
     */
    private float fontScale;
    /**
     * Request under construction. initViews loads it, onCreate validates and amends it, the attach
     * methods and handleNfcFailure add proofs and e_kyc data, and submitRequest sends it.
     * onDestroy removes every key from it.
     */
    private JSONObject requestJson;
    private TextView titleText;
    private AlertDialog dialog;
    private ImageView stepIcon1;
    private ImageView stepIcon2;
    private ImageView stepIcon3;
    private ImageView stepIcon4;
    private ImageView stepIcon5;
    private ImageView stepIcon6;
    private ImageView stepIcon7;
    /**
     * The seven step icons in order, indexed by stepIndex. initProgressViews shows one icon per
     * pending item in the page state.
     */
    List<ImageView> stepImages;
    /**
     * Tints for the active and finished icons, chosen by loadColorStates from the page state's
     * icon tint mode. Icon tint mode 1 selects the dark variants.
     */
    ColorStateList activeTint;
    ColorStateList doneTint;
    ColorStateList inactiveTint;
    /**
     * Instance of the NFC activity class, loaded by name. Only its runtime class is used, as the
     * Intent target in handleNfcResult.
     */
    private Object nfcActivity;
    private TextView percentText;
    private TextView statusTitleText;
    private TextView statusSubtitleText;
    private LinearLayout progressLayout;
    /**
     * Data of the latest capture, stored by onImageCaptured. sendNfcRequest falls back to it when
     * the page state holds no last frame.
     */
    String frameToken;
    WebView verificationWebView;
    /**
     * Map handed to the host's action listener. Each result path clears and refills it before
     * showResult, onAction, finishWithError or a dialog passes it on.
     */
    private HashMap<String, String> resultMap;
    private VideoCaptureFragment cameraFragment;
    /**
     * Upload method: capture, upload or record. It is chosen through the selector or defaulted in
     * startCapture. It decides which screen opens, whether the Captured marker is written, and
     * whether NFC may start, because record skips NFC.
     */
    private String uploadMethod;
    /**
     * Back-side answer from the server: "1" means the back of the document is needed. It is
     * checked with backside_proof_required in startVerificationStep. It is never reset between
     * sections, so a "1" from one section stays until a later reply changes it.
     */
    String backsideState = "0";
    /**
     * Latch between startBacksideCheck (which sets idle) and backsideCallback (which sets
     * received), so only one back-side reply is acted on.
     */
    String callbackState = "idle";
    /**
     * Latch for the NFC socket. connectSocket sets it to idle. The first socket message or the
     * ten-second timeout sets it to received, and whichever comes first decides the outcome.
     */
    String websocketState = "idle";
    /**
     * Created with the looper of the thread that builds the activity, which is the main thread. It
     * runs the ten-second NFC timeout, and the successful branch of handleNfcResult removes its
     * callbacks.
     */
    Handler timeoutHandler = new Handler();
    /**
     * Density dpi and scaled density saved by captureDisplayConfig before they are overridden, and
     * put back by applyDisplayConfig.
     */
    private int densityDpi = 0;
    private Float scaledDensity = 0.0F;
    /**
     * Parsed first message from the NFC socket, set by SocketListener.onMessage and read by
     * handleNfcResult on the main thread.
     */
    JSONObject responseJson = null;
    WebSocket webSocket = null;
    /**
     * Current section index: 0 face, 1 document, 2 address, 3 consent, 4 document two, as in
     * logEvent and attachProofForStep. startVerificationStep sets it when a section starts. The
     * capture callbacks use it to pick the request section that receives the proof, and
     * handleNfcFailure uses it to pick where the e_kyc data goes.
     */
    private int currentStep = 0;
    /**
     * Set once the proof selector, or in upload-only mode the upload screen, has been shown for a
     * section. The next onCountrySelected call for that section then opens the chosen method
     * instead of the selector again. Backing out of the selector clears all five.
     */
    private boolean documentStepStarted = false;
    private boolean addressStepStarted = false;
    private boolean consentStepStarted = false;
    private boolean documentTwoStepStarted = false;
    private boolean faceStepStarted = false;
    /**
     * Lets startVerificationStep decide only once, on its first call, which document-like sections
     * should try NFC.
     */
    private boolean isFirstLoad = true;
    /**
     * Set when the network callback reports a loss, so the following onAvailable knows to start a
     * ConnectionRecovery.
     */
    private boolean networkLost = false;
    /**
     * From the async option. When true, submitRequest reports request.pending and finishes without
     * showing the upload screen, and the result callbacks skip the result screens.
     */
    private boolean isAsync = false;
    private final String logTag = ShuftiVerifyActivity.class.getSimpleName();
    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult ignores answers
     * carrying any other code.
     */
    private final int permissionRequestCode = 100;
    /**
     * supported_types arrays copied from the request in onCreate. A single-entry array skips the
     * type picker in onCountrySelected. onBackPressed writes the array back into its section when
     * the user leaves the picker, because attaching a proof narrows supported_types to the chosen
     * type.
     */
    private JSONArray documentTypes = null;
    private JSONArray addressTypes = null;
    private JSONArray consentTypes = null;
    private JSONArray documentTwoTypes = null;
    /**
     * True until startVerificationStep has begun that section. Each flag is cleared right after
     * the section's capture starts, so the next call goes on to the back-side, NFC or
     * following-section checks.
     */
    private boolean documentPending = true;
    private boolean documentTwoPending = true;
    private boolean addressPending = true;
    private boolean consentPending = true;
    private boolean facePending = true;
    /**
     * Set when the type picker has been shown for a section, so that onCountrySelected shows it
     * only once. resetStepFlags clears these flags at each section start, and backing out of a
     * type picker clears them too.
     */
    private boolean documentTypesRequested = false;
    private boolean addressTypesRequested = false;
    private boolean consentTypesRequested = false;
    private boolean documentTwoTypesRequested = false;
    /**
     * Set on the first startVerificationStep call and by onRetryRequested. It limits the consent
     * screen to one showing.
     */
    private boolean flowStarted = false;
    /**
     * False while a section's front proof is taken. Once true, that section's attach method writes
     * to additional_proof instead of proof, and startVerificationStep no longer runs the section's
     * back-side check. Starting a later section sets the earlier sections' flags to true.
     */
    private boolean documentAdditional = false;
    private boolean documentTwoAdditional = false;
    private boolean addressAdditional = false;
    /**
     * Set by onImageCaptured and cleared at each section start and in handleCaptureSelection.
     * onBackPressed does not pop a camera or upload screen whose flag is set. It also passes
     * cameraCaptured as the back-side flag when it reopens the camera.
     */
    private boolean cameraCaptured = false;
    private boolean uploadCaptured = false;
    /**
     * Stored by handleCaptureSelection so a permission answer can replay the pending choice. When
     * true, the flow resumes through startVerificationStep instead of opening a capture screen.
     */
    private boolean resumeFlow = false;
    /**
     * From allow_online and allow_offline. Only "0" or "1" change them. Online leads to live
     * capture or recording, and offline leads to the upload screen. With both true, the proof
     * selector lets the user choose.
     */
    private boolean allowOnline = true;
    private boolean allowOffline = true;
    /**
     * Tells onCountrySelected to show the country picker before capture. loadCountry, a
     * single-type section and a return to the country picker set it. Showing the picker or a
     * non-empty country choice clears it.
     */
    private boolean countryMissing = false;
    /**
     * Whether the document, second document or address section should still try NFC.
     * startVerificationStep sets them on the first call and after a pause. The NFC branches and
     * handleNfcFailure clear them.
     */
    private boolean documentNfcPending = false;
    private boolean documentTwoNfcPending = false;
    private boolean addressNfcPending = false;
    /**
     * Reset to true on every startVerificationStep call and cleared by the back-side branches.
     * When it is false, backing out of a camera screen neither shows the step header nor notifies
     * the page listener.
     */
    private boolean restorePanel = true;
    private String countryName = "";
    /**
     * From show_privacy_policy. showResult passes it to the result fragment when it is "0" or "1",
     * and passes "1" for any other value.
     */
    private String privacyPolicyMode = "1";
    /**
     * From show_consent. "1" shows the consent fragment before the first section. The submitted
     * request always carries "0".
     */
    private String consentMode = "0";
    /**
     * Document type chosen for the current section, from the type picker, a single-entry
     * supported_types array or onCountrySelected. It narrows supported_types on attach, and
     * comparison with passport decides between the back-side check and NFC.
     */
    private String supportedType = null;
    /**
     * Reference returned in a verification answer. checkInternet queries its status. resultMap
     * always takes the page state's reference instead.
     */
    private String reference = "";
    private String verificationMode = "";
    private String clientId = null;
    private String secretKey = null;
    private String accessToken = null;
    /**
     * Default uncaught-exception handler in place before installCrashHandler replaced it.
     * onDestroy puts it back.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;
    /**
     * Count of consent kinds found in supported_types while the consent section starts. It is 0
     * outside that block.
     */
    private int consentCount = 0;
    /**
     * Section index stored by onCountrySelected and handleCaptureSelection, replayed after a
     * permission answer.
     */
    private int captureMode = 1;
    /**
     * Set by handleNfcFailure when NFC ends with no session. onCreate reads it to choose
     * initiated_source.
     */
    private boolean nfcFailed = false;
    /**
     * Index of the active icon in stepImages. Only advanceProgress moves it, one place per
     * finished proof or skipped back side.
     */
    private int stepIndex = 0;

    /**
     * Shows the result screen on the main thread. When the page state's sort order is "0" and
     * resultMap holds an accepted or declined event, the screen is skipped and onAction hands the
     * map to the host and finishes at once. Otherwise all fragments are removed, the
     * requested-proofs hint is set, and the result fragment is added with the privacy mode.
     */
    private void showResult(String title, String message) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Collection is requested before the result fragment replaces the capture
                // fragments that are about to be removed.
                ShuftiVerifyActivity.this.forceGarbageCollection();
                WebPageState webPageState = SharedPageState.state;
                webPageState.getContainer()
                        .setVisibility(View.GONE);
                // For example, sort order "0" with event verification.declined finishes without a
                // result screen. Event request.received, or any other sort order, still shows one.
                if (webPageState.getSortOrder()
                        .equals("0") && !resultMap.isEmpty() && ("verification.accepted".equalsIgnoreCase(resultMap.get("event"))
                        || "verification.declined".equalsIgnoreCase(resultMap.get("event")))) {
                    ShuftiVerifyActivity.this.onAction();
                } else {
                    ShuftiVerifyActivity.this.clearFragments();
                    // The requested proofs name which of face and document were requested. With
                    // neither, it is left as it was.
                    if (webPageState.isDocumentOptionsEnabled()) {
                        if (ShuftiVerifyActivity.sdkConfig.getRequest()
                                .has("face") && ShuftiVerifyActivity.sdkConfig.getRequest()
                                .has("document")) {
                            webPageState.setRequestedProofs("both");
                        } else if (ShuftiVerifyActivity.sdkConfig.getRequest()
                                .has("face")) {
                            webPageState.setRequestedProofs("face");
                        } else if (ShuftiVerifyActivity.sdkConfig.getRequest()
                                .has("document")) {
                            webPageState.setRequestedProofs("document");
                        }
                    }
                    // Any privacy mode other than "0" or "1", for example "2", is shown as "1".
                    if (!privacyPolicyMode.equalsIgnoreCase("0") && !privacyPolicyMode.equalsIgnoreCase(
                            "1")) {
                        ShuftiVerifyActivity.this.showResponseFragment(title, message, "1");
                    } else {
                        ShuftiVerifyActivity.this.showResponseFragment(title, message, privacyPolicyMode);
                    }

                }
            }
        });
    }

    /**
     * Adds an ekyc_source token to the request once; handleNfcFailure calls it before attaching an
     * NFC session. The token encodes the reference, the first five characters of the client id and
     * of the secret key, and initiated_source, joined with colons. A null or shorter client id or
     * key, or a missing initiated_source, throws inside the try, and the request then goes out
     * without the token.
     */
    private void saveEkycSource() {
        try {
            if (!this.requestJson.has("ekyc_source")) {
                String clientIdPrefix = clientId.substring(0, 5);
                String secretKeyPrefix = secretKey.substring(0, 5);
                String token = AppUtils.encodeToken(SharedPageState.state.getReference() + ":" + clientIdPrefix + ":" + secretKeyPrefix + ":" + this.requestJson.getString(
                        "initiated_source"));
                this.requestJson.put("ekyc_source", token);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds the video capture fragment to the container, with this activity as its listener. face
     * selects face recording, step is the section index, and backside asks for the back of a
     * document. tag_camera_frag is pushed onto the page history so onBackPressed can find and pop
     * this screen.
     */
    private void startVideoCamera(boolean face, int step, boolean backside) {
        logEvent("SPMOB27", ": Video Mode");
        this.cameraFragment = VideoCaptureFragment.newInstance(face, step, backside, this.supportedType, false);
        this.cameraFragment.setListener(this);
        SharedPageState.state.getHistory()
                .add("tag_camera_frag");
        FragmentUtils.addFragment(this, this.cameraFragment, R.id.fragment_container, "tag_camera_frag");
    }

    /**
     * Deletes the cache directory and everything in it; onDestroy calls it. A failure is printed
     * and ignored, so a partial delete leaves the remaining files.
     */
    public static void clearCacheDir(Context context) {
        try {
            File file = context.getCacheDir();
            if (file != null && file.isDirectory()) {
                ShuftiVerifyActivity.deleteDirectory(file);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Tracks an analytics event whose text is the current section's name followed by extraData.
     * For example, with currentStep 1 and extraData ": Video Mode", the text is DOCUMENT: Video
     * Mode. A currentStep outside 0 to 4 sends nothing.
     */
    private void logEvent(String event, String extraData) {
        StringBuilder stringBuilder;
        switch (currentStep) {
            case 0:
                stringBuilder = new StringBuilder().append("FACE");
                break;
            case 1:
                stringBuilder = new StringBuilder().append("DOCUMENT");
                break;
            case 2:
                stringBuilder = new StringBuilder().append("ADDRESS");
                break;
            case 3:
                stringBuilder = new StringBuilder().append("CONSENT");
                break;
            case 4:
                stringBuilder = new StringBuilder().append("DOCUMENT TWO");
                break;
            default:
                return;
        }
        AppUtils.trackEvent(event, stringBuilder.append(
                extraData).toString());
    }

    /**
     * Maps a capture type, ignoring case, to the data-URI prefix placed before base64 proof data.
     * pdf gives the PDF prefix. capture, jpeg, jpg and png give the jpg image prefix. record, mp4,
     * quicktime and mov give the mp4 video prefix. Any other type returns null, which string
     * concatenation in the attach methods turns into the text null before the data.
     */
    private String mimeDataPrefix(String type) {
        String prefix;
        if (type.equalsIgnoreCase("pdf")) {
            prefix = "data:application/pdf;base64,";
        } else if (!type.equalsIgnoreCase("capture") && !type.equalsIgnoreCase(
                "jpeg") && !type.equalsIgnoreCase(
                "jpg") && !type.equalsIgnoreCase("png")) {
            if (!type.equalsIgnoreCase("record") && !type.equalsIgnoreCase(
                    "mp4") && !type.equalsIgnoreCase(
                    "quicktime") && !type.equalsIgnoreCase(
                    "mov")) {
                return null;
            }
            prefix = "data:video/mp4;base64,";
        } else {
            prefix = "data:image/jpg;base64,";
        }
        return prefix;
    }

    /**
     * Latest activity set by onCreate, or null once onDestroy has run.
     */
    public static ShuftiVerifyActivity getInstance() {
        return instance;
    }

    /**
     * Runs when the page web view reaches the redirect address set in onCreate. It asks
     * VerificationRequest for the status of this.reference, and the answer arrives in
     * onReceiveStatus. A false return is taken as no connection: the in-flight flag is reset and
     * the no-internet result is shown with an empty reference and event.
     */
    private void checkInternet() {
        if (!VerificationRequest.create(getClientIdValue(),
                getSecretKeyValue(),
                getAccessToken()).checkStatus(this,
                this.reference,
                this)) {
            isRequestInFlight = false;
            this.resultMap.clear();
            this.resultMap.put("reference", "");
            this.resultMap.put("event", "");
            this.resultMap.put("error", "No Internet Connection");
            this.showResult(this.getString(R.string.no_internet_title),
                    this.getString(R.string.no_internet_message));
        }
    }

    /**
     * Loads the verification page in the main web view on the main thread. Permissions are checked
     * first, so the page's camera and microphone requests can be granted. JavaScript is enabled,
     * file access is disabled and cookies are accepted. The chrome client grants a page's
     * permission request only when its origin matches the loaded page's scheme, host and port, and
     * denies any other origin.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadVerificationPage(String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ShuftiVerifyActivity.this.checkPermissions();
                ShuftiVerifyActivity.this.verificationWebView.setWebViewClient(new PageWebViewClient());
                ShuftiVerifyActivity.this.verificationWebView.getSettings()
                        .setJavaScriptEnabled(true);
                ShuftiVerifyActivity.this.verificationWebView.getSettings()
                        .setAllowFileAccess(false);
                ShuftiVerifyActivity.this.verificationWebView.loadUrl(url);
                ShuftiVerifyActivity.this.verificationWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                CookieManager.getInstance()
                        .setAcceptCookie(true);
                ShuftiVerifyActivity.this.verificationWebView.getSettings()
                        .setRenderPriority(WebSettings.RenderPriority.HIGH);
                ShuftiVerifyActivity.this.verificationWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onPermissionRequest(PermissionRequest permissionRequest) {
                        // The loaded page address is parsed on each request. For example, an https
                        // page and an https origin on the same host match whether or not port 443
                        // is written out, because a missing port counts as 443.
                        if (isSameOrigin(Uri.parse(url), permissionRequest.getOrigin())) {
                            permissionRequest.grant(permissionRequest.getResources());
                        } else {
                            permissionRequest.deny();
                        }
                    }
                });
            }
        });
    }

    /**
     * Compares scheme and host without regard to case, and compares ports through effectivePort. A
     * null page URI, origin, page scheme or page host gives false. A null origin scheme or host
     * fails equalsIgnoreCase against the page's non-null values, which also gives false.
     */
    private static boolean isSameOrigin(Uri pageUri, Uri origin) {
        if (pageUri == null || origin == null || pageUri.getScheme() == null || pageUri.getHost() == null) {
            return false;
        }
        return pageUri.getScheme().equalsIgnoreCase(origin.getScheme())
                && pageUri.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(pageUri) == effectivePort(origin);
    }

    /**
     * Returns the explicit port, otherwise 443 for https and 80 for http. Any other scheme without
     * a port gives -1, so two such URIs with the same scheme and host still compare equal.
     */
    private static int effectivePort(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    /**
     * Binds the views and prepares the shared page state for a new flow: this activity becomes the
     * page handler, the fragment history is emptied and the container is registered. It then loads
     * the request from ObjectCache under key_data into sdkConfig and requestJson. Without that
     * entry, requestJson stays an empty object and sdkConfig keeps whatever the static field
     * already held. onCreate runs it after the display and colour setup.
     */
    private void initViews() {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setHandler(this);
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        webPageState.setHistory(new ArrayList<>());
        webPageState.setContainer(findViewById(R.id.fragment_container));
        this.statusTitleText = this.findViewById(R.id.status_title);
        this.statusSubtitleText = this.findViewById(R.id.status_subtitle);
        this.loadingWebView = this.findViewById(R.id.loading_web_view);
        this.percentText = this.findViewById(R.id.percent_text);
        // The cache is cleared before the loading animation HTML is loaded with an empty base URL,
        // so each load starts from fresh content.
        this.loadingWebView.clearCache(true);
        this.loadingWebView.loadDataWithBaseURL("",
                AppUtils.getLoadingHtml(this),
                "text/html",
                "UTF-8",
                "");

        // Icon tint mode "1" selects the dark colours, here and in onCreate, loadColorStates and the
        // loading screens.
        if (webPageState.getIconTintMode()
                .equals("1")) {
            int backgroundColor = this.getResources()
                    .getColor(R.color.dark_background);
            this.loadingWebView.setBackgroundColor(backgroundColor);
        }
        this.progressLayout = this.findViewById(R.id.progress_layout);
        this.verificationWebView = this.findViewById(R.id.verification_web_view);
        this.loadingLayout = this.findViewById(R.id.loading_layout);
        this.resultMap = new HashMap<>();
        this.requestJson = new JSONObject();
        if (ObjectCache.getInstance()
                .contains("key_data")) {
            sdkConfig = (SdkConfig) ObjectCache.getInstance()
                    .get(
                            "key_data");
            this.requestJson = sdkConfig.getRequest();
        }
        // Hidden until showNfcLayout shows it for submission. PageWebViewClient hides it again
        // when a page finishes.
        this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Collects the seven step icons into stepImages in order and shows one icon per pending item
     * in the page state, hiding the rest. For example, three pending items show icons one to
     * three, and more than seven show all seven. The step layout becomes the page header, which
     * submission and camera back-navigation hide and show. startVerificationStep indexes
     * stepImages, so this must run before the first step.
     */
    private void initProgressViews() {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setHeaderView(this.findViewById(
                R.id.step_layout));
        this.stepIcon1 = this.findViewById(R.id.step_icon_one);
        this.stepIcon2 = this.findViewById(R.id.step_icon_two);
        this.stepIcon3 = this.findViewById(R.id.step_icon_three);
        this.stepIcon4 = this.findViewById(R.id.step_icon_four);
        this.stepIcon5 = this.findViewById(R.id.step_icon_five);
        this.stepIcon6 = this.findViewById(R.id.step_icon_six);
        this.stepIcon7 = this.findViewById(R.id.step_icon_seven);
        this.titleText = this.findViewById(R.id.step_title);
        this.stepImages = Arrays.asList(this.stepIcon1, this.stepIcon2, this.stepIcon3, this.stepIcon4, this.stepIcon5, this.stepIcon6, this.stepIcon7);
        int pendingCount = webPageState.getPendingItems()
                .size();
        for (int i = 0; i < this.stepImages.size(); ++i) {
            this.stepImages.get(i)
                    .setVisibility(i < pendingCount ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the NFC web socket with caching disabled on both the client and the request, and
     * resets websocketState to idle so that the first reply is accepted. The primary button
     * becomes a disabled spinner until handleNfcResult restores it. newWebSocket connects
     * asynchronously, and OkHttp queues text sent before the connection opens, which is why
     * sendNfcRequest can follow straight away. Failures while building the socket are printed, and
     * the flow then depends on the timeout.
     */
    private void connectSocket() {
        try {
            this.setupProgressButton(primaryButton);
            this.websocketState = "idle";
            this.webSocket = new OkHttpClient().newBuilder()
                    .cache(null)
                    .build()
                    .newWebSocket(new Request.Builder().addHeader("Cache-Control", "no-cache")
                                    .cacheControl(new okhttp3.CacheControl.Builder().noCache()
                                            .build())
                                    .url("wss://nfc.service.example/document")
                                    .build(),
                            new SocketListener());
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Names the class where a crash came from for the crash report. It returns the class at the
     * top of the cause's stack when its name contains the SDK's own package, and otherwise the
     * class at the top of the throwable's own stack. A missing cause or an empty trace throws
     * inside the try and leaves the fallback. If the throwable's own trace is empty as well, the
     * result is an empty string.
     */
    private String getErrorSource(Throwable throwable) {
        String source = "";
        String ownSource = "";
        try {
            ownSource = throwable.getStackTrace()[0].getClassName();
            source = throwable.getCause().getStackTrace()[0].getClassName();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (source.isEmpty() || !source.contains("com.solvania.sdk")) {
            source = ownSource;
        }
        return source;
    }

    /**
     * Loads the NFC reader activity class by name, opens the socket and sends the frame. If the
     * class cannot be found or instantiated, handleNfcFailure continues the flow without NFC.
     * connectSocket and sendNfcRequest catch their own exceptions, so any later failure is handled
     * by the socket timeout instead.
     */
    private void startNfcPassportFlow() {
        try {
            this.nfcActivity = Class.forName("nfc.shuti.sdk.nfc.NFC_MainActivity")
                    .newInstance();
            this.connectSocket();
            this.sendNfcRequest();
        } catch (Exception exception) {
            this.handleNfcFailure();
            exception.printStackTrace();
        }
    }

    /**
     * Same sequence as startNfcPassportFlow, started from the second-document section.
     * handleNfcFailure tells the sections apart later through currentStep.
     */
    private void startNfcSecondDocumentFlow() {
        try {
            this.nfcActivity = Class.forName("nfc.shuti.sdk.nfc.NFC_MainActivity")
                    .newInstance();
            this.connectSocket();
            this.sendNfcRequest();
        } catch (Exception exception) {
            this.handleNfcFailure();
            exception.printStackTrace();
        }
    }

    /**
     * Same sequence as startNfcPassportFlow, started from the address section.
     */
    private void startNfcAddressFlow() {
        try {
            this.nfcActivity = Class.forName("nfc.shuti.sdk.nfc.NFC_MainActivity")
                    .newInstance();
            this.connectSocket();
            this.sendNfcRequest();
        } catch (Exception exception) {
            this.handleNfcFailure();
            exception.printStackTrace();
        }
    }

    /**
     * Stores a capture choice and opens the matching screen once permissions are granted.
     * onRequestPermissionsResult replays it with captureMode, resumeFlow and uploadMethod. Both
     * captured flags are cleared, so onBackPressed treats the new screen as not yet used. When
     * resuming, startVerificationStep runs instead of opening a screen. If permissions are still
     * missing, checkPermissions asks again and nothing else happens.
     */
    private void handleCaptureSelection(int stepIndex, boolean isFlowResume, String uploadMethod) {
        this.captureMode = stepIndex;
        this.resumeFlow = isFlowResume;
        this.uploadCaptured = false;
        this.cameraCaptured = false;
        this.uploadMethod = uploadMethod;
        try {
            if (this.checkPermissions()) {
                if (!isFlowResume) {
                    if (uploadMethod.equalsIgnoreCase("capture")) {
                        if (stepIndex == 0) {
                            this.startCameraCapture(this.currentStep, this.supportedType, false);
                        } else {
                            this.startCameraCapture(this.currentStep, this.supportedType, false);
                        }
                    } else if (uploadMethod.equalsIgnoreCase("upload")) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    } else if (uploadMethod.equalsIgnoreCase("record")) {
                        // For record, the stepIndex argument decides the face flag: 0 records a
                        // face video and any other value records a document video.
                        if (stepIndex == 0) {
                            this.startVideoCamera(true, this.currentStep, false);
                        } else {
                            this.startVideoCamera(false, this.currentStep, false);
                        }
                    }
                } else {
                    this.startVerificationStep();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Asks the user whether to leave the flow. Stay only dismisses the dialog. Leave reports
     * verification.cancelled to the host, unless the result screen is on top of the history; then
     * the map already filled from the server's answer goes out unchanged. Leave also stops any
     * open camera and finishes the activity.
     */
    private void onCloseRequestedDialog() {
        try {
            Dialog alert = new Dialog(this);
            showDialog(alert, getString(R.string.cancel_dialog_title), getString(R.string.cancel_dialog_message), getString(R.string.cancel_dialog_stay), getString(R.string.cancel_dialog_leave), View.VISIBLE, View.VISIBLE);
            dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });
            dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                    if (ShuftiVerifyActivity.sdkConfig != null && ShuftiVerifyActivity.sdkConfig.getActionListener() != null) {
                        WebPageState page = SharedPageState.state;
                        if (page.getHistory()
                                .size() == 0 || ((!page.getHistory()
                                .get(page.getHistory()
                                        .size() - 1).equalsIgnoreCase("tag_res_frag")))) {
                            resultMap.clear();
                            resultMap.put("event", "verification.cancelled");
                            resultMap.put("message", "User cancel the verification process");
                        }
                        // The user's font scale and density, overridden by captureDisplayConfig,
                        // are restored before control returns to the host. The other hand-offs to
                        // the host listener in this class do the same.
                        applyDisplayConfig();
                        ShuftiVerifyActivity.sdkConfig.getActionListener()
                                .onResult(ShuftiVerifyActivity.this.resultMap);
                    }
                    ShuftiVerifyActivity.isRequestInFlight = false;
                    if (cameraFragment != null) {
                        cameraFragment.stopCamera();
                    }
                    ShuftiVerifyActivity.this.finish();
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows the loading layout while the request is submitted. It is posted to the main thread
     * from startVerificationStep.
     */
    private void showNfcLayout() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * With none of the five proof sections in the request, the verifying screen is shown at once
     * with no subtitle. Otherwise onUploadProgress brings up the percentage screen and then the
     * verifying screen. The fragment container is hidden in both cases.
     */
    private void showStatusForRequest(JSONObject requestJson) {
        if (!requestJson.has("face") && !requestJson.has("document") && !requestJson.has(
                "document_two") && !requestJson.has("address") && !requestJson.has("consent")) {
            this.showVerifyingState(true);
        }
        SharedPageState.state.getContainer()
                .setVisibility(View.GONE);
    }

    /**
     * Writes an address proof into the request. The supportedType argument is the capture's MIME
     * type and only picks the data prefix, while the narrowed supported_types comes from the field
     * of the same name. For example, field passport with argument jpg stores proof as the jpg
     * image prefix plus the data and sets supported_types to the one-entry array passport. The
     * Captured marker is written before the section check, so a missing address section makes that
     * put throw and print.
     */
    private void attachAddressProof(String data, String supportedType) {
        if (this.uploadMethod.equalsIgnoreCase("capture") || this.uploadMethod.equalsIgnoreCase("record")) {
            try {
                this.requestJson.getJSONObject("address")
                        .put("proof_upload_method", "Captured");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (this.requestJson.has("address")) {
            // Once addressAdditional is set, the data replaces additional_proof and
            // supported_types stays as it is. Before that, the data replaces proof.
            if (this.addressAdditional) {
                try {
                    if (this.requestJson.getJSONObject("address")
                            .has("additional_proof")) {
                        this.requestJson.getJSONObject("address")
                                .remove("additional_proof");
                    }
                    this.requestJson.getJSONObject("address")
                            .put("additional_proof", this.mimeDataPrefix(supportedType) + data);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    if (this.requestJson.getJSONObject("address")
                            .has("proof")) {
                        this.requestJson.getJSONObject("address")
                                .remove("proof");
                    }
                    this.requestJson.getJSONObject("address")
                            .put("proof", this.mimeDataPrefix(supportedType) + data);
                    // supported_types is replaced only when the section already has it and a type
                    // was chosen. An empty field leaves the section's array unchanged.
                    if (!this.supportedType.isEmpty() && this.requestJson.getJSONObject("address")
                            .has(
                                    "supported_types")) {
                        ArrayList<String> supportedTypes = new ArrayList<>();
                        supportedTypes.add(this.supportedType);
                        this.requestJson.getJSONObject("address")
                                .remove("supported_types");
                        this.requestJson.getJSONObject("address")
                                .put("supported_types", new JSONArray(supportedTypes));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a consent proof into the request. Consent has no additional proof, so the data always
     * replaces proof. supported_types is narrowed to the chosen type as in the address case, and
     * capture or record adds the Captured marker.
     */
    private void attachConsentProof(String data, String supportedType) {
        if (this.requestJson.has("consent")) {
            try {
                if (this.uploadMethod.equalsIgnoreCase("capture") || this.uploadMethod.equalsIgnoreCase("record")) {
                    try {
                        this.requestJson.getJSONObject("consent")
                                .put("proof_upload_method", "Captured");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (this.requestJson.getJSONObject("consent")
                        .has("proof")) {
                    this.requestJson.getJSONObject("consent")
                            .remove("proof");
                }
                this.requestJson.getJSONObject("consent")
                        .put("proof", this.mimeDataPrefix(supportedType) + data);
                if (!this.supportedType.isEmpty() && this.requestJson.getJSONObject("consent")
                        .has(
                                "supported_types")) {
                    ArrayList<String> supportedTypes = new ArrayList<>();
                    supportedTypes.add(this.supportedType);
                    this.requestJson.getJSONObject("consent")
                            .remove("supported_types");
                    this.requestJson.getJSONObject("consent")
                            .put("supported_types", new JSONArray(supportedTypes));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Writes a document proof: the front goes to proof, and the back goes to additional_proof once
     * documentAdditional is set. The MIME argument picks the prefix. Only the front narrows
     * supported_types to the chosen type, and onBackPressed can later restore the full array from
     * documentTypes.
     */
    private void attachDocumentProof(String data, String supportedType) {
        if (this.requestJson.has("document")) {
            if (this.uploadMethod.equalsIgnoreCase("capture") || this.uploadMethod.equalsIgnoreCase("record")) {
                try {
                    this.requestJson.getJSONObject("document")
                            .put("proof_upload_method", "Captured");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (this.documentAdditional) {
                try {
                    if (this.requestJson.getJSONObject("document")
                            .has("additional_proof")) {
                        this.requestJson.getJSONObject("document")
                                .remove("additional_proof");
                    }
                    this.requestJson.getJSONObject("document")
                            .put("additional_proof", this.mimeDataPrefix(supportedType) + data);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    if (this.requestJson.getJSONObject("document")
                            .has("proof")) {
                        this.requestJson.getJSONObject("document")
                                .remove("proof");
                    }
                    this.requestJson.getJSONObject("document")
                            .put("proof", this.mimeDataPrefix(supportedType) + data);
                    if (!this.supportedType.isEmpty() && this.requestJson.getJSONObject("document")
                            .has(
                                    "supported_types")) {
                        ArrayList<String> supportedTypes = new ArrayList<>();
                        supportedTypes.add(this.supportedType);
                        this.requestJson.getJSONObject("document")
                                .remove("supported_types");
                        this.requestJson.getJSONObject("document")
                                .put("supported_types", new JSONArray(supportedTypes));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a second-document proof, following the document rules, with documentTwoAdditional
     * choosing between proof and additional_proof.
     */
    private void attachDocumentTwoProof(String data, String supportedType) {
        if (this.requestJson.has("document_two")) {
            if (this.uploadMethod.equalsIgnoreCase("capture") || this.uploadMethod.equalsIgnoreCase("record")) {
                try {
                    this.requestJson.getJSONObject("document_two")
                            .put("proof_upload_method", "Captured");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (this.documentTwoAdditional) {
                try {
                    if (this.requestJson.getJSONObject("document_two")
                            .has("additional_proof")) {
                        this.requestJson.getJSONObject("document_two")
                                .remove("additional_proof");
                    }
                    this.requestJson.getJSONObject("document_two")
                            .put("additional_proof", this.mimeDataPrefix(supportedType) + data);
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    if (this.requestJson.getJSONObject("document_two")
                            .has("proof")) {
                        this.requestJson.getJSONObject("document_two")
                                .remove("proof");
                    }
                    this.requestJson.getJSONObject("document_two")
                            .put("proof", this.mimeDataPrefix(supportedType) + data);
                    if (!this.supportedType.isEmpty() && this.requestJson.getJSONObject("document_two")
                            .has(
                                    "supported_types")) {
                        ArrayList<String> supportedTypes = new ArrayList<>();
                        supportedTypes.add(this.supportedType);
                        this.requestJson.getJSONObject("document_two")
                                .remove("supported_types");
                        this.requestJson.getJSONObject("document_two")
                                .put("supported_types", new JSONArray(supportedTypes));
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the face proof. put replaces any earlier value, so a retake overwrites the previous
     * face. supported_types is never narrowed here. A missing face section writes nothing.
     */
    private void attachFaceProof(String data, String supportedType) {
        try {
            if (this.requestJson.has("face")) {
                if (this.uploadMethod.equalsIgnoreCase("capture") || this.uploadMethod.equalsIgnoreCase("record")) {
                    this.requestJson.getJSONObject("face")
                            .put("proof_upload_method", "Captured");
                }
                this.requestJson.getJSONObject("face")
                        .put("proof", this.mimeDataPrefix(supportedType) + data);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Routes captured data to the section for the index: 0 face, 1 document, 2 address, 3 consent,
     * 4 document two. Any other index stores nothing.
     */
    private void attachProofForStep(int stepIndex, String data, String supportedType) {
        switch (stepIndex) {
            case 0:
                this.attachFaceProof(data, supportedType);
                break;
            case 1:
                this.attachDocumentProof(data, supportedType);
                break;
            case 2:
                this.attachAddressProof(data, supportedType);
                break;
            case 3:
                this.attachConsentProof(data, supportedType);
                break;
            case 4:
                this.attachDocumentTwoProof(data, supportedType);
        }
    }

    /**
     * Sends the reference, a token and a frame over the NFC socket, then starts a ten-second
     * timeout. The page state's pending flag is raised and its category set, and the destroy
     * report uses that category. If websocketState is still idle when the timeout fires, the
     * socket is closed with the sp_sdk_timeout reason and the latch is set so a late reply is
     * ignored. handleNfcFailure then continues without NFC.
     */
    private void sendNfcRequest() {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setPendingFlag(true);
        try {
            webPageState.setCategory("Doc NFC");
            JSONObject nfcRequest = new JSONObject();
            nfcRequest.put("reference", webPageState.getReference());
            String frame;
            // The token is derived from the frame value followed by the reference. The frame is
            // the last frame when one is set, otherwise frameToken, the data of the last capture
            // from onImageCaptured. The same frame is also sent in plain beside the token.
            if (WebPageState.getLastFrame() != null && !WebPageState.getLastFrame()
                    .isEmpty()) {
                String token = AppUtils.encodeToken(WebPageState.getLastFrame() + webPageState.getReference() + "TOKEN_SALT_PLACEHOLDER");
                nfcRequest.put("token", token);
                frame = WebPageState.getLastFrame();
            } else {
                String token = AppUtils.encodeToken(frameToken + webPageState.getReference() + "TOKEN_SALT_PLACEHOLDER");
                nfcRequest.put("token", token);
                frame = frameToken;
            }
            nfcRequest.put("frame", frame);
            // JSONObject.toString writes each forward slash as a backslash followed by a slash, as
            // happens in base64 text. Removing the backslashes turns these back into plain slashes
            // before sending.
            String jsonStr = nfcRequest.toString()
                    .replaceAll("\\\\", "");
            webSocket.send(jsonStr);
            AppUtils.trackEvent("SPMOB37", null);
            if (timeoutHandler != null) {
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (websocketState.equalsIgnoreCase("idle")) {
                            AppUtils.trackEvent("SPMOB17", "time-out");
                            ShuftiVerifyActivity.this.webSocket.close(1000, "sp_sdk_timeout");
                            websocketState = "received";
                            ShuftiVerifyActivity.this.handleNfcFailure();
                        }
                    }
                }, 10000L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after the first socket message. It closes the socket with the
     * sp_sdk_received reason and restores both capture buttons. The reply is accepted only when
     * result is "true" and response.mrz_info has valid_document_number, valid_dob and
     * valid_expiry_date keys; only the keys' presence is checked. Then the timeout is cancelled
     * and the NFC activity starts with the document number, expiry date, date of birth and
     * dark-mode flag. Every other outcome, including a missing key or a parse error, goes to
     * handleNfcFailure.
     */
    private void handleNfcResult() {
        webSocket.close(1000, "sp_sdk_received");
        try {
            runOnUiThread(() -> {
                primaryButton.setEnabled(true);
                secondaryButton.setEnabled(true);
                com.github.razir.progressbutton.DrawableButtonExtensionsKt.hideProgress(primaryButton, "Continue");
            });
            if (responseJson.getString("result")
                    .equalsIgnoreCase("true")) {
                if (responseJson.getJSONObject("response")
                        .getJSONObject("mrz_info")
                        .has(
                                "valid_document_number")) {
                    if (responseJson.getJSONObject("response")
                            .getJSONObject("mrz_info")
                            .has(
                                    "valid_dob")) {
                        if (responseJson.getJSONObject("response")
                                .getJSONObject("mrz_info")
                                .has(
                                        "valid_expiry_date")) {
                            AppUtils.trackEvent("SPMOB17", responseJson.toString());

                            timeoutHandler.removeCallbacksAndMessages(null);
                            Intent intent = new Intent(ShuftiVerifyActivity.this, this.nfcActivity.getClass());
                            String docNumber = responseJson.getJSONObject("response")
                                    .getJSONObject("mrz_info")
                                    .getString("document_number");
                            String dob = responseJson.getJSONObject("response")
                                    .getJSONObject("mrz_info")
                                    .getString("dob");
                            String expiryDate = responseJson.getJSONObject("response")
                                    .getJSONObject("mrz_info")
                                    .getString(
                                            "expiry_date");
                            // Dashes are removed and the first two characters dropped. For
                            // example, 1990-05-17 becomes 19900517 and then 900517, with a
                            // two-digit year.
                            dob = dob.replace("-", "");
                            expiryDate = expiryDate.replace("-", "");
                            intent.putExtra("docNumber", docNumber);
                            intent.putExtra("expiry", expiryDate.substring(2));
                            intent.putExtra("dob", dob.substring(2));
                            intent.putExtra("darkmode", SharedPageState.state.getIconTintMode());
                            AppUtils.trackEvent("SPMOB38", null);
                            this.startActivity(intent);

                        } else {
                            AppUtils.trackEvent("SPMOB17", responseJson.toString());
                            this.handleNfcFailure();
                        }
                    } else {
                        AppUtils.trackEvent("SPMOB17", responseJson.toString());
                        this.handleNfcFailure();
                    }
                } else {
                    AppUtils.trackEvent("SPMOB17", responseJson.toString());
                    this.handleNfcFailure();
                }
            } else {
                AppUtils.trackEvent("SPMOB17", responseJson.toString());
                this.handleNfcFailure();
            }
        } catch (Exception exception) {
            this.handleNfcFailure();
            exception.printStackTrace();
        }
    }

    /**
     * Marks the active icon as done, moves stepIndex one place forward and marks the next icon
     * active. Callers call it once per finished proof or skipped back side, so the bar stays in
     * step with the sections.
     */
    private void advanceProgress() {
        stepImages.get(stepIndex)
                .setImageTintList(doneTint);
        ++stepIndex;
        stepImages.get(stepIndex)
                .setImageTintList(activeTint);
    }

    /**
     * Clears the page history and the per-section picker and capture flags when a new section
     * starts. startVerificationStep pairs it with clearFragments, so the history and the fragment
     * list are emptied together.
     */
    private void resetStepFlags() {
        SharedPageState.state.getHistory()
                .clear();
        documentTypesRequested = false;
        consentTypesRequested = false;
        addressTypesRequested = false;
        documentTwoTypesRequested = false;
        uploadCaptured = false;
        cameraCaptured = false;
    }

    /**
     * Adds error to resultMap, hands the map to the host listener and finishes. For a
     * request.pending event the finish is posted two seconds later on the main looper, and any
     * other event finishes at once. An empty error string, as sent by onReceiveRequestStatus,
     * still replaces any error already in the map.
     */
    private void finishWithError(String error) {
        resultMap.put("error", error);
        if (sdkConfig != null && sdkConfig.getActionListener() != null) {
            applyDisplayConfig();
            sdkConfig.getActionListener()
                    .onResult(resultMap);
        }

        try {
            if (resultMap.get("event") != null && resultMap.get("event")
                    .equalsIgnoreCase("request.pending")) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed((new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }), 2000L);

            } else {
                finish();
            }
        } catch (Exception exception) {
        }

    }

    /**
     * Marks the request as in flight and sends the request JSON to the endpoint, with this
     * activity receiving the callbacks. In synchronous mode the upload screen appears, and the
     * answer arrives later in onReceiveVerificationResult or onReceiveStatus. In async mode, a
     * successful send of a request without phone or background_checks reports request.pending and
     * finishes at once. With either key present, the activity stays open for the callbacks.
     */
    private void submitRequest(JSONObject jsonObject) {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setCategory("UploadingRequest");
        webPageState.setPendingFlag(Boolean.FALSE);
        ShuftiVerifyActivity.isRequestInFlight = true;
        this.resultMap.clear();
        if (!this.isAsync) {
            this.runOnUiThread(() -> this.showStatusForRequest(jsonObject));
            // The subtitle reads uploading video when verification_mode contains video, as
            // video_only does, and uploading image for image_only or any.
            statusSubtitleText.setText(
                    this.getString(this.verificationMode.contains("video") ? R.string.uploading_video : R.string.uploading_image));
            try {
                if (!VerificationRequest.create(this.clientId, this.secretKey, this.accessToken, this.isAsync)
                        .submit(WebPageState.getEndpoint(),
                                jsonObject,
                                this,
                                this)) {
                    // A false return from submit is taken as no connection, and the no-internet
                    // result is shown with the page state's reference.
                    ShuftiVerifyActivity.isRequestInFlight = false;
                    this.resultMap.put("reference", webPageState.getReference());
                    this.resultMap.put("event", "");
                    this.resultMap.put("error", "No Internet Connection");
                    this.showResult(this.getString(R.string.no_internet_title),
                            this.getString(R.string.no_internet_message));
                } else {
                    ShuftiVerifyActivity.isRequestInFlight = false;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            try {
                if (!VerificationRequest.create(this.clientId, this.secretKey, this.accessToken, this.isAsync)
                        .submit(
                                WebPageState.getEndpoint(),
                                jsonObject,
                                this,
                                this)) {
                    // In async mode a failed send goes to the host with the page state's reference
                    // and an empty event. finishWithError then adds the no-internet title as the
                    // error and ends the activity.
                    ShuftiVerifyActivity.isRequestInFlight = false;
                    this.resultMap.put("reference", webPageState.getReference());
                    this.resultMap.put("event", "");
                    if (sdkConfig != null && sdkConfig.getActionListener() != null) {
                        applyDisplayConfig();
                        sdkConfig.getActionListener()
                                .onResult(this.resultMap);
                    }

                    finishWithError(this.getString(R.string.no_internet_title));
                } else if (!jsonObject.has("phone") && !jsonObject.has("background_checks")) {
                    if (sdkConfig != null && sdkConfig.getActionListener() != null) {
                        this.resultMap.clear();
                        this.resultMap.put("reference", "");
                        this.resultMap.put("error", "");
                        this.resultMap.put("event", "request.pending");
                        applyDisplayConfig();
                        sdkConfig.getActionListener()
                                .onResult(this.resultMap);
                    }
                    ShuftiVerifyActivity.isRequestInFlight = false;
                    Log.e(this.logTag, "Async Request has been sent.");
                    AppUtils.trackEvent("SPMOB8", null);
                    this.finish();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Restores the font scale, scaled density and density dpi saved by captureDisplayConfig by
     * updating the base context's resources. Every hand-off to the host listener in this class
     * calls it first.
     */
    private void applyDisplayConfig() {
        Configuration configuration = this.getResources()
                .getConfiguration();
        configuration.fontScale = this.fontScale;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        displayMetrics.scaledDensity = this.scaledDensity.floatValue();
        configuration.densityDpi = this.densityDpi;
        this.getBaseContext()
                .getResources()
                .updateConfiguration(configuration, displayMetrics);
    }

    /**
     * The country must be a two-letter code; for example, "GB" sets the code and the name. A
     * missing, empty or other-length value sets countryMissing, so the country picker is shown
     * later. The country code and name are cleared first so stale values never survive.
     */
    private void loadCountry() {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setCountryCode(null);
        webPageState.setCountryName(null);
        try {
            if (this.requestJson.has("country")) {
                try {
                    String countryCode = this.requestJson.getString("country");
                    if (!TextUtils.isEmpty(countryCode) && countryCode.length() == 2) {
                        this.countryMissing = false;
                        // countryName is kept in a field because showUpload passes it to the
                        // upload screen, besides storing it in the page state.
                        this.countryName = AppUtils.getCountryName(this, countryCode);
                        webPageState.setCountryCode(countryCode);
                        webPageState.setCountryName(AppUtils.getCountryName(this, countryCode));
                    } else {
                        this.countryMissing = true;
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else {
                this.countryMissing = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the done and active tints for dark mode when icon tint mode is "1", and the light
     * tints otherwise. The inactive tint is the same in both modes. It must run before
     * startVerificationStep tints the first icon.
     */
    private void loadColorStates() {
        if (SharedPageState.state.getIconTintMode()
                .equals("1")) {
            doneTint = this.getResources()
                    .getColorStateList(R.color.step_done_dark);
            activeTint = this.getResources()
                    .getColorStateList(R.color.step_active_dark);
        } else {
            doneTint = this.getResources()
                    .getColorStateList(R.color.step_done_light);
            activeTint = this.getResources()
                    .getColorStateList(R.color.step_active_light);
        }
        this.inactiveTint = this.getResources()
                .getColorStateList(R.color.step_inactive);
    }

    /**
     * Saves the device's font scale, scaled density and density dpi, then forces a font scale of 1
     * so the SDK screens ignore the user's text size setting. For example, with density 2.75 and
     * font scale 1.3, the scaled density becomes 1.0 × 2.75 = 2.75 instead of about 3.58.
     * applyDisplayConfig puts the saved values back before results go to the host.
     */
    private void captureDisplayConfig() {
        Configuration configuration = this.getResources()
                .getConfiguration();
        this.densityDpi = configuration.densityDpi;
        this.fontScale = configuration.fontScale;
        configuration.fontScale = 1.0f;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        this.scaledDensity = displayMetrics.scaledDensity;
        displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density;
        // densityDpi takes the screen's horizontal physical dpi, truncated to an int. For example,
        // 409.4 becomes 409, which can differ from the density bucket saved above.
        configuration.densityDpi = (int) this.getResources()
                .getDisplayMetrics().xdpi;
        this.getBaseContext()
                .getResources()
                .updateConfiguration(configuration, displayMetrics);
    }

    /**
     * Capability 12 is NET_CAPABILITY_INTERNET. This runs on every onResume, and onPause
     * unregisters the callback.
     */
    private void registerNetworkCallback() {
        // Callbacks go to networkCallback, which shows the no-internet dialog when the network is
        // lost and starts a ConnectionRecovery when it returns.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ConnectivityManager) ShuftiVerifyActivity.this.getSystemService(
                        Context.CONNECTIVITY_SERVICE)).registerNetworkCallback(new NetworkRequest.Builder().addCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), ShuftiVerifyActivity.this.networkCallback);
            }
        });
    }

    /**
     * Returns true when the country name appears as a line of the bioDoc.txt asset, compared
     * without regard to case. The name comes from the page state, else from the detected country
     * code unless it is empty or "null". A missing asset gives false. The reader is
     * always closed.
     */
    private boolean isBioDocument() {
        String line;
        ArrayList<String> lines = new ArrayList<String>();
        WebPageState webPageState = SharedPageState.state;
        // For example, an empty country name with a detected country code uses
        // AppUtils.getCountryName for that code. A detected country of "null" or empty gives an
        // empty name, which matches only an empty line of the asset.
        String country = webPageState.getCountryName() != null && !webPageState.getCountryName()
                .isEmpty() ? webPageState.getCountryName() : (!webPageState.getDetectedCountry()
                .equalsIgnoreCase("null") && !webPageState.getDetectedCountry()
                .isEmpty() ? AppUtils.getCountryName(this, webPageState.getDetectedCountry()) : "");
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(this.getAssets()
                    .open("bioDoc.txt"), "UTF-8"));
            while ((line = bufferedReader.readLine()) != null) {
                lines.add(line);
            }
            for (int i = 0; i < lines.size(); ++i) {
                if (!lines.get(i)
                        .equalsIgnoreCase(country)) continue;
                return true;
            }
            return false;
        } catch (IOException exception) {
            return false;
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException exception) {
                }
            }
        }
    }

    /**
     * Applies allow_online and allow_offline from the given object, but only for the values "0" or
     * "1". Missing keys or other values keep the previous setting. startVerificationStep calls it
     * with the whole request and then with the section, so a section's own value wins. A value set
     * by an earlier section carries into a later one unless the top level or the later section
     * sets it again.
     */
    private void readOnlineOfflineFlags(JSONObject schema) {
        if (schema.has("allow_online")) {
            try {
                if (schema.getString("allow_online")
                        .equalsIgnoreCase("0")) {
                    this.allowOnline = false;
                } else if (schema.getString("allow_online")
                        .equalsIgnoreCase("1")) {
                    this.allowOnline = true;
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (schema.has("allow_offline")) {
            try {
                if (schema.getString("allow_offline")
                        .equalsIgnoreCase("0")) {
                    this.allowOffline = false;
                } else if (schema.getString("allow_offline")
                        .equalsIgnoreCase("1")) {
                    this.allowOffline = true;
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Replaces the button text with a white spinner labelled Continue and disables the button.
     * handleNfcResult hides the progress and enables the button again.
     */
    private void setupProgressButton(Button button) {
        com.github.razir.progressbutton.DrawableButtonExtensionsKt.showProgress(button, new Function1<ProgressParams, kotlin.Unit>() {
            @Override
            public kotlin.Unit invoke(ProgressParams builder) {
                builder.setButtonText("Continue");
                builder.setProgressColor(Color.WHITE);
                return kotlin.Unit.INSTANCE;
            }
        });
        button.setEnabled(false);
    }

    /**
     * Always asks for camera and microphone. It also asks for storage write up to API 32, or
     * READ_MEDIA_VIDEO from API 33. It returns false after starting a request, and the answer
     * arrives in onRequestPermissionsResult with code 100.
     */
    private boolean checkPermissions() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int videoMediaPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_MEDIA_VIDEO);
        List<String> deniedPermissions = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (videoMediaPermission != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            deniedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (!deniedPermissions.isEmpty()) {
            // Only missing permissions are requested. For example, with the camera granted on API
            // 34, the request contains READ_MEDIA_VIDEO and RECORD_AUDIO. handleCaptureSelection
            // replays the pending choice after the answer.
            ActivityCompat.requestPermissions(this,
                    deniedPermissions.toArray(new String[deniedPermissions.size()]),
                    this.permissionRequestCode);
            return false;
        }
        return true;
    }

    /**
     * Replaces the default uncaught-exception handler for the whole process, not only this
     * activity. The crash is reported with thread, stack, device and page details, and then goes
     * on to the handler replaced here, which onDestroy puts back.
     */
    private void installCrashHandler() {
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                String errorSource = ShuftiVerifyActivity.this.getErrorSource(
                        throwable);
                String threadName = thread.getName();
                String stackDump = Arrays.toString(thread.getStackTrace());
                String threadMessage = throwable.getMessage();
                String deviceModel = AppUtils.getDeviceModel();
                String appTag = AppUtils.getSessionTag();
                String appVersion = AppUtils.getAppVersion();
                // The crash report is sent with the client id only, passing empty strings for the
                // key and the token.
                VerificationRequest.create(ShuftiVerifyActivity.this.clientId, "", "", false)
                        .reportCrash(ShuftiVerifyActivity.this,
                                threadName,
                                throwable,
                                threadMessage,
                                deviceModel,
                                appTag,
                                appVersion,
                                errorSource,
                                stackDump,
                                SharedPageState.state
                                        .getUrl(),
                                SharedPageState.state
                                        .getShareText());
                // Passing the crash on to the previous handler keeps the platform's normal crash
                // handling after the report.
                if (previousCrashHandler != null) {
                    previousCrashHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Decides the next screen of the current section after a type, country or method choice.
     * startCapture also enters here with empty type and country. A non-empty country code replaces
     * the request's country, updates the page state and hides the keyboard. Then, per section, it
     * chooses among the type picker, country picker, proof selector, camera, video and upload
     * screens, using the types arrays, countryMissing, the step-started flags and allowOnline and
     * allowOffline.
     */
    @Override
    public void onCountrySelected(int step, String type, String method, String countryIso) {
        this.captureMode = step;
        this.uploadMethod = method;
        this.supportedType = type;
        try {
            if (!countryIso.isEmpty()) {
                this.countryMissing = false;
                if (this.requestJson.has("country")) {
                    this.requestJson.remove("country");
                }
                this.requestJson.put("country", countryIso);
                this.countryName = AppUtils.getCountryName(this, countryIso);
                WebPageState webPageState = SharedPageState.state;
                webPageState.setCountryCode(countryIso);
                webPageState.setCountryName(AppUtils.getCountryName(this, countryIso));
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (this.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus()
                            .getWindowToken(), 0);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Face section. With both modes allowed, the proof selector comes first, and a later call
        // opens the chosen method. With only online, or with neither flag, a verification mode
        // containing video records and any other captures. With only offline, the upload screen
        // opens, and faceStepStarted is set even if permissions were still being requested.
        if (step == 0) {
            if (this.allowOnline && this.allowOffline) {
                if (!this.faceStepStarted) {
                    this.showProfileSelection(step, type);
                    this.faceStepStarted = true;
                    return;
                }
                if (!this.checkPermissions()) return;
                if (method.equalsIgnoreCase("capture")) {
                    this.startCameraCapture(this.currentStep, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("upload")) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    return;
                }
                if (!method.equalsIgnoreCase("record")) return;
                this.startVideoCamera(true, this.currentStep, false);
                return;
            }
            // Reached when exactly one of allowOnline and allowOffline is true.
            if (this.allowOnline || this.allowOffline) {
                if (this.allowOnline) {
                    if (!this.checkPermissions()) return;
                    if (this.verificationMode.contains("video")) {
                        this.startVideoCamera(true, this.currentStep, false);
                        return;
                    }
                    this.startCameraCapture(this.currentStep, this.supportedType, false);
                    return;
                }
                if (!this.allowOffline) return;
                if (this.checkPermissions()) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                }
                this.faceStepStarted = true;
                return;
            }
            // Neither mode is allowed: this falls back to the online rule.
            if (!this.checkPermissions()) return;
            if (this.verificationMode.contains("video")) {
                this.startVideoCamera(true, this.currentStep, false);
                return;
            }
            this.startCameraCapture(this.currentStep, this.supportedType, false);
            return;
        }
        if (step == 1) {
            // With document options enabled, the document step goes straight to the camera and
            // skips type, country and method choice.
            if (SharedPageState.state.isDocumentOptionsEnabled()) {
                if (!this.checkPermissions()) return;
                this.startCameraCapture(this.currentStep, this.supportedType, false);
                return;
            }
            // When documentTypes.length() is 1, getString(0) is taken as the type without showing the picker,
            // and countryMissing depends only on whether a country name is set. Otherwise the
            // picker is shown once per step. documentTypesRequested is cleared by resetStepFlags
            // and by backing out of the picker.
            if (this.documentTypes != null && this.documentTypes.length() == 1) {
                // A single supported type is taken without the picker. Here countryMissing depends
                // only on whether a country name is set, so loadCountry's earlier result is
                // overridden.
                if (SharedPageState.state.getCountryName() != null) {
                    this.countryMissing = false;
                } else {
                    this.countryMissing = true;
                }
                try {
                    type = this.documentTypes.getString(0);
                    this.supportedType = type;
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else if (!this.documentTypesRequested) {
                this.documentTypesRequested = true;
                this.countryMissing = false;
                this.showSupportedTypes(step, this.requestJson, method);
                return;
            }
            // Both modes allowed. The first visit shows the proof selector, or the country picker
            // while the country is missing. Later visits require a non-empty type, ask for a
            // missing country, then open the screen for the method. An unknown method brings the
            // selector back.
            if (this.allowOnline && this.allowOffline) {
                if (!this.documentStepStarted) {
                    if (!this.countryMissing) {
                        this.showProfileSelection(step, type);
                        this.documentStepStarted = true;
                        return;
                    }
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (type.isEmpty()) return;
                if (this.countryMissing) {
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (!this.checkPermissions()) return;
                if (method.equalsIgnoreCase("capture")) {
                    this.startCameraCapture(this.currentStep, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("upload")) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("record")) {
                    this.startVideoCamera(false, this.currentStep, false);
                    return;
                }
                this.showProfileSelection(step, type);
                return;
            }
            // Taken when only online is allowed, or when neither flag is set: ask for a missing
            // country, then record for modes containing video and capture otherwise.
            if (!this.allowOnline && !this.allowOffline || this.allowOnline) {
                if (this.countryMissing) {
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (!this.checkPermissions()) return;
                if (this.verificationMode.contains("video")) {
                    this.startVideoCamera(false, this.currentStep, false);
                    return;
                }
                this.startCameraCapture(this.currentStep, this.supportedType, false);
                return;
            }
            // Only offline is allowed. The first visit uploads, or asks for the country first.
            // Later visits ask for a missing country and then show the upload screen.
            if (!this.allowOffline) return;
            if (!this.documentStepStarted) {
                if (!this.countryMissing) {
                    if (this.checkPermissions()) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    }
                    this.documentStepStarted = true;
                    return;
                }
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            if (this.countryMissing) {
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
            return;
        }
        // Address section. It follows the document rules with three differences: there is no
        // document-options shortcut, an empty type is not rejected, and showing the type picker
        // leaves countryMissing unchanged.
        if (step == 2) {
            if (this.addressTypes != null && this.addressTypes.length() == 1) {
                if (SharedPageState.state.getCountryName() != null) {
                    this.countryMissing = false;
                } else {
                    this.countryMissing = true;
                }
                try {
                    type = this.addressTypes.getString(0);
                    this.supportedType = type;
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else if (!this.addressTypesRequested) {
                this.addressTypesRequested = true;
                this.showSupportedTypes(step, this.requestJson, method);
                return;
            }
            if (this.allowOnline && this.allowOffline) {
                if (!this.addressStepStarted) {
                    if (!this.countryMissing) {
                        this.showProfileSelection(step, type);
                        this.addressStepStarted = true;
                        return;
                    }
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (this.countryMissing) {
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (!this.checkPermissions()) return;
                if (method.equalsIgnoreCase("capture")) {
                    this.startCameraCapture(this.currentStep, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("upload")) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("record")) {
                    this.startVideoCamera(false, this.currentStep, false);
                    return;
                }
                this.showProfileSelection(step, type);
                return;
            }
            // Online only, or neither flag set: the inverted video test still records for modes
            // containing video and captures otherwise.
            if (!this.allowOnline && !this.allowOffline || this.allowOnline) {
                if (this.countryMissing) {
                    this.countryMissing = false;
                    this.showCountryFragment(step, type, this.uploadMethod);
                    return;
                }
                if (!this.checkPermissions()) return;
                if (!this.verificationMode.contains("video")) {
                    this.startCameraCapture(this.currentStep, this.supportedType, false);
                    return;
                }
                this.startVideoCamera(false, this.currentStep, false);
                return;
            }
            if (!this.allowOffline) return;
            if (!this.addressStepStarted) {
                if (!this.countryMissing) {
                    if (this.checkPermissions()) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    }
                    this.addressStepStarted = true;
                    return;
                }
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            if (this.countryMissing) {
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
            return;
        }
        // Consent section. It never asks for a country. Its capture calls pass step instead of
        // currentStep, and its record paths start a video with the face flag set.
        if (step == 3) {
            if (this.consentTypes != null && this.consentTypes.length() == 1) {
                if (SharedPageState.state.getCountryName() != null) {
                    this.countryMissing = false;
                } else {
                    this.countryMissing = true;
                }
                try {
                    type = this.consentTypes.getString(0);
                    this.supportedType = type;
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            } else if (!this.consentTypesRequested) {
                this.consentTypesRequested = true;
                this.showSupportedTypes(step, this.requestJson, method);
                return;
            }
            if (this.allowOnline && this.allowOffline) {
                if (!this.consentStepStarted) {
                    this.showProfileSelection(step, type);
                    this.consentStepStarted = true;
                    return;
                }
                if (!this.checkPermissions()) return;
                if (method.equalsIgnoreCase("capture")) {
                    this.startCameraCapture(step, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("upload")) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                    return;
                }
                if (method.equalsIgnoreCase("record")) {
                    this.startVideoCamera(true, this.currentStep, false);
                    return;
                }
                this.showProfileSelection(step, type);
                return;
            }
            // Online only, or neither flag set: permissions, then video or camera by verification
            // mode.
            if (!this.allowOnline && !this.allowOffline || this.allowOnline) {
                if (!this.checkPermissions()) return;
                if (this.verificationMode.contains("video")) {
                    this.startVideoCamera(true, this.currentStep, false);
                    return;
                }
                this.startCameraCapture(step, this.supportedType, false);
                return;
            }
            if (!this.allowOffline) return;
            if (!this.consentStepStarted) {
                if (this.checkPermissions()) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                }
                this.consentStepStarted = true;
                return;
            }
            this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
            return;
        }
        // Any index other than 0 to 4 does nothing. What follows is the second-document section,
        // which mirrors the document rules without the document-options shortcut.
        if (step != 4) return;
        if (this.documentTwoTypes != null && this.documentTwoTypes.length() == 1) {
            if (SharedPageState.state.getCountryName() != null) {
                this.countryMissing = false;
            } else {
                this.countryMissing = true;
            }
            try {
                type = this.documentTwoTypes.getString(0);
                this.supportedType = type;
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        } else if (!this.documentTwoTypesRequested) {
            this.documentTwoTypesRequested = true;
            this.showSupportedTypes(step, this.requestJson, method);
            return;
        }
        if (this.allowOnline && this.allowOffline) {
            if (!this.documentTwoStepStarted) {
                if (!this.countryMissing) {
                    this.showProfileSelection(step, type);
                    this.documentTwoStepStarted = true;
                    return;
                }
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            if (type.isEmpty()) return;
            if (this.countryMissing) {
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            if (!this.checkPermissions()) return;
            if (method.equalsIgnoreCase("capture")) {
                this.startCameraCapture(this.currentStep, this.supportedType, false);
                return;
            }
            if (method.equalsIgnoreCase("upload")) {
                this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                return;
            }
            if (method.equalsIgnoreCase("record")) {
                this.startVideoCamera(false, this.currentStep, false);
                return;
            }
            this.showProfileSelection(step, type);
            return;
        }
        // Online only, or neither flag set: ask for a missing country, then record or capture by
        // verification mode.
        if (!this.allowOnline && !this.allowOffline || this.allowOnline) {
            if (this.countryMissing) {
                this.countryMissing = false;
                this.showCountryFragment(step, type, this.uploadMethod);
                return;
            }
            if (!this.checkPermissions()) return;
            if (this.verificationMode.contains("video")) {
                this.startVideoCamera(false, this.currentStep, false);
                return;
            }
            this.startCameraCapture(this.currentStep, this.supportedType, false);
            return;
        }
        if (!this.allowOffline) return;
        if (!this.documentTwoStepStarted) {
            if (!this.countryMissing) {
                if (this.checkPermissions()) {
                    this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
                }
                this.documentTwoStepStarted = true;
                return;
            }
            this.countryMissing = false;
            this.showCountryFragment(step, type, this.uploadMethod);
            return;
        }
        if (this.countryMissing) {
            this.countryMissing = false;
            this.showCountryFragment(step, type, this.uploadMethod);
            return;
        }
        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, false);
    }

    /**
     * Shows the type picker for the section, passing the whole request so the picker can read the
     * section's supported_types, along with the method chosen so far. The pushed tag lets
     * onBackPressed recognise the picker and restore the types arrays when the user leaves it.
     */
    public void showSupportedTypes(int step, JSONObject request, String method) {
        AppUtils.trackEvent("SPMOB24", null);
        SupportedTypesFragment fragment = SupportedTypesFragment.newInstance(step, request, method);
        fragment.setListener(this);
        fragment.setContext(this);
        SharedPageState.state.getHistory()
                .add("tag_supported_type_frag");
        FragmentUtils.addFragment(this, fragment, R.id.fragment_container, "tag_supported_type_frag");
    }

    /**
     * Fills in a default upload method when none is set, then enters onCountrySelected with an
     * empty type and country for the current section. With online only, or neither flag, the
     * default is record for modes containing video and capture otherwise. Whenever offline is
     * allowed, upload is assigned last and wins. For example, image_only with both flags true
     * gives upload. A method left from an earlier section is kept, because nothing resets the
     * field.
     */
    public void startCapture() {
        if (this.uploadMethod == null) {
            if (!this.allowOnline && !this.allowOffline || this.allowOnline) {
                if (this.verificationMode.contains("video")) {
                    this.uploadMethod = "record";
                } else {
                    this.uploadMethod = "capture";
                }
            }
            if (this.allowOffline) {
                this.uploadMethod = "upload";
            }
        }
        this.onCountrySelected(this.currentStep, "", this.uploadMethod, "");
    }

    /**
     * Reads access_token from the config, giving null when the config or the key is missing. When
     * a token is present, onCreate does not require the client id or the secret key.
     */
    public String getAccessToken() {
        if (sdkConfig != null && sdkConfig.getConfig()
                .has("access_token")) {
            try {
                return sdkConfig.getConfig()
                        .getString("access_token");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Adds the upload screen for the section with the verification mode, chosen type and country
     * name, and sets this activity as uploader. backside asks for the back of the document.
     * tag_upload_frag is pushed for onBackPressed, which will not pop this screen once
     * uploadCaptured is set.
     */
    public void showUpload(int state, String mode, String supportedType, boolean backside) {
        logEvent("SPMOB26", "");
        UploadFragment uploadFragment = UploadFragment.newInstance(state, mode, supportedType, this.countryName, backside);
        uploadFragment.setContext(this);
        uploadFragment.setUploader(this);
        SharedPageState.state.getHistory()
                .add("tag_upload_frag");
        FragmentUtils.addFragment(this, uploadFragment, R.id.fragment_container, "tag_upload_frag");
    }

    /**
     * Always returns 0: no special contents are declared.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A fragment's close takes the same path as the back key: either one screen is popped or the
     * leave dialog appears.
     */
    @Override
    public void onClose() {
        this.onBackPressed();
    }

    /**
     * Reads client_id from the config, giving null when the config or the key is missing. onCreate
     * copies it into clientId for the requests and the crash report.
     */
    public String getClientIdValue() {
        if (sdkConfig != null && sdkConfig.getConfig()
                .has("client_id")) {
            try {
                return sdkConfig.getConfig()
                        .getString("client_id");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Also stores the key in the page state on every call that finds one. onCreate calls it twice,
     * storing the same value both times.
     */
    public String getSecretKeyValue() {
        if (sdkConfig != null && sdkConfig.getConfig()
                .has("secret_key")) {
            try {
                SharedPageState.state.setSecretKey(sdkConfig.getConfig()
                        .getString("secret_key"));
                return sdkConfig.getConfig()
                        .getString("secret_key");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Handles the answer to a submit. The JSON fields are copied into resultMap with the page
     * state's reference and the raw body, and a reference in the answer replaces this.reference.
     * In synchronous mode each known event picks the result screen's texts, request.pending loads
     * the verification_url page instead, and unknown events show the error text or a default. In
     * async mode only request.pending acts, by loading the page.
     */
    @Override
    public void onReceiveVerificationResult(String response) {
        ShuftiVerifyActivity.isRequestInFlight = false;
        this.resultMap.clear();
        try {
            String event = "";
            String error = "";
            String verificationUrl = "";
            String verificationResult = "";
            String verificationData = "";
            String declinedReason = "";
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("reference")) {
                try {
                    this.reference = jsonObject.getString("reference");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            try {
                event = jsonObject.has("event") ? jsonObject.getString("event") : "";
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            if (jsonObject.has("error")) {
                try {
                    error = jsonObject.getString("error");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("verification_url")) {
                try {
                    verificationUrl = jsonObject.getString("verification_url");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("verification_result")) {
                try {
                    verificationResult = jsonObject.getString("verification_result");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("verification_data")) {
                try {
                    verificationData = jsonObject.getString("verification_data");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("declined_reason")) {
                try {
                    declinedReason = jsonObject.getString("declined_reason");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            this.resultMap.put("reference", SharedPageState.state.getReference());
            this.resultMap.put("event", event);
            this.resultMap.put("error", error);
            this.resultMap.put("verification_url", verificationUrl);
            this.resultMap.put("verification_result", verificationResult);
            this.resultMap.put("verification_data", verificationData);
            this.resultMap.put("declined_reason", declinedReason);
            this.resultMap.put("body", response);
            if (!this.isAsync) {
                View.OnClickListener okListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (ShuftiVerifyActivity.sdkConfig != null && ShuftiVerifyActivity.sdkConfig.getActionListener() != null) {
                            ShuftiVerifyActivity.this.applyDisplayConfig();
                            ShuftiVerifyActivity.sdkConfig.getActionListener()
                                    .onResult(ShuftiVerifyActivity.this.resultMap);
                        }
                        if (ShuftiVerifyActivity.this.dialog.isShowing()) {
                            ShuftiVerifyActivity.this.dialog.dismiss();
                        }
                        ShuftiVerifyActivity.this.finish();
                    }
                };
                String message;
                String text;
                if (event.equalsIgnoreCase("verification.accepted")) {
                    text = this.getString(R.string.accepted_title);
                    message = this.getString(R.string.accepted_message);
                    showResult(text, message);
                    return;
                } else if (event.equalsIgnoreCase("verification.declined")) {
                    SharedPageState.state.setDeclinedReason(declinedReason);
                    text = this.getString(R.string.declined_title);
                    message = this.getString(R.string.declined_message);
                    showResult(text, message);
                    return;
                } else if (event.equalsIgnoreCase("request.received")) {
                    text = this.getString(R.string.received_title);
                    message = this.getString(R.string.received_message);
                    showResult(text, message);
                    return;

                } else if (event.equalsIgnoreCase("request.invalid")) {
                    // An empty error is replaced by the default message, so this screen always has
                    // text.
                    if (error.isEmpty()) {
                        error = this.getString(R.string.default_error);
                    }
                    text = this.getString(R.string.invalid_request_title);
                    message = "" + error;
                    showResult(text, message);
                    return;

                } else if (event.equalsIgnoreCase("request.pending")) {
                    loadVerificationPage(verificationUrl);
                    return;

                } else if (event.equalsIgnoreCase("request.timeout")) {
                    text = this.getString(R.string.timeout_title);
                    message = this.getString(R.string.timeout_message);

                } else {
                    if (error.isEmpty()) {
                        error = this.getString(R.string.default_error);
                    }
                    text = this.getString(R.string.error_title);
                    message = "" + error;

                }
                showResult(text, message);
                return;

            } else if (event.equalsIgnoreCase("request.pending")) {
                loadVerificationPage(verificationUrl);
            }
            return;

        } catch (JSONException exception) {
            exception.printStackTrace();
            // An answer that is not JSON ends on the error screen, as an unknown event does.
            if (!this.isAsync) showResult(this.getString(R.string.error_title), this.getString(R.string.default_error));
        }

    }

    /*Notifies system to reclaim allocated memory for an object which is no longer referenced*/
    public void forceGarbageCollection() {
        // These calls only ask the runtime to run finalizers and collect, and the runtime may not
        // act on them at once.
        System.runFinalization();
        Runtime.getRuntime()
                .gc();
        System.gc();
    }

    /**
     * flowStarted is set first, so the consent screen is not shown again, then the flow resumes
     * with whatever section is still pending.
     */
    @Override
    public void onRetryRequested() {
        this.flowStarted = true;
        this.startVerificationStep();
    }

    /**
     * Receives a finished capture or upload. It keeps the screen's buttons for the NFC spinner,
     * stores the data as frameToken for sendNfcRequest, records the method and sets both captured
     * flags. The data is written into the section for currentStep, with the mimeType argument
     * choosing the data prefix. A front image in any section but face asks the server about the
     * back side; everything else continues the flow.
     */
    @Override
    public void onImageCaptured(File file,
                                String data,
                                String uploadMethod,
                                String mimeType,
                                String videoKey,
                                String type, String source, Button submitButton, Button secondButton) {
        primaryButton = submitButton;

        secondaryButton = secondButton;

        // Log detailed capture information for debugging and analytics
        if (source != null) {
            // Track manual capture events separately for analytics
            if (source.contains("ManualCapture")) {
                AppUtils.trackEvent("SPMOB40", source);
            } else {
                AppUtils.trackEvent("SPMOB13", source);
            }
        }

        frameToken = data;
        this.uploadMethod = uploadMethod;
        cameraCaptured = true;
        uploadCaptured = true;

        // Attach the captured proof to appropriate step
        attachProofForStep(currentStep, data, mimeType);

        // Special handling for document steps where backside proof might be needed
        if (type.equalsIgnoreCase("front") && currentStep != 0) {
            // Check if backside proof is required for documents
            startBacksideCheck(videoKey);
        } else {
            // For other types or faces, proceed normally
            startVerificationStep();
            // The next section is chosen before the bar moves. startVerificationStep may move the
            // bar itself while it skips a back side.
            advanceProgress();
        }
    }

    /**
     * Called with the upload percentage. Below 100, the progress layout is shown. On the first
     * such call, while the fragment container is still visible, the container is hidden, the
     * loading page is reloaded and the percent and status texts appear. Each call sets the percent
     * text, for example 42%. At exactly 100 the verifying screen replaces it; values above 100
     * change nothing.
     */
    @Override
    public void onUploadProgress(int progress) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (progress < 100) {

                    ShuftiVerifyActivity.this.progressLayout.setVisibility(View.VISIBLE);

                    WebPageState webPageState = SharedPageState.state;

                    if (webPageState.getContainer()
                            .getVisibility() == View.VISIBLE) {
                        webPageState.getContainer()
                                .setVisibility(View.GONE);
                        ShuftiVerifyActivity.this.loadingWebView.clearCache(true);
                        ShuftiVerifyActivity.this.loadingWebView.loadDataWithBaseURL("",
                                AppUtils.getLoadingHtml(ShuftiVerifyActivity.this),
                                "text/html",
                                "UTF-8",
                                "");

                        if (webPageState.getIconTintMode()
                                .equals("1")) {
                            int backgroundColor = ShuftiVerifyActivity.this.getResources()
                                    .getColor(R.color.dark_background);
                            ShuftiVerifyActivity.this.loadingWebView.setBackgroundColor(backgroundColor);
                        }
                        ShuftiVerifyActivity.this.percentText.setVisibility(View.VISIBLE);
                        ShuftiVerifyActivity.this.statusTitleText.setVisibility(View.VISIBLE);
                        ShuftiVerifyActivity.this.statusSubtitleText.setVisibility(View.VISIBLE);
                    }

                    ShuftiVerifyActivity.this.percentText.setText(progress + "%");

                } else if (progress == 100) {
                    AppUtils.trackEvent("SPMOB21", null);
                    ShuftiVerifyActivity.this.showVerifyingState(false);
                }
            }
        });
    }

    /**
     * No-internet dialog with Retry and Close. Retry dismisses it and runs checkDeviceSupport
     * again, which reopens the dialog while the network or device check still fails. Close
     * finishes with the no-internet error.
     */
    @SuppressLint("ResourceAsColor")
    public void showTimeoutDialog() {
        try {
            Dialog dialog = new Dialog(this);
            showDialog(dialog, getString(R.string.no_internet_title), getString(R.string.no_internet_message), getString(R.string.button_retry), getString(R.string.button_close), View.VISIBLE, View.VISIBLE);
            dialogPositiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    checkDeviceSupport();
                }
            });
            dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finishWithError(getString(R.string.no_internet_title));
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Handles status answers and transport markers from VerificationRequest. apiTimeout asks for
     * the status of the reference again. Internet Connection Failed and timeout show their result
     * screens. An empty text fills an error map. Any other text is parsed as JSON; in synchronous
     * mode it is shown by event, and in async mode the map goes to the host and the activity
     * finishes.
     */
    @Override
    public void onReceiveStatus(String response) {
        ShuftiVerifyActivity.isRequestInFlight = false;
        this.resultMap.clear();
        if (response == null) {
            return;
        }

        if (response.equalsIgnoreCase("apiTimeout")) {
            // The new status check reports back to this same method. A false return shows the
            // no-internet result.
            boolean checkSent = VerificationRequest.create(this.clientId, this.secretKey, this.accessToken, this.isAsync)
                    .checkStatus(this, SharedPageState.state.getReference(), this);
            ShuftiVerifyActivity.isRequestInFlight = false;
            if (!checkSent) {
                this.resultMap.put("reference", SharedPageState.state.getReference());
                this.resultMap.put("event", "");
                this.resultMap.put("error", "No Internet Connection");
                this.showResult(this.getString(R.string.no_internet_title),
                        this.getString(R.string.no_internet_message));
            }
        } else if (response.equalsIgnoreCase("Internet Connection Failed")) {
            this.resultMap.clear();
            this.resultMap.put("reference", "");
            this.resultMap.put("event", "");
            this.resultMap.put("error", "No Internet Connection");
            this.showResult(response, this.getString(R.string.connection_failed_message));
            return;
        } else if (response.equalsIgnoreCase("timeout")) {
            this.resultMap.clear();
            this.resultMap.put("reference", "");
            this.resultMap.put("event", "");
            this.resultMap.put("error", "Request Timeout");
            this.showResult(this.getString(R.string.timeout_title), this.getString(R.string.timeout_message));
            return;
        } else if (response.isEmpty()) {
            this.resultMap.clear();
            this.resultMap.put("error", "Error Occurred");
            this.resultMap.put("reference", SharedPageState.state.getReference());

        }
        try {
            if (!response.isEmpty() && !response.equalsIgnoreCase("apiTimeout")) {
                String reference = "", event = "", error = "", verificationUrl = "", verificationResult = "", verificationData = "", declinedReason = "";
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("reference")) {
                    try {
                        reference = jsonObject.getString("reference");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("event")) {
                    try {
                        event = jsonObject.getString("event");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("error")) {
                    try {
                        // The error field is read as JSON text, and only its message is kept. A
                        // plain error string fails to parse, leaving error empty, so the
                        // synchronous screens show the default text.
                        error = new JSONObject(jsonObject.getString("error")).getString("message");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("verification_url")) {
                    try {
                        verificationUrl = jsonObject.getString("verification_url");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("verification_result")) {
                    try {
                        verificationResult = jsonObject.getString("verification_result");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("verification_data")) {
                    try {
                        verificationData = jsonObject.getString("verification_data");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                if (jsonObject.has("declined_reason")) {
                    try {
                        declinedReason = jsonObject.getString("declined_reason");
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
                this.resultMap.put("reference", SharedPageState.state.getReference());
                this.resultMap.put("event", event);
                this.resultMap.put("error", error);
                this.resultMap.put("verification_url", verificationUrl);
                this.resultMap.put("verification_result", verificationResult);
                this.resultMap.put("verification_data", verificationData);
                this.resultMap.put("declined_reason", declinedReason);
                this.resultMap.put("body", response);
                if (!this.isAsync) {
                    String text;
                    String message;
                    if (event.equalsIgnoreCase("request.invalid")) {
                        if (error.isEmpty()) {
                            error = this.getString(R.string.default_error);
                        }
                        text = this.getString(R.string.invalid_request_title);
                        message = "" + error;
                    } else if (event.equalsIgnoreCase("request.unauthorized")) {
                        if (error.isEmpty()) {
                            error = this.getString(R.string.default_error);
                        }
                        text = this.getString(R.string.unauthorized_title);
                        message = "" + error;
                    } else {
                        if (error.isEmpty()) {
                            error = this.getString(R.string.default_error);
                        }
                        text = this.getString(R.string.error_title);
                        message = "" + error;
                    }
                    showResult(text, message);
                    return;
                }
                if (sdkConfig != null && sdkConfig.getActionListener() != null) {
                    applyDisplayConfig();
                    sdkConfig.getActionListener()
                            .onResult(this.resultMap);
                }
            } else if (!this.isAsync) {
                if (response.isEmpty()) {
                    String errorMsg = this.getString(R.string.default_error);
                    this.showResult(this.getString(R.string.error_title),
                            "" + errorMsg);
                }
                return;
            }
            this.finish();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Writes nothing, so a parcel made from this object carries no state.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
    }

    /**
     * Hands resultMap to the host after restoring the display settings, then finishes. showResult
     * calls this directly to skip the result screen for accepted or declined events.
     */
    @Override
    public void onAction() {
        if (sdkConfig != null && sdkConfig.getActionListener() != null) {
            this.applyDisplayConfig();
            sdkConfig.getActionListener()
                    .onResult(this.resultMap);
        }
        this.finish();
    }

    /**
     * Continues the flow after NFC ends. If the page state is visible and holds no session, NFC is
     * marked as failed and the NFC flags are cleared for the current section and every earlier
     * document-like one, so NFC is not tried again. With a session, ekyc_source is added and the
     * session is stored as e_kyc in the current section. An invisible page state changes nothing
     * here. In all these cases the flow resumes and the bar advances, unless the page state itself
     * throws.
     */
    public void handleNfcFailure() {
        try {
            AppUtils.trackEvent("SPMOB11", null);
            WebPageState webPageState = SharedPageState.state;
            if (webPageState.isVisible()) {
                if (webPageState.getSession() == null) {
                    this.nfcFailed = true;
                    webPageState.setPendingFlag(false);
                    try {
                        // Clearing follows the section order: document, then document two, then
                        // address. For example, currentStep 2 clears all three flags.
                        if (this.currentStep == 1) {
                            this.documentNfcPending = false;
                        } else if (this.currentStep == 4) {
                            this.documentNfcPending = false;
                            this.documentTwoNfcPending = false;
                        } else if (this.currentStep == 2) {
                            this.documentNfcPending = false;
                            this.documentTwoNfcPending = false;
                            this.addressNfcPending = false;
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    this.saveEkycSource();
                    JSONObject jsonObject = webPageState.getSession();
                    webPageState.setPendingFlag(false);
                    try {
                        if (this.currentStep == 1) {
                            this.requestJson.getJSONObject("document")
                                    .put("e_kyc", jsonObject);
                        } else if (this.currentStep == 4) {
                            this.requestJson.getJSONObject("document_two")
                                    .put("e_kyc", jsonObject);
                        } else if (this.currentStep == 2) {
                            this.requestJson.getJSONObject("address")
                                    .put("e_kyc", jsonObject);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
        try {
            this.startVerificationStep();
            this.advanceProgress();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Removes every fragment in the manager, each in its own committed transaction. The page
     * history is left alone: startVerificationStep clears it through resetStepFlags, and
     * showResult pushes a new tag right after.
     */
    public void clearFragments() {
        for (Fragment frag : this.getSupportFragmentManager()
                .getFragments()) {
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(frag)
                    .commit();
        }
    }

    /**
     * Pops one screen using the page history of fragment tags. With zero or one tag it shows the
     * leave dialog. Otherwise it reads the top tag and the one below it: backing onto the proof
     * selector re-enables its options, backing onto the country picker clears the country, and
     * leaving a type picker restores the section's supported_types and allows the picker again. A
     * result screen, or a camera or upload screen that already captured, is not popped; the leave
     * dialog appears instead.
     */
    @Override
    public void onBackPressed() {
        WebPageState webPageState = SharedPageState.state;
        if (webPageState.getHistory()
                .size() != 1 && !webPageState.getHistory()
                .isEmpty()) {

            String topTag = webPageState.getHistory()
                    .get(webPageState.getHistory()
                            .size() - 1);
            String previousTag = webPageState.getHistory()
                    .get(webPageState.getHistory()
                            .size() - 2);
            if (previousTag.equalsIgnoreCase("tag_prof_sel_frag")) {
                webPageState.getAdapter()
                        .enableOptions();
            }
            // Backing onto the country picker clears the country code and name and sets
            // countryMissing, so the picker's next choice is required again.
            if (previousTag.equalsIgnoreCase("tag_country_frag")) {
                webPageState.setCountryCode(null);
                webPageState.setCountryName(null);
                countryMissing = true;
            } else if (topTag.equalsIgnoreCase("tag_supported_type_frag")) {
                if (currentStep == 1) {
                    if (this.documentTypes != null) {
                        try {
                            this.requestJson.getJSONObject("document")
                                    .put("supported_types", this.documentTypes);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                } else if (currentStep == 2) {
                    if (this.addressTypes != null) {
                        try {
                            this.requestJson.getJSONObject("address")
                                    .put("supported_types", this.addressTypes);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                } else if (currentStep == 3) {
                    if (this.consentTypes != null) {
                        try {
                            this.requestJson.getJSONObject("consent")
                                    .put("supported_types", this.consentTypes);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                } else if (currentStep == 4) {
                    if (this.documentTwoTypes != null) {
                        try {
                            this.requestJson.getJSONObject("document_two")
                                    .put("supported_types", this.documentTwoTypes);
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                }
                this.documentTypesRequested = false;
                this.consentTypesRequested = false;
                this.addressTypesRequested = false;
                this.documentTwoTypesRequested = false;
            }
            // Leaving a camera screen shows the step header again and tells the page listener,
            // unless a back-side branch in startVerificationStep cleared restorePanel.
            if (topTag.equalsIgnoreCase("tag_camera_frag") && this.restorePanel) {
                WebPageState page = SharedPageState.state;
                page.getHeaderView()
                        .setVisibility(View.VISIBLE);
                if (page.getListener() != null) {
                    page.getListener()
                            .onPageClosed("sp_sdk_backpress");
                }
            }
            if (!topTag.equalsIgnoreCase("tag_res_frag") && (!topTag.equalsIgnoreCase("tag_camera_frag") || !this.cameraCaptured) && (!topTag.equalsIgnoreCase("tag_upload_frag") || !this.uploadCaptured)) {
                // Leaving the proof selector clears every step-started flag, so that the next
                // onCountrySelected call shows the selector again.
                if (topTag.equalsIgnoreCase("tag_prof_sel_frag")) {
                    faceStepStarted = false;
                    documentStepStarted = false;
                    documentTwoStepStarted = false;
                    addressStepStarted = false;
                    consentStepStarted = false;
                } else if (topTag.equalsIgnoreCase("tag_camera_frag")) {
                    WebPageState page = SharedPageState.state;
                    // When the page state reports the camera as finished, the screen is removed
                    // and the camera reopened for the same section instead of going back. Face
                    // reopens by method. Other sections pass cameraCaptured, which is always false
                    // on this path, so the camera reopens for the front side.
                    if (page.isFinished()) {
                        FragmentUtils.removeFragmentByTag(this, page.getHistory()
                                .get(page.getHistory()
                                        .size() - 1));
                        page.getHistory()
                                .remove(page.getHistory()
                                        .size() - 1);
                        if (this.currentStep == 0) {
                            if (page.isFinished()) {
                                page.setFinished(false);
                                if (uploadMethod.equalsIgnoreCase("record")) {
                                    startVideoCamera(true, currentStep, false);
                                    return;
                                }
                                startCameraCapture(currentStep, supportedType, false);
                            }
                            return;
                        }
                        if (page.isFinished()) {
                            page.setFinished(false);
                            if (uploadMethod.equalsIgnoreCase("record")) {
                                startVideoCamera(false,
                                        currentStep,
                                        cameraCaptured);
                                return;
                            }
                            startCameraCapture(currentStep,
                                    supportedType,
                                    cameraCaptured);
                        }
                        return;
                    }
                }
                // The ordinary pop: the top fragment is removed by its tag, and the tag is taken
                // off the history.
                WebPageState page3 = SharedPageState.state;
                FragmentUtils.removeFragmentByTag(this, page3.getHistory()
                        .get(page3.getHistory()
                                .size() - 1));
                page3.getHistory()
                        .remove(page3.getHistory()
                                .size() - 1);
                return;
            }
        }
        this.onCloseRequestedDialog();
    }

    /**
     * Sets up the screen and validates the request before the first section. The theme is set
     * before super.onCreate so it applies when the layout is inflated. A reference is required.
     * Without an access token, both the client id and the secret key are required.
     * verification_mode must be image_only, video_only or any, and defaults to image_only. Each
     * failure ends in finishWithError and returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WebPageState webPageState = SharedPageState.state;
        boolean darkTint = webPageState.getIconTintMode()
                .equals("1");
        if (darkTint) {
            this.setTheme(R.style.dark_theme);
        } else {
            this.setTheme(R.style.light_theme);
        }
        super.onCreate(savedInstanceState);
        this.getWindow()
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_verify);
        AppUtils.applyInsets(this.findViewById(android.R.id.content)
                .getRootView());
        this.initProgressViews();
        // The display config is captured after initProgressViews and before initViews, so every
        // SDK screen is laid out with a font scale of 1.
        this.captureDisplayConfig();
        this.loadColorStates();
        webPageState.getIconTintMode()
                .equals("1");

        instance = this;
        // The crash handler is installed once instance is set, and onDestroy puts the previous
        // handler back.
        this.installCrashHandler();

        this.initViews();
        // Shows the retry dialog when the network or device check fails. onCreate carries on with
        // setup behind it in either case.
        this.checkDeviceSupport();
        if (this.getClientIdValue() != null) {
            this.clientId = this.getClientIdValue();
        }
        if (this.getSecretKeyValue() != null) {
            this.secretKey = this.getSecretKeyValue();
        }
        if (this.getAccessToken() != null) {
            this.accessToken = this.getAccessToken();
        }
        this.loadCountry();

        if (this.requestJson.has("show_privacy_policy")) {
            try {
                this.privacyPolicyMode = this.requestJson.getString("show_privacy_policy");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (this.requestJson.has("show_consent")) {
            try {
                this.consentMode = this.requestJson.getString("show_consent");
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        // The sections are parsed again from their text, so documentTypes and the other arrays are
        // new objects, separate from requestJson. Narrowing supported_types in the attach methods
        // therefore leaves them intact for onBackPressed.
        if (this.requestJson.has("document")) {
            try {
                JSONObject jsonObject = new JSONObject(this.requestJson.getString("document"));
                if (jsonObject.has("supported_types")) {
                    this.documentTypes = new JSONArray(jsonObject.getString("supported_types"));
                    SharedPageState.state.setFirstQueue(new JSONArray(jsonObject.getString("supported_types")));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (this.requestJson.has("address")) {
            try {
                JSONObject jsonObject = new JSONObject(this.requestJson.getString("address"));
                if (jsonObject.has("supported_types")) {
                    this.addressTypes = new JSONArray(jsonObject.getString("supported_types"));
                    SharedPageState.state.setThirdQueue(new JSONArray(jsonObject.getString("supported_types")));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (this.requestJson.has("consent")) {
            try {
                JSONObject jsonObject = new JSONObject(this.requestJson.getString("consent"));
                if (jsonObject.has("text")) {
                    SharedPageState.state.setConsentText(jsonObject.getString("text"));
                    int length = jsonObject.getString("text")
                            .length();
                    // Consent text must have 6 to 100 characters. For example, 5 or 101
                    // characters, or no text at all, shows the limit dialog, whose Close button
                    // ends the flow.
                    if (length < 6 || length > 100) {
                        this.showConsentLimitDialog();
                    }
                } else {
                    this.showConsentLimitDialog();
                }
                if (jsonObject.has("supported_types")) {
                    this.consentTypes = new JSONArray(jsonObject.getString("supported_types"));
                    SharedPageState.state.setFourthQueue(new JSONArray(jsonObject.getString("supported_types")));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (this.requestJson.has("document_two")) {
            try {
                JSONObject jsonObject = new JSONObject(this.requestJson.getString("document_two"));
                if (jsonObject.has("supported_types")) {
                    this.documentTwoTypes = new JSONArray(jsonObject.getString("supported_types"));
                    SharedPageState.state.setSecondQueue(new JSONArray(jsonObject.getString("supported_types")));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        if (sdkConfig != null) {
            try {
                if (this.requestJson.has("reference") && !this.requestJson.getString("reference")
                        .isEmpty()) {
                    SharedPageState.state.setReference(this.requestJson.getString("reference"));
                } else {
                    this.finishWithError(this.getString(R.string.missing_reference));
                    return;
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            if (this.accessToken == null || this.accessToken.isEmpty()) {
                if (this.clientId == null || this.clientId.isEmpty()) {
                    this.finishWithError(this.getString(R.string.missing_client_id));
                    return;
                }
                if (this.secretKey == null || this.secretKey.isEmpty()) {
                    this.finishWithError(this.getString(R.string.missing_secret_key));
                    return;
                }
            }
            boolean hasVerificationMode = this.requestJson.has("verification_mode");
            try {
                if (hasVerificationMode) {
                    this.verificationMode = this.requestJson.getString("verification_mode");
                    if (this.verificationMode.isEmpty()) {
                        this.finishWithError(this.getString(R.string.invalid_verification_mode));
                        return;
                    } else if (!this.verificationMode.equalsIgnoreCase("image_only") && !this.verificationMode.equalsIgnoreCase(
                            "video_only") && !this.verificationMode.equalsIgnoreCase(
                            "any")) {
                        this.finishWithError(this.getString(R.string.invalid_verification_mode));
                        return;
                    }
                } else {
                    // A missing mode is also written into the request, so the server receives
                    // image_only.
                    this.requestJson.put("verification_mode", "image_only");
                    this.verificationMode = "image_only";
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            if (sdkConfig.getOptions()
                    .has("async")) {
                try {
                    this.isAsync = sdkConfig.getOptions()
                            .getBoolean("async");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            // Any redirect_url is replaced with the fixed address that PageWebViewClient watches
            // for. When the page reaches it, checkInternet queries the result.
            if (sdkConfig.getRequest()
                    .has("redirect_url")) {
                sdkConfig.getRequest()
                        .remove("redirect_url");
                try {
                    sdkConfig.getRequest()
                            .put("redirect_url", "https://www.dummyurl.com/");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        }
        try {
            if (sdkConfig != null) {
                // On a new activity nfcFailed is still false here, so AppUtils.getInitiatedSource
                // provides the value.
                this.requestJson.put("initiated_source", this.nfcFailed ? "android_nfc_failure" : AppUtils.getInitiatedSource());
                this.requestJson.put("initiated_source_version", AppUtils.getInitiatedSourceVersion());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // A submission still in flight from an earlier instance is not started again.
        if (!ShuftiVerifyActivity.isRequestInFlight) {
            AppUtils.trackEvent("SPMOB1", null);
            this.startVerificationStep();
        }
    }

    /**
     * Closes the page web client and detaches it, then wipes the whole cache directory.
     */
    @Override
    protected void onDestroy() {
        AppUtils.trackEvent("SPMOB10", "UI:" + SharedPageState.state.getCategory());
        super.onDestroy();
        // The request is emptied in place by removing its first key until none remain, clearing
        // proofs and keys held by this object.
        while (requestJson.length() > 0) {
            requestJson.remove(requestJson.keys()
                    .next());
        }

        instance = null;
        // Puts back the default uncaught-exception handler that installCrashHandler replaced.
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);
        WebPageState webPageState = SharedPageState.state;
        webPageState.getWebClient()
                .close();
        webPageState.setWebClient(null);
        try {
            clearCacheDir(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The network callback registered in onResume is released here, so it is held only once.
     */
    @Override
    protected void onPause() {
        SharedPageState.state.setTag(AppUtils.getSessionTag());
        ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(this.networkCallback);
        // Paired with registerNetworkCallback in onResume, so the callback is registered only
        // while the activity is resumed.
        super.onPause();
    }

    /**
     * For request code 100, builds a map with all four permissions marked granted, overwrites it
     * with the answers, and requires all four to be granted. The preset values let permissions
     * that were not asked for pass, such as READ_MEDIA_VIDEO below API 33. If all are granted, the
     * stored capture choice is replayed. Otherwise resultMap gets permission.denied with the
     * requested permissions as a JSON array, and the denied dialog appears. An empty result
     * changes nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == this.permissionRequestCode) {
            Map<String, Integer> grants = new HashMap<>();
            grants.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            grants.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            grants.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            grants.put(Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; ++i) {
                    grants.put(permissions[i], grantResults[i]);
                }
                if (grants.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && grants.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && grants.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && grants.get(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                    this.handleCaptureSelection(this.captureMode, this.resumeFlow, this.uploadMethod);
                } else {
                    this.resultMap.clear();
                    JSONArray permissionsQueue = new JSONArray();
                    for (String perm : permissions) {
                        permissionsQueue.put(perm);
                    }
                    this.resultMap.put("event", "permission.denied");
                    this.resultMap.put("required_permissions", permissionsQueue.toString());
                    this.showPermissionDeniedDialog();
                }
            }
        }
    }

    /**
     * When the page state has both a web view and a root view, both are hidden as the activity
     * comes back from the stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        WebPageState webPageState = SharedPageState.state;
        if (webPageState.getWebView() != null && webPageState.getRootView() != null) {
            webPageState.getWebView()
                    .setVisibility(View.GONE);
            webPageState.getRootView()
                    .setVisibility(View.GONE);
        }
    }

    /**
     * Registers the network callback each time the activity resumes, and onPause releases it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.registerNetworkCallback();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is cleared after the superclass has filled it, so a recreated activity gets
        // no saved fragment or view state.
        outState.clear();
    }


    /**
     * Switches the loading area to the verifying view. The title is always set. The subtitle is
     * hidden when asked; otherwise it shows face text when face is the only section, document text
     * when document is the only one, and general text in every other case. It then loads the
     * progress animation, with the dark background in tint mode 1, and hides the percent layout.
     * The category is recorded for the destroy report.
     */
    public void showVerifyingState(boolean hideSubtitle) {
        WebPageState webPageState = SharedPageState.state;
        webPageState.setCategory("VerifyingRequest");
        this.statusTitleText.setText(instance
                .getString(R.string.verifying_title));
        if (hideSubtitle) {
            this.statusSubtitleText.setVisibility(View.GONE);
        } else if (ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("face") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("document") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("document_two") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("address") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("consent")) {
            this.statusSubtitleText.setText(instance
                    .getString(R.string.verifying_face));
        } else if (ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("document") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("face") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("document_two") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("address") && !ShuftiVerifyActivity.sdkConfig.getRequest()
                .has("consent")) {
            this.statusSubtitleText.setText(instance
                    .getString(R.string.verifying_document));
        } else {
            this.statusSubtitleText.setText(instance
                    .getString(R.string.verifying_request));
        }
        this.loadingWebView.clearCache(true);
        this.loadingWebView.loadDataWithBaseURL("",
                AppUtils.getProgressHtml(this),
                "text/html",
                "UTF-8",
                "");

        if (webPageState.getIconTintMode()
                .equals("1")) {
            int backgroundColor = this.getResources()
                    .getColor(R.color.dark_background);
            this.loadingWebView.setBackgroundColor(backgroundColor);
        }
        this.progressLayout.setVisibility(View.GONE);
    }

    /**
     * Asks the page web client whether the back side is needed. Without a web client, or when it is
     * not connected, the flow just continues. The listener is registered before the request is sent so
     * the reply cannot be missed, and callbackState is reset so backsideCallback accepts it. The
     * capture's videoKey is sent as supported_types.
     */
    void startBacksideCheck(String videoKey) {
        WebPageState webPageState = SharedPageState.state;
        if (webPageState.getWebClient() == null || !webPageState.getWebClient()
                .connected()) {
            this.startVerificationStep();
            return;
        }
        this.callbackState = "idle";
        try {
            webPageState.getWebClient()
                    .on("is-backside-required", this.backsideCallback);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("supported_types", videoKey);
            jsonObject.put("country", webPageState.getCountryCode());
            webPageState.getWebClient()
                    .emit("is-backside-required", jsonObject);
        } catch (Exception exception) {
            // A failure while registering or emitting continues the flow, and backsideState keeps
            // its earlier value.
            this.startVerificationStep();
            exception.printStackTrace();
        }
    }

    /**
     * Shows the consent screen without pushing a history tag. The history is still empty at that
     * point, so the back key offers the leave dialog.
     */
    public void showConsentFragment() {
        AppUtils.trackEvent("SPMOB22", null);
        ConsentFragment consentFragment = ConsentFragment.newInstance("title", "message");
        consentFragment.setListener(this);
        FragmentUtils.addFragment(this, consentFragment, R.id.fragment_container, "tag_consent_frag");
    }

    /**
     * Only the Close button is shown, with the positive button gone. Closing ends the flow
     * with a consent-limit error.
     */
    public void showConsentLimitDialog() {
        try {
            Dialog dialog = new Dialog(this);
            showDialog(dialog, getString(R.string.consent_limit_title),
                    getString(R.string.consent_limit_message), "",
                    getString(R.string.button_close), View.GONE, View.VISIBLE);
            dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finishWithError(" consent limit exceeded!");
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reports a request-status answer and finishes. Fields are copied into resultMap with the page
     * state's reference, and the raw text goes out as response. Text that is not JSON leaves the
     * parsed object empty, so every field stays empty. finishWithError then replaces the error
     * entry with an empty string and finishes, two seconds later for request.pending.
     */
    @Override
    public void onReceiveRequestStatus(String response) {
        this.resultMap.clear();
        if (response == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        String reference = "", event = "", error = "", email = "", declinedReason = "";
        String responseBody = response;
        try {
            jsonObject = new JSONObject(response);
        } catch (Exception exception) {
        }
        try {
            if (jsonObject.has("reference")) {
                try {
                    reference = jsonObject.getString("reference");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("event")) {
                try {
                    event = jsonObject.getString("event");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("error")) {
                try {
                    error = jsonObject.getString("error");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("email")) {
                try {
                    email = jsonObject.getString("email");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
            if (jsonObject.has("declined_reason")) {
                try {
                    declinedReason = jsonObject.getString("declined_reason");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        } catch (Exception exception) {
            Log.e(this.logTag, "response parsing error: onReceiveRequestStatus");
            exception.printStackTrace();
            error = response;
            responseBody = "";
            declinedReason = "";
        }
        this.resultMap.put("reference", SharedPageState.state.getReference());
        this.resultMap.put("event", event);
        this.resultMap.put("error", error);
        this.resultMap.put("email", email);
        this.resultMap.put("declined_reason", declinedReason);
        this.resultMap.put("response", responseBody);
        this.finishWithError("");
    }

    /**
     * Picks and starts the next piece of work on each call. After the NFC and consent
     * preliminaries, sections are tried in a fixed order: document, document two, address,
     * consent, face. For a document-like section, the first call starts the front capture, the
     * next runs the back-side check (skipped for passports), and a later one may start NFC. When
     * no section has work left and no request is in flight, the request is submitted.
     */
    public void startVerificationStep() {
        this.restorePanel = true;
        WebPageState webPageState = SharedPageState.state;
        // A country name, or a non-empty detected country other than the text "null", is taken as the
        // country for the bio-document lookup. Only on the first call does this mark NFC as
        // pending for each document-like step whose country is listed.
        if (webPageState.getCountryName() != null && !webPageState.getCountryName()
                .isEmpty() || webPageState.getDetectedCountry() != null && !webPageState.getDetectedCountry()
                .equalsIgnoreCase(
                        "null") && !webPageState.getDetectedCountry()
                .isEmpty()) {
            if (this.isFirstLoad) {
                this.isFirstLoad = false;
                if (sdkConfig.getRequest()
                        .has("document") && this.isBioDocument()) {
                    this.documentNfcPending = true;
                }
                if (sdkConfig.getRequest()
                        .has("document_two") && this.isBioDocument()) {
                    this.documentTwoNfcPending = true;
                }
                if (sdkConfig.getRequest()
                        .has("address") && this.isBioDocument()) {
                    this.addressNfcPending = true;
                }
            }
        } else if ((webPageState.getDetectedCountry() == null || webPageState.getDetectedCountry()
                .equalsIgnoreCase("null")) && this.isFirstLoad) {
            this.isFirstLoad = false;
            this.documentNfcPending = true;
        }
        if (sdkConfig == null) {
            Log.e(this.logTag, "Error: Please stop and restart your app");
            return;
        }
        // The consent screen is shown once, before any section, when show_consent is 1. The
        // consent screen's callback brings the flow back here.
        if (!this.flowStarted) {
            this.flowStarted = true;
            if (this.consentMode.equalsIgnoreCase("1")) {
                this.showConsentFragment();
                return;
            }
        }
        this.readOnlineOfflineFlags(this.requestJson);
        // After a pause reported by the page state, NFC is armed again for all three document-like
        // sections.
        if (WebPageState.isPaused()) {
            WebPageState.setPaused(false);
            this.documentNfcPending = true;
            this.documentTwoNfcPending = true;
            this.addressNfcPending = true;
        }
        // Document front: the section's modes are read, pickers and fragments are reset, and
        // documentAdditional is false so the proof lands in proof.
        if (sdkConfig.getRequest()
                .has("document") && this.documentPending) {
            this.titleText.setText(R.string.step_document);
            this.stepImages.get(this.stepIndex)
                    .setImageTintList(this.activeTint);
            try {
                this.readOnlineOfflineFlags((JSONObject) sdkConfig.getRequest()
                        .get("document"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.resetStepFlags();
            this.clearFragments();
            this.documentAdditional = false;
            this.documentTwoAdditional = false;
            this.addressAdditional = false;
            this.currentStep = 1;
            this.startCapture();
            this.documentPending = false;
            return;
        }
        // Document back side. For example, backside_proof_required "0" with backsideState "0"
        // skips the back, advances the bar and recurses. backside_proof_required "1", or
        // backsideState "1" from the server, opens the same method's screen for the back. Either
        // way documentAdditional becomes true, so this check runs once.
        if (sdkConfig.getRequest()
                .has("document") && !this.documentPending && !this.documentAdditional && !this.supportedType.equalsIgnoreCase("passport")) {
            this.restorePanel = false;
            try {
                JSONObject document = (JSONObject) sdkConfig.getRequest()
                        .get("document");
                if (!document.has("backside_proof_required") && !this.backsideState.equalsIgnoreCase("1")) {
                    this.advanceProgress();
                    this.documentAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                if (!this.backsideState.equalsIgnoreCase("1") && (document.getString("backside_proof_required") == null || !document.getString("backside_proof_required")
                        .equalsIgnoreCase("1"))) {
                    this.advanceProgress();
                    this.documentAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                this.documentAdditional = true;
                if (this.checkPermissions()) {
                    if (this.uploadMethod.equalsIgnoreCase("capture")) {
                        this.startCameraCapture(this.currentStep, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("upload")) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("record")) {
                        this.startVideoCamera(false, this.currentStep, true);
                    }
                }
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (sdkConfig.getRequest()
                .has("document") && this.documentNfcPending && !this.uploadMethod.equalsIgnoreCase("record")) {
            NfcAdapter nfcAdapter = this.nfcAdapter;
            this.documentNfcPending = false;
            if (nfcAdapter == null) {
                this.startVerificationStep();
                return;
            }
            if (this.supportedType.equalsIgnoreCase("passport") || webPageState.getDocumentType()
                    .equalsIgnoreCase("passport")) {
                this.runOnUiThread(() -> this.startNfcPassportFlow());
                return;
            }
        }
        if (sdkConfig.getRequest()
                .has("document_two") && this.documentTwoPending) {
            this.titleText.setText(R.string.step_document_two);
            this.stepImages.get(this.stepIndex)
                    .setImageTintList(this.activeTint);
            try {
                this.readOnlineOfflineFlags((JSONObject) sdkConfig.getRequest()
                        .get("document_two"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.resetStepFlags();
            this.clearFragments();
            // Starting document two sets documentAdditional, so the document back-side check
            // cannot match on later calls.
            this.documentAdditional = true;
            this.documentTwoAdditional = false;
            this.addressAdditional = false;
            this.currentStep = 4;
            this.startCapture();
            this.documentTwoPending = false;
            return;
        }
        // Second-document back side, with the same rules and example as the document check above.
        if (sdkConfig.getRequest()
                .has("document_two") && !this.documentTwoPending && !this.documentTwoAdditional && !this.supportedType.equalsIgnoreCase("passport")) {
            this.restorePanel = false;
            try {
                JSONObject documentTwo = (JSONObject) sdkConfig.getRequest()
                        .get("document_two");
                if (!documentTwo.has("backside_proof_required") && !this.backsideState.equalsIgnoreCase("1")) {
                    this.advanceProgress();
                    this.documentTwoAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                if (!this.backsideState.equalsIgnoreCase("1") && (documentTwo.getString("backside_proof_required") == null || !documentTwo.getString("backside_proof_required")
                        .equalsIgnoreCase("1"))) {
                    this.advanceProgress();
                    this.documentTwoAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                this.documentTwoAdditional = true;
                if (this.checkPermissions()) {
                    if (this.uploadMethod.equalsIgnoreCase("capture")) {
                        this.startCameraCapture(this.currentStep, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("upload")) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("record")) {
                        this.startVideoCamera(false, this.currentStep, true);
                    }
                }
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (sdkConfig.getRequest()
                .has("document_two") && this.documentTwoNfcPending && !this.uploadMethod.equalsIgnoreCase("record")) {
            NfcAdapter nfcAdapter = this.nfcAdapter;
            this.documentTwoNfcPending = false;
            if (nfcAdapter == null) {
                this.startVerificationStep();
                return;
            }
            if (this.supportedType.equalsIgnoreCase("passport")) {
                this.runOnUiThread(() -> this.startNfcSecondDocumentFlow());
                return;
            }
        }
        if (sdkConfig.getRequest()
                .has("address") && this.addressPending) {
            this.titleText.setText(R.string.step_address);
            this.stepImages.get(this.stepIndex)
                    .setImageTintList(this.activeTint);
            try {
                this.readOnlineOfflineFlags((JSONObject) sdkConfig.getRequest()
                        .get("address"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.resetStepFlags();
            this.clearFragments();
            this.documentAdditional = true;
            this.documentTwoAdditional = true;
            this.addressAdditional = false;
            this.currentStep = 2;
            this.startCapture();
            this.addressPending = false;
            return;
        }
        // Address back side, with the same rules as the document check. Address NFC follows the
        // same pattern.
        if (sdkConfig.getRequest()
                .has("address") && !this.addressPending && !this.addressAdditional && !this.supportedType.equalsIgnoreCase("passport")) {
            this.restorePanel = false;
            try {
                JSONObject address = (JSONObject) sdkConfig.getRequest()
                        .get("address");
                if (!address.has("backside_proof_required") && !this.backsideState.equalsIgnoreCase("1")) {
                    this.advanceProgress();
                    this.addressAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                if (!this.backsideState.equalsIgnoreCase("1") && (address.getString("backside_proof_required") == null || !address.getString("backside_proof_required")
                        .equalsIgnoreCase("1"))) {
                    this.advanceProgress();
                    this.addressAdditional = true;
                    this.startVerificationStep();
                    return;
                }
                this.addressAdditional = true;
                if (this.checkPermissions()) {
                    if (this.uploadMethod.equalsIgnoreCase("capture")) {
                        this.startCameraCapture(this.currentStep, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("upload")) {
                        this.showUpload(this.currentStep, this.verificationMode, this.supportedType, true);
                    } else if (this.uploadMethod.equalsIgnoreCase("record")) {
                        this.startVideoCamera(false, this.currentStep, true);
                    }
                }
                return;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else if (sdkConfig.getRequest()
                .has("address") && this.addressNfcPending && !this.uploadMethod.equalsIgnoreCase("record")) {
            NfcAdapter nfcAdapter = this.nfcAdapter;
            this.addressNfcPending = false;
            if (nfcAdapter == null) {
                this.startVerificationStep();
                return;
            }
            if (this.supportedType.equalsIgnoreCase("passport")) {
                this.runOnUiThread(() -> this.startNfcAddressFlow());
                return;
            }
        }
        if (sdkConfig.getRequest()
                .has("consent") && this.consentPending) {
            this.titleText.setText(R.string.step_consent);
            this.stepImages.get(this.stepIndex)
                    .setImageTintList(this.activeTint);
            try {
                this.readOnlineOfflineFlags((JSONObject) sdkConfig.getRequest()
                        .get("consent"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.resetStepFlags();
            this.clearFragments();
            this.documentAdditional = true;
            this.documentTwoAdditional = true;
            this.addressAdditional = true;
            this.currentStep = 3;
            try {
                JSONObject consent = (JSONObject) sdkConfig.getRequest()
                        .get("consent");
                // supported_types is searched as text for printed and handwritten. Exactly one
                // match sets that kind as the consent type, while both or neither give both. For
                // example, an array holding only printed gives printed, and an empty array gives
                // both. A missing supported_types throws before any change, and the consent type
                // stays as it was.
                if (consent.get("supported_types")
                        .toString()
                        .contains("printed")) {
                    ++this.consentCount;
                    this.proofTypeLabel = "printed";
                }
                if (consent.get("supported_types")
                        .toString()
                        .contains("handwritten")) {
                    ++this.consentCount;
                    this.proofTypeLabel = "handwritten";
                }
                if (this.consentCount == 1) {
                    SharedPageState.state.setConsentType(this.proofTypeLabel);
                    this.consentCount = 0;
                    this.proofTypeLabel = "";
                } else {
                    this.consentCount = 0;
                    this.proofTypeLabel = "";
                    SharedPageState.state.setConsentType("both");
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.startCapture();
            this.consentPending = false;
            return;
        }
        // Face is the last section tried, so a face proof is always taken after any document,
        // address or consent proofs in the same request.
        if (sdkConfig.getRequest()
                .has("face") && this.facePending) {
            this.titleText.setText(R.string.step_face);
            this.stepImages.get(this.stepIndex)
                    .setImageTintList(this.activeTint);
            try {
                this.readOnlineOfflineFlags((JSONObject) sdkConfig.getRequest()
                        .get("face"));
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
            this.resetStepFlags();
            this.clearFragments();
            this.documentAdditional = true;
            this.documentTwoAdditional = true;
            this.addressAdditional = true;
            this.currentStep = 0;
            this.startCapture();
            this.facePending = false;
            return;
        }
        // Nothing is left to capture. show_consent is set to "0" in the outgoing request, the
        // loading layout is shown, the step header is hidden and the request is submitted.
        if (!ShuftiVerifyActivity.isRequestInFlight) {
            if (this.requestJson != null) {
                try {
                    this.requestJson.put("show_consent", "0");
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }

            runOnUiThread(() -> showNfcLayout());
            webPageState.getHeaderView()
                    .setVisibility(View.GONE);
            this.submitRequest(this.requestJson);
        }
    }

    /**
     * Adds the country picker, which receives this activity as its listener through newInstance,
     * and pushes tag_country_frag. Backing onto it later clears the country again.
     */
    public void showCountryFragment(int step, String type, String imageType) {
        AppUtils.trackEvent("SPMOB25", null);
        CountrySelectionFragment countrySelectionFragment = CountrySelectionFragment.newInstance(
                this, step, type, imageType);
        SharedPageState.state.getHistory()
                .add("tag_country_frag");
        FragmentUtils.addFragment(this, countrySelectionFragment, R.id.fragment_container, "tag_country_frag");
    }

    /**
     * Shows the retry dialog when no network is available or the device check fails, and otherwise
     * does nothing.
     */
    void checkDeviceSupport() {
        if (!VerificationRequest.isNetworkAvailable(this) || !AppUtils.isDeviceSupported(this)) {
            this.showTimeoutDialog();
        }
    }

    /**
     * Adds the automatic capture screen for the section, with this activity as its result
     * listener. backSide asks for the back of the document. tag_camera_frag is pushed for
     * onBackPressed.
     */
    public void startCameraCapture(int step, String supportedType, boolean backSide) {
        logEvent("SPMOB27", ": auto_Capture Mode");
        VerificationCaptureFragment verificationCaptureFragment = VerificationCaptureFragment.newInstance(step, supportedType, backSide);
        verificationCaptureFragment.setContext(this);
        verificationCaptureFragment.setResultListener(this);
        SharedPageState.state.getHistory()
                .add("tag_camera_frag");
        FragmentUtils.addFragment(this, verificationCaptureFragment, R.id.fragment_container, "tag_camera_frag");
    }

    /**
     * Close-only dialog. Close hands the permission.denied map to the host and finishes.
     */
    public void showPermissionDeniedDialog() {
        try {
            Dialog dialog = new Dialog(this);
            showDialog(dialog,
                    getString(R.string.permission_title),
                    getString(R.string.permission_message),
                    "",
                    getString(R.string.button_close), View.GONE, View.VISIBLE);
            dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (ShuftiVerifyActivity.sdkConfig != null && ShuftiVerifyActivity.sdkConfig.getActionListener() != null) {
                        ShuftiVerifyActivity.this.applyDisplayConfig();
                        ShuftiVerifyActivity.sdkConfig.getActionListener()
                                .onResult(ShuftiVerifyActivity.this.resultMap);
                    }
                    ShuftiVerifyActivity.this.finish();
                }
            });
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Adds the proof selector for the section and type, with the verification mode deciding which
     * methods it offers. This activity is its listener. tag_prof_sel_frag is pushed so that
     * onBackPressed can reset the step-started flags.
     */
    public void showProfileSelection(int step, String type) {
        AppUtils.trackEvent("SPMOB23", null);
        ProofSelectorFragment proofSelectorFragment = ProofSelectorFragment.newInstance(
                step, type, this.verificationMode);
        proofSelectorFragment.setListener(this);
        SharedPageState.state.getHistory()
                .add("tag_prof_sel_frag");
        FragmentUtils.addFragment(this, proofSelectorFragment, R.id.fragment_container, "tag_prof_sel_frag");
    }

    /**
     * Adds the result screen, whose listener is this activity, and pushes tag_res_frag.
     * onBackPressed and onCloseRequestedDialog check for this tag so that they keep the server's
     * answer.
     */
    public void showResponseFragment(String title, String message, String privacy) {
        ResultFragment resultFragment = ResultFragment.newInstance(title, message, privacy);
        resultFragment.setListener(this);
        SharedPageState.state.getHistory()
                .add("tag_res_frag");
        FragmentUtils.addFragment(this, resultFragment, R.id.fragment_container, "tag_res_frag");
    }

    /**
     * Listener for the NFC socket. Only onMessage moves the flow on; open, close and failure only
     * send analytics. The two close reasons this class sends count as normal closes, and any other
     * reason is reported as an error.
     */
    private class SocketListener
            extends WebSocketListener {
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            String event = "", message = "";
            if (!reason.equals("sp_sdk_timeout") && !reason.equals("sp_sdk_received")) {
                event = "SPMOB19";
                message = "onClosed: " + reason;
            } else {
                event = "SPMOB36";
                message = null;
            }
            AppUtils.trackEvent(event, message);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
            super.onFailure(webSocket, throwable, response);
            String event = "SPMOB19";
            String message = null;
            if (response != null) {
                message = "onFailure: " + response.message();
            } else {
                message = "onFailure";
            }
            // A failure only reports. The flow continues through the ten-second timeout in
            // sendNfcRequest, which still finds the latch idle.
            AppUtils.trackEvent(event, message);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {
                // Only the first message passes the latch, and the timeout sets the same latch, so
                // whichever comes first wins. Nothing runs once the activity is finishing.
                if (ShuftiVerifyActivity.this.websocketState.equalsIgnoreCase("idle")) {
                    ShuftiVerifyActivity.this.websocketState = "received";
                    ShuftiVerifyActivity.this.responseJson = new JSONObject(text);
                    if (!ShuftiVerifyActivity.this.isFinishing()) {
                        ShuftiVerifyActivity.this.runOnUiThread(ShuftiVerifyActivity.this::handleNfcResult);
                    }
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            AppUtils.trackEvent("SPMOB35", null);
        }
    }

    /**
     * Web view client for the verification page. It hides the loading layout when a page finishes,
     * and treats the fixed redirect address set in onCreate as the end of the page flow by calling
     * checkInternet.
     */
    public class PageWebViewClient
            extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            ShuftiVerifyActivity.this.loadingLayout.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (url.equalsIgnoreCase("https://www.dummyurl.com/")) {
                ShuftiVerifyActivity.this.checkInternet();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (url.equalsIgnoreCase("https://www.dummyurl.com/")) {
                ShuftiVerifyActivity.this.checkInternet();
            } else if (url.contains("service.example/privacy-policy")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        url));
                ShuftiVerifyActivity.this.startActivity(
                        intent);
            } else {
                webView.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Network callback registered in onResume. A loss disables frame uploads, sets networkLost and
     * shows the no-internet dialog on the main thread. A later onAvailable enables uploads again,
     * and creates a ConnectionRecovery only after a loss. The callbacks arrive off the main
     * thread, which is why the dialog is posted with runOnUiThread.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        private void runTimeoutCheck() {
            try {
                ShuftiVerifyActivity.this.showTimeoutDialog();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void onAvailable(Network network) {
            SharedPageState.state.setFrameUploadEnabled(true);
            if (ShuftiVerifyActivity.this.networkLost) {
                ShuftiVerifyActivity.this.networkLost = false;
                new ConnectionRecovery();
            }
        }

        @Override
        public void onLost(Network network) {
            ShuftiVerifyActivity.this.networkLost = true;
            SharedPageState.state.setFrameUploadEnabled(false);
            ShuftiVerifyActivity.this.runOnUiThread(() -> runTimeoutCheck());
        }
    };
}

/*
 * Runs a verification flow inside a WebView. onCreate reads credentials and a request body from a
 * cached config, and startVerification submits that body. The network callbacks then either load
 * the returned verification URL or show a result dialog. When the page navigates to the redirect
 * URL that onCreate put in the request, checkRequestStatus asks for the final status, and
 * onReceiveRequestStatus passes the resultData map to the configured listener before the activity
 * finishes. The static isVerifying flag, loadingView and instance are shared across instances, and
 * a process-wide crash handler is swapped in on create and put back on destroy.
 */
package com.solvania.sdk.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;
import sdk.R;
import app.ui.fragments.ObjectCache;
import verify.sdk.core.listeners.ResultListener;
import verify.sdk.core.listeners.VerificationListener;
import verify.sdk.core.models.SdkConfig;
import verify.sdk.core.network.VerificationRequest;
import app.webview.SharedPageState;
import app.webview.WebPageState;
import verify.sdk.core.utils.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShuftiVerifyActivityOnsite extends AppCompatActivity implements VerificationListener, ResultListener {
    /**
     * Tag for Log calls; it is taken from the ShuftiVerifyActivity class, not from this one.
     */
    private final String logTag = ShuftiVerifyActivity.class.getSimpleName();
    private SdkConfig sdkConfig;
    private WebView verificationWebView;
    /**
     * Callback of the page's pending file chooser. It is answered once in onActivityResult and
     * then cleared, or answered with null when a new chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Public and static, so other code can toggle the loader; it points at the view of the most
     * recently created instance.
     */
    public static RelativeLayout loadingView;
    /**
     * Absolute path of the last temp file made by createImageFile or createVideoFile;
     * onActivityResult falls back to it when the camera returns no URI.
     */
    private String mediaFilePath;
    /**
     * Request code for requestMediaPermissions; onRequestPermissionsResult only handles results
     * carrying this code.
     */
    private final int permissionRequestCode = 100;
    /**
     * WebView that shows the loading HTML behind the verification page.
     */
    private static WebView htmlWebView;
    /**
     * Result map handed to the action listener; each result path clears it and then fills its own
     * keys.
     */
    private HashMap<String, String> resultData;
    /**
     * Reference of the current request, taken from server replies; checkRequestStatus and the
     * cancel result both use it.
     */
    private String reference = "";
    /**
     * Chosen per file-chooser request from its accept types; it keeps its previous value when a
     * request lists no types.
     */
    private boolean useVideoCapture = false;
    /**
     * Static, so it outlives a single instance; onCreate only submits a new request while it is
     * false.
     */
    public static boolean isVerifying;
    /**
     * When true, onShowFileChooser launches the camera intent directly instead of the chooser.
     */
    private boolean useStrictMode = false;

    /**
     * Request body sent by startVerification; onCreate replaces it with the config's request and
     * adds redirect and source fields.
     */
    private JSONObject requestJson;
    /**
     * Credentials copied from the config in onCreate; any of them stays null when the config lacks
     * that key.
     */
    private String clientId = null;
    private String secretKey = null;
    private String accessToken = null;
    /**
     * Default handler found when the crash reporter was installed; the reporter forwards crashes
     * to it, and onDestroy restores it.
     */
    private Thread.UncaughtExceptionHandler previousCrashHandler;
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static ShuftiVerifyActivityOnsite instance;
    /**
     * FileProvider authority built from the package name; it must match a registered provider, or
     * getUriForFile throws for the capture files.
     */
    private static String fileProviderAuthority;
    /**
     * Last dialog built by showResultDialog; the dialog click handlers dismiss it if it is still
     * showing.
     */
    private AlertDialog alertDialog;


    /**
     * Returns the class name of the top stack frame, or "" when the stack trace is empty or
     * absent; each lookup is guarded on its own so a missing frame only leaves that name empty.
     */
    private String getThrowingClassName(Throwable e) {
        String resultClassName = "", causeClassName = "";

        // get proper class name from top level exception calling stack trace
        try {
            resultClassName = e.getStackTrace()[0].getClassName();
        } catch (Exception exp) {
        }

        // try to get proper class name from inner exception
        try {
            // A null cause throws here and is caught, leaving causeClassName as "".
            causeClassName = e.getCause().getStackTrace()[0].getClassName();
        } catch (Exception exp2) {
        }

        // prefer the inner exception class name when it is not empty and belongs to the SDK package
        if (!causeClassName.isEmpty() && causeClassName.contains("com.shufti.shuftipro"))
            resultClassName = causeClassName;

        return resultClassName;
    }

    /**
     * Calls the listener with resultData, then finishes. When addToResult is false, errorMessage
     * is ignored and the map is sent as the caller left it.
     */
    private void finishWithResult(String errorMessage, boolean addToResult) {
        if (addToResult)
            resultData.put("error", errorMessage);

        if (sdkConfig != null && sdkConfig.getActionListener() != null)
            sdkConfig.getActionListener().onResult(resultData);

        // A pending event keeps the activity open for 2000 ms after the listener has run; any
        // other event, or no event, finishes at once.
        if (resultData.get("event") != null && resultData.get("event").equalsIgnoreCase("request.pending")) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        } else {
            finish();
        }
    }

    /**
     * The loader is shown before the request. When submit returns false, no callback will
     * arrive, so the flag and result are reset here and a dialog is shown. The listener is called
     * only when that dialog is closed.
     */
    private void startVerification(JSONObject jsonRequestBody) {
        // Set before submitting, so an onCreate that runs during the request does not submit a
        // second time.
        isVerifying = true;
        loadingView.setVisibility(View.VISIBLE);
        try {
            // Marks a request as pending in the shared page state before the submit call.
            SharedPageState.state.setPendingFlag(true);
            boolean requestSent;
            // A paused page state uses the fixed endpoint; otherwise the URL comes from
            // WebPageState.getEndpoint().
            if (WebPageState.isPaused()){
                requestSent = VerificationRequest.create(clientId,secretKey,accessToken).submit("https://api.verification-service.example/service/real_time/verification",jsonRequestBody,this,this);
            }else {
                requestSent = VerificationRequest.create(clientId,secretKey,accessToken).submit(WebPageState.getEndpoint(),jsonRequestBody,this,this);
            }

            // On success, the result comes back through onReceiveVerificationResult or
            // onReceiveStatus, which both reset isVerifying.
            if (!requestSent) {
                isVerifying = false;
                resultData.clear();
                resultData.put("reference", "");
                resultData.put("event", "");
                resultData.put("error", "No Internet Connection");
                showResultDialog(getString(R.string.no_internet_connection), getString(R.string.no_internet_connection), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sdkConfig != null && sdkConfig.getActionListener() != null)
                            sdkConfig.getActionListener().onResult(resultData);
                        // alertDialog is assigned on the UI thread when the dialog is shown, so it
                        // is set by the time the close button can be pressed.
                        if (  alertDialog.isShowing()){
                            alertDialog.dismiss();
                        }
                        finish();
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onReceiveVerificationResult(String response) {
        // Mark verification as complete
        isVerifying = false;
        // The map stays empty on this path, so the listener called from the error dialog receives
        // an empty map.
        resultData.clear();
        String errorMessage = "", verificationUrl = "";

        try {
            // Each field is read in its own try, so one bad field leaves only that value as its
            // default "" and the rest are still read.
            JSONObject responseObject = new JSONObject(response);
            if(responseObject.has("reference")){
                try{
                    this.reference = responseObject.getString("reference");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObject.has("error")) {
                try{
                    errorMessage = responseObject.getString("error");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }

            if (responseObject.has("verification_url")) {
                try{
                    verificationUrl = responseObject.getString("verification_url");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // A non-empty verification_url opens the web flow; otherwise the error text, possibly
            // "", is shown and the flow ends when the dialog is closed.
            if (verificationUrl != null && !verificationUrl.isEmpty()) {
                loadVerificationUrl(verificationUrl);

            } else {
                showResultDialog(getString(R.string.alert_title), "" + errorMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (sdkConfig != null && sdkConfig.getActionListener() != null)
                            sdkConfig.getActionListener().onResult(resultData);
                        if (  alertDialog.isShowing()){
                            alertDialog.dismiss();
                        }
                        finish();
                    }
                });
            }

        } catch (JSONException e) {
            // A reply that is not JSON is only printed: no dialog, no listener call, and the
            // loader stays visible.
            e.printStackTrace();
        }
    }

    /**
     * A null response returns right after resultData is cleared. In every other case the dialog is
     * shown, even when errorMessage is ""; a reply that is not JSON is shown as the error.
     */
    @Override
    public void onReceiveStatus(String response) {
        // marks verification result as complete
        isVerifying = false;
        resultData.clear();
        String errorMessage = "", verificationUrl = "", reference = "", event = "", verificationResult = "", verificationData = "";
        // resultData has already been cleared at this point, so a null response leaves it empty
        // and shows nothing.
        if (response == null) return;

        try {
            JSONObject responseObject = new JSONObject(response);

            if (responseObject.has("reference")) {
                try{
                    reference = responseObject.getString("reference");
                    // The reference is also stored on the activity so that later status checks and
                    // cancel results can use it.
                    this.reference = reference;
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }

            if (responseObject.has("event")) {
                try{
                    event = responseObject.getString("event");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObject.has("error")) {
                try{
                    // The error field is expected to hold JSON text with a message key; for
                    // example, an error of {"message":"Expired"} gives errorMessage "Expired". A
                    // plain string fails to parse here and leaves errorMessage as "".
                    JSONObject errorObj = new JSONObject(responseObject.getString("error"));
                    errorMessage = errorObj.getString("message");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObject.has("verification_url")) {
                try{
                    verificationUrl = responseObject.getString("verification_url");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObject.has("verification_result")) {
                try{
                    verificationResult = responseObject.getString("verification_result");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObject.has("verification_data")) {
                try{
                    verificationData = responseObject.getString("verification_data");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            // Every key is written even when absent from the reply, so the listener always finds
            // these seven keys, with "" for missing ones.
            resultData.put("reference", reference);
            resultData.put("event", event);
            resultData.put("error", errorMessage);
            resultData.put("verification_url", verificationUrl);
            resultData.put("verification_result", verificationResult);
            resultData.put("verification_data", verificationData);
            resultData.put("response", response);

        } catch (JSONException e) {
            e.printStackTrace();
            // Not JSON: "Internet Connection Failed", "timeout" or "apiTimeout" from the request.
            errorMessage = response;
            // On this path resultData holds only the error key.
            resultData.put("error", response);
        }
            // Shown on both the JSON path and the non-JSON path; closing it reports resultData and
            // finishes.
            showResultDialog(getString(R.string.alert_title), "" + errorMessage, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sdkConfig != null && sdkConfig.getActionListener() != null)
                        sdkConfig.getActionListener().onResult(resultData);
                    if (  alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    finish();
                }
            });
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onUploadProgress(int code) {

    }

    /**
     * Called after checkRequestStatus; it reports the final status without a dialog.
     */
    @Override
    public void onReceiveRequestStatus(String response) {
        resultData.clear();
        // A null response returns with the map cleared and without finishing, so the activity
        // stays open.
        if (response == null) return;
        JSONObject responseObj = new JSONObject();
        String reference = "", event = "", error = "", email = "", declinedReason = "", responseText = "";
        try {
            try {
                // A reply that is not JSON leaves responseObj empty, so every field stays "" and
                // only the response key carries the raw text.
                responseObj = new JSONObject(response);
            } catch (Exception ignored) {

            }
            if (responseObj.has("reference")) {
                try{
                    reference = responseObj.getString("reference");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObj.has("event")) {
                try{
                    event = responseObj.getString("event");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObj.has("error")) {
                try{
                    error = responseObj.getString("error");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObj.has("email")) {
                try{
                    email = responseObj.getString("email");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            if (responseObj.has("declined_reason")) {
                try{
                    declinedReason = responseObj.getString("declined_reason");
                }
                catch (JSONException e){
                    e.printStackTrace();
                }

            }
            responseText = response;

        } catch (Exception ex) {
            Log.e(logTag, "response parsing error: onReceiveRequestStatus");
            ex.printStackTrace();
            // on a parsing failure the raw response is reported as the error
            error = response;
        }

        // The keys are written in every non-null case, with "" for fields the reply lacks.
        resultData.put("reference", reference);
        resultData.put("event", event);
        resultData.put("error", error);
        resultData.put("email", email);
        resultData.put("declined_reason", declinedReason);
        resultData.put("response", responseText);
        // When the reply's event is "request.pending", finishWithResult delays finish by 2000 ms.
        finishWithResult("", false);
    }

    /**
     * Hides the loader and shows a result dialog. dialogTitle picks the icon and text: "Success"
     * and "Failure", in any case, show fixed status strings; any other value shows title with the
     * failure icon.
     */
    private void showResultDialog(String dialogTitle, String title, View.OnClickListener onClickListener) {
        loadingView.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Pass null as the parent view because its going in the dialog layout
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_result, null);
        // set layout to dialog
        builder.setView(dialogView);

        TextView status = dialogView.findViewById(R.id.status_text);
        ImageView cancelButton = dialogView.findViewById(R.id.close_button);
        ImageView showStatus = dialogView.findViewById(R.id.status_image);

        if (dialogTitle.equalsIgnoreCase("Success")) {
            showStatus.setImageResource(R.drawable.ic_success);
            status.setText(R.string.status_success);
        } else if (dialogTitle.equalsIgnoreCase("Failure")) {
            showStatus.setImageResource(R.drawable.ic_failure);
            status.setText(R.string.status_failure);
        } else {
            showStatus.setImageResource(R.drawable.ic_failure);
            status.setText(title);
        }

        // Show the alert dialog on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built on the UI thread because the callers include network callbacks.
                alertDialog = builder.create();
                alertDialog.setCancelable(true);
                alertDialog.setCanceledOnTouchOutside(false);
                // Back or another cancel runs the close button's click, so a cancel reports and
                // finishes exactly as pressing close would.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelButton.performClick();
                    }
                });
                alertDialog.show();

            }
        });
        // Set after the show runnable is queued; if the caller is already on the UI thread, the
        // dialog is up before this line, but no click can run before it.
        cancelButton.setOnClickListener(onClickListener);
    }

    @SuppressLint("ResourceAsColor")
    private void showCancelDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_confirm);
            // Not cancelable, so back cannot dismiss it without a choice.
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            Button retry = dialog.findViewById(R.id.retry_button);
            Button cancel = dialog.findViewById(R.id.cancel_button);
            TextView dialog_title = dialog.findViewById(R.id.dialog_title);
            TextView dialog_message = dialog.findViewById(R.id.dialog_message);

            dialog_title.setText(getString(R.string.cancel_dialog_title));
            dialog_message.setText(getString(R.string.cancel_dialog_message));
            retry.setText(getString(R.string.retry_button));
            cancel.setText(getString(R.string.cancel_button));

            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The page is destroyed before the result is sent, so nothing on it can run
                    // after the cancel.
                    verificationWebView.destroy();
                    if (sdkConfig != null && sdkConfig.getActionListener() != null) {
                        resultData.clear();
                        resultData.put("reference", reference);

                        // Builds a response body in the server's shape, with event
                        // verification.cancelled and the last known reference, so listeners can
                        // parse it like a real reply.
                        JSONObject responseJson = new JSONObject();
                        try {
                            responseJson.put("reference", reference);
                            responseJson.put("event", "verification.cancelled");
                            responseJson.put("country", "");
                            responseJson.put("proofs", new JSONObject());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        resultData.put("response", responseJson.toString());
                        resultData.put("event", "verification.cancelled");
                        resultData.put("error", "");
                        resultData.put("email", "");
                        resultData.put("decline_reason", "");
                        sdkConfig.getActionListener().onResult(resultData);
                    }
                    // Reset and finish run even when no listener is configured.
                    isVerifying = false;
                    finish();
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests only the permissions still missing; when all are granted, no request is made and
     * onRequestPermissionsResult is not called.
     */
    private void requestMediaPermissions() {

        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO);

        List<String> permissions = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }

        // S_V2 is API 32: up to that level write storage is requested, and from API 33 video read
        // access is requested instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }


        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
        }
    }

    /**
     * This replaces the process-wide default handler, so it covers every thread and not only this
     * activity. It is installed again on each onCreate. After the report the crash goes on to the
     * handler replaced here, which onDestroy puts back.
     */
    private void installCrashReporter() {
        // Saved before replacing, so crashes can be chained on and onDestroy can restore it.
        previousCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {

                String throwingClassName = getThrowingClassName(throwable);
                String threadName = thread.getName();
                String threadStack = Arrays.toString(thread.getStackTrace());
                String causeMsg = throwable.getMessage();
                String sdkVersion = AppUtils.getAppVersion();
                String deviceId = AppUtils.getSessionTag();
                String deviceModel = AppUtils.getDeviceModel();
                // The report is built with the client id and empty secret and token, along with
                // the current page URL and share text from the shared page state.
                VerificationRequest.create(clientId,"","").reportCrash(ShuftiVerifyActivityOnsite.this, threadName, throwable, causeMsg, deviceModel, deviceId, sdkVersion, throwingClassName, threadStack, SharedPageState.state.getUrl(), SharedPageState.state.getShareText());
                if (previousCrashHandler != null) {
                    previousCrashHandler.uncaughtException(thread, throwable);
                }

            }
        });
    }

    /**
     * Creates a .jpg temp file in the app-specific pictures folder and records its path in
     * mediaFilePath. createTempFile appends its own unique digits after the time-stamped prefix,
     * so two captures in the same second still get different files.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);

        mediaFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Same as createImageFile but with an MP4_ prefix and .mp4 suffix; videos also go in the
     * pictures folder.
     */
    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "MP4_" + timeStamp + "_";

        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".mp4", storageDir);

        mediaFilePath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Returns the live activity, or null before onCreate and after onDestroy.
     */
    public static ShuftiVerifyActivityOnsite getInstance() {
        return instance;
    }

    /**
     * Matches only scheme and host, ignoring case, so an origin on another port or path of the
     * same host still matches. Any null input, or a URL with no host or scheme, gives false.
     */
    private boolean isVerificationOrigin(Uri origin, String verificationUrl) {
        if (origin == null || verificationUrl == null) return false;
        Uri verificationUri = Uri.parse(verificationUrl);
        String host = verificationUri.getHost();
        String scheme = verificationUri.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(origin.getHost())
                && scheme.equalsIgnoreCase(origin.getScheme());
    }

    private void checkRequestStatus() {
        // The credentials are read again from the config rather than from the fields. A false
        // return means the request was not sent, so no onReceiveRequestStatus will follow.
        if (!VerificationRequest.create(getClientId(), getSecretKey(), getAccessToken()).checkStatus(this, reference, this)) {
            isVerifying = false;
            resultData.clear();
            resultData.put("reference", "");
            resultData.put("event", "");
            resultData.put("error", "No Internet Connection");
            showResultDialog(getString(R.string.no_internet_connection), getString(R.string.no_internet_connection), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sdkConfig != null && sdkConfig.getActionListener() != null)
                        sdkConfig.getActionListener().onResult(resultData);
                    if (  alertDialog.isShowing()){
                        alertDialog.dismiss();
                    }
                    finish();
                }
            });
        }
    }

    /**
     * Sets up and loads the verification page. It runs on the UI thread because it is called from
     * the network result callback.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadVerificationUrl(String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                verificationWebView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                // Asks for camera, audio and media permissions before the page loads, so that a
                // denial can end the flow through onRequestPermissionsResult.
                requestMediaPermissions();
                AppUtils.trackEvent("SPMOB4", null);
                SharedPageState.state.setCategory("Onsite Flow");
                verificationWebView.setWebViewClient(new OnsiteWebViewClient());
                verificationWebView.getSettings().setJavaScriptEnabled(true);
                verificationWebView.getSettings().setAllowFileAccess(true);
                verificationWebView.getSettings().setDomStorageEnabled(true);
                verificationWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                verificationWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Remote WebView debugging is switched on only when the app's debuggable flag is
                // set.
                WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0); // Enable remote debugging in debuggable builds
                CookieManager.getInstance().setAcceptCookie(true);
                verificationWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                verificationWebView.loadUrl(url);
                // The chrome client is set after loadUrl but in the same UI-thread run, so it is
                // in place before the page can make requests.
                verificationWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onPermissionRequest(PermissionRequest request) {
                        // Grants every requested resource, such as camera or microphone, only to
                        // pages whose scheme and host match the verification URL; every other
                        // origin is denied.
                        if (isVerificationOrigin(request.getOrigin(), url)) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }

                    @Override
                    public boolean onShowFileChooser(
                            WebView webView, ValueCallback<Uri[]> filePathCallback,
                            WebChromeClient.FileChooserParams fileChooserParams) {

                        // Double check that we don't have any existing callbacks
                        if (ShuftiVerifyActivityOnsite.this.filePathCallback != null)
                            ShuftiVerifyActivityOnsite.this.filePathCallback.onReceiveValue(null);

                        ShuftiVerifyActivityOnsite.this.filePathCallback = filePathCallback;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String[] acceptTypes = fileChooserParams.getAcceptTypes();
                            if (acceptTypes.length > 0) {
                                if (Arrays.asList(acceptTypes).contains("video/*"))
                                    useVideoCapture = true;
                                else
                                    useVideoCapture = false;
                            }
                        }

                        // Set up the intent to capture a new image or video
                        Intent pictureIntent;
                        if (!useVideoCapture) {
                            pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Create the File where the photo should go
                                File photoFile = null;
                                try {
                                    photoFile = createImageFile();
                                    pictureIntent.putExtra("PhotoPath", mediaFilePath);
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    Log.e(logTag, "Unable to create Image File", ex);
                                }

                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    // The camera writes into the temp file through a FileProvider
                                    // content URI; without this extra, onActivityResult relies on
                                    // the returned data or the thumbnail.
                                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this,
                                                    fileProviderAuthority,
                                                    photoFile));
                                }
                            }
                        } else {
                            // For video capture
                            pictureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            if (pictureIntent.resolveActivity(getPackageManager()) != null) {
                                // Create the File where the video should go
                                File photoFile = null;
                                try {
                                    photoFile = createVideoFile();
                                    pictureIntent.putExtra("PhotoPath", mediaFilePath);
                                } catch (IOException ex) {
                                    // Error occurred while creating the File
                                    Log.e(logTag, "Unable to create Image File", ex);
                                }

                                // Continue only if the File was successfully created
                                if (photoFile != null) {
                                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            FileProvider.getUriForFile(ShuftiVerifyActivityOnsite.this,
                                                    fileProviderAuthority,
                                                    photoFile));
                                }
                            }
                        }

                        // Set up the intent to get an existing image
                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        // Photo mode lets the picker return any type; video mode limits it to
                        // videos.
                        if (!useVideoCapture)
                            contentSelectionIntent.setType("*/*"); // allow document picker to select documents too
                        else
                            contentSelectionIntent.setType("video/*");  //only videos


                        // Set up the intents for the camera.
                        Intent[] intentArray = new Intent[]{pictureIntent};


                        // Create a chooser intent to select the  source to get image
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        // The chooser offers the content picker, with the camera intent as an
                        // extra option.
                        chooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        // In strict mode an empty VM policy is installed and the camera is opened
                        // directly, skipping the chooser; if that throws, the chooser below is
                        // used instead.
                        if (useStrictMode) {
                            try {
                                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                                StrictMode.setVmPolicy(builder.build());
                                startActivityForResult(pictureIntent, 1);
                                return true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Launch the chooser activity
                        startActivityForResult(chooserIntent, 1);

                        // Returning true tells the WebView the callback is now owned here and will
                        // be answered in onActivityResult.
                        return true;
                    }
                });
            }
        });
    }

    @SuppressLint("ResourceAsColor")
    public void showPermissionDeniedDialog(String message, String positiveButton) {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_confirm);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(false);
            Button retry = dialog.findViewById(R.id.retry_button);
            Button cancel = dialog.findViewById(R.id.cancel_button);
            TextView dialog_title = dialog.findViewById(R.id.dialog_title);
            TextView dialog_message = dialog.findViewById(R.id.dialog_message);

            dialog_title.setText(getString(R.string.alert_title));
            dialog_message.setText(message);
            retry.setVisibility(View.GONE);
            cancel.setText(positiveButton);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    finishWithResult("", false);
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Answers the page's file chooser for request code 1. Other codes go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1 && filePathCallback != null) {
            Uri[] pathArray = null;
            // A cancelled or failed result leaves pathArray null, and null is passed to the page.
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    // If there is not data, then we may have taken a photo
                    if (mediaFilePath != null) {
                        // The camera was given EXTRA_OUTPUT, so a null intent means the file at
                        // mediaFilePath holds the capture.
                        pathArray = new Uri[]{Uri.parse("file:" + mediaFilePath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        pathArray = new Uri[]{Uri.parse(dataString)};
                    }
                }

                // Fallback order: the returned data URI, then the last temp file, then the small
                // bitmap in the extras saved by saveThumbnail.
                if (pathArray == null) {
                    if (mediaFilePath != null)
                        pathArray = new Uri[]{Uri.parse("file:" + mediaFilePath) };
                    else {
                        // Extract the data returned from the camera
                        Bitmap imageBitmap = (Bitmap) intent.getExtras().get("data");
                        Uri uri = saveThumbnail(getApplicationContext(), imageBitmap);
                        pathArray = new Uri[]{uri};
                    }
                }

            }

            filePathCallback.onReceiveValue(pathArray);
            // Cleared so that a later result with code 1 is not delivered to a finished chooser.
            filePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * Back never closes the activity directly; it always asks through the cancel dialog.
     */
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the views inflate with it. Icon tint mode "1"
        // selects the variant theme and loader color.
        setTheme(SharedPageState.state.getIconTintMode().equals("1") ? R.style.theme_variant : R.style.theme_default);
        // Locked to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_onsite);

        AppUtils.applyInsets(findViewById(android.R.id.content).getRootView());
        SharedPageState.state.setCategory("Onsite loading");
        // Published before the config is read, so getInstance works during the rest of onCreate.
        instance = this;

        fileProviderAuthority = getPackageName() + ".library.file.provider";
        installCrashReporter();

        verificationWebView = this.findViewById(R.id.verification_web_view);
        // Assigned before startVerification, which shows this view.
        loadingView = findViewById(R.id.loading_layout);
        htmlWebView = this.findViewById(R.id.html_web_view);
        resultData = new HashMap<>();
        requestJson = new JSONObject();

        if (SharedPageState.state.getIconTintMode().equals("1")) {
            int color = getResources().getColor(R.color.loader_background);
            htmlWebView.setBackgroundColor(color);
        }
        // Shows the local loading page while the request is in flight.
        htmlWebView.loadDataWithBaseURL("", AppUtils.getLoadingHtml(this), "text/html", "UTF-8", "");

        // fix the font scale and density
        Configuration configuration = getResources().getConfiguration();
        // Font scale is forced to 1 and scaledDensity to density, so system font-size settings do
        // not change text size on these screens.
        configuration.fontScale = (float) 1;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        // densityDpi is set from the horizontal pixel density of the display, truncated to an int.
        configuration.densityDpi = (int) getResources().getDisplayMetrics().xdpi;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);

        // Without a cached config, sdkConfig stays null, the request body stays an empty object
        // and the credential checks below are skipped, but startVerification still runs.
        if (ObjectCache.getInstance().contains("key_datas")) {
            sdkConfig = (SdkConfig) ObjectCache.getInstance().get("key_datas");
            requestJson = sdkConfig.getRequest();
        }
        if (getClientId() != null) {
            clientId = getClientId();
        }

        if (getSecretKey() != null) {
            secretKey = getSecretKey();
        }

        if (getAccessToken() != null) {
            accessToken = getAccessToken();
        }

        if (sdkConfig != null && sdkConfig.isStrictMode())
            useStrictMode = true;

        // Credential rule: an access token alone is enough; without one, both client id and secret
        // key are required. For example, no token, client id "abc" and secret "" finishes with the
        // missing secret key error.
        if (sdkConfig != null) {
            useStrictMode = sdkConfig.isStrictMode();

            if ((accessToken == null || accessToken.isEmpty()) &&  (clientId == null || clientId.isEmpty())) {
                // Stop -> `Client ID` is empty
                finishWithResult(getString(R.string.missing_client_id), true);
                return;
            } else if((accessToken == null || accessToken.isEmpty())  && (secretKey == null || secretKey.isEmpty())) {
                // Stop -> `Secret Key` is empty
                finishWithResult(getString(R.string.missing_secret_key), true);
                return;
            }

            try {
                // The page navigates to this URL when the flow ends; OnsiteWebViewClient watches
                // for it and then checks the request status.
                requestJson.put("redirect_url", "https://www.dummyurl.com/");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                requestJson.put("initiated_source", AppUtils.getInitiatedSource());
                requestJson.put("initiated_source_version", AppUtils.getInitiatedSourceVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Skips submitting while a request started by an earlier instance is still in progress.
        if (!isVerifying) {
            startVerification(requestJson);
        }
    }

    @Override
    protected void onDestroy() {
        // Records the last UI category from the shared page state when the screen closes.
        AppUtils.trackEvent("SPMOB9", "UI:"+SharedPageState.state.getCategory());
        super.onDestroy();
        instance = null;
        // Restores the handler saved by installCrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(previousCrashHandler);

    }

    @Override
    protected void onPause() {
        // Stores the session tag in the shared page state each time the activity pauses.
        SharedPageState.state.setTag(AppUtils.getSessionTag());
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every key starts as granted, so permissions that were not requested pass the check. For
        // example, on API 33 only video read access may be asked for, and the write storage key
        // stays granted.
        if (requestCode == permissionRequestCode) {
            Map<String, Integer> permissionResult = new HashMap<>();
            permissionResult.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
            permissionResult.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            permissionResult.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
            permissionResult.put(Manifest.permission.READ_MEDIA_VIDEO, PackageManager.PERMISSION_GRANTED);

            // An empty grantResults, such as from an interrupted request, leaves the flow
            // unchanged.
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    permissionResult.put(permissions[i], grantResults[i]);
                }

                if (!(permissionResult.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        permissionResult.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        permissionResult.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        permissionResult.get(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)) {
                    //Device permission is denied
                    String dialogMessage = getString(R.string.permission_denied_message);
                    String dialogPositiveText = getString(R.string.permission_denied_button);

                    resultData.clear();
                    JSONArray permissionsRequired = new JSONArray();
                    for (String permission : permissions) {
                        permissionsRequired.put(permission);
                    }
                    resultData.put("event", "permission.denied");
                    // Lists every permission in this request, granted or not, as a JSON array
                    // string.
                    resultData.put("required_permissions", permissionsRequired.toString());
                    showPermissionDeniedDialog(dialogMessage, dialogPositiveText);
                }
            }
        }
    }

    /**
     * Reads client_id from the config JSON; it returns null when there is no config or no such
     * key, or when reading it fails.
     */
    public String getClientId() {
        if (sdkConfig != null && sdkConfig.getConfig().has("client_id")) {
            try {
                return sdkConfig.getConfig().getString("client_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Besides returning secret_key, it stores the key in the shared page state on every call.
     */
    public String getSecretKey() {
        if (sdkConfig != null && sdkConfig.getConfig().has("secret_key")) {

            try {
                SharedPageState.state.setSecretKey(sdkConfig.getConfig().getString("secret_key"));
                return sdkConfig.getConfig().getString("secret_key");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /**
     * Returns access_token from the config, or null when there is no config or no such key, or
     * when reading it fails.
     */
    public String getAccessToken() {
        if (sdkConfig != null && sdkConfig.getConfig().has("access_token")) {

            try {
                return sdkConfig.getConfig().getString("access_token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Hides the loader when a page finishes and turns a navigation to the redirect URL into a
     * status check.
     */
    public class OnsiteWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadingView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The redirect URL is set as redirect_url in onCreate; reaching it means the web flow
            // has ended.
            if (url.equalsIgnoreCase("https://www.dummyurl.com/")) {
                checkRequestStatus();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(logTag, description);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for every URL means this method chooses each destination: the status
            // check, an external viewer, or a reload in this same view.
            if (url.equalsIgnoreCase("https://www.dummyurl.com/")) {
                checkRequestStatus();
            } else if (url.contains("verification-service.example/privacy-policy")) {
                // open the privacy policy outside the web view
                Intent openWebURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(openWebURL);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Writes the bitmap as PNG to a fixed file in the app's private profile folder, replacing any
     * earlier thumbnail. PNG ignores the quality value. It returns a file URI for that path even
     * if the write failed.
     */
    public Uri saveThumbnail(Context context, Bitmap bitmap) {
        String fileName = "thumbnail";
        ContextWrapper cw = new ContextWrapper(getApplicationContext());
        File directory = cw.getDir("profile", Context.MODE_PRIVATE);
        if (!directory.exists()) {
            directory.mkdir();
        }
        File path = new File(directory, fileName + ".png");

        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG,
                    100, stream);
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);
        }
        return Uri.parse(String.valueOf(path.toURI()));
    }

}

/*
 * Robolectric tests of the onsite activity, which shows the verification as a web page: the page's
 * file chooser, the cancel dialog and permission answers. open starts the flow with onsite true
 * and waits, on real time, until the page has its WebChromeClient, which the activity sets up only
 * after the service has answered. choose calls onShowFileChooser with a hand-made
 * FileChooserParams and takes the chooser intent the activity started for result. receiveResult
 * then delivers an answer that the activity passes to the page's callback. The cancel and
 * permission dialogs report through the callback shared from FlowTest.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import sdk.R;

/** The onsite flow's page: its file chooser, the cancel dialog and denied permissions. */
@RunWith(RobolectricTestRunner.class)
public class OnsiteScreensTest extends FlowTest {

    /**
     * Set by open and used by every test.
     */
    private ShuftiVerifyActivityOnsite activity;
    /**
     * The activity's verification WebView. Its shadow holds the chrome client and web client the
     * activity installs.
     */
    private WebView page;

    /** Starts the onsite flow and waits until the answered request has set up the page. */
    private void open() throws Exception {
        // The request has a face and a document step, under a reference the tests use to look up
        // what the service stored.
        activity = Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class,
                start("{\"reference\":\"ref-onsite\",\"face\":{},\"document\":{}}", true)).setup().get();
        page = activity.findViewById(R.id.verification_web_view);
        // waitFor idles the main looper while the service answers from another thread, until the
        // chrome client is in place.
        waitFor(() -> shadowOf(page).getWebChromeClient() != null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A minimal FileChooserParams: open mode, no capture and one accepted type. createIntent
     * returns null, so the chooser the tests inspect is the one the activity builds.
     */
    private static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[]{type};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return null;
            }
        };
    }

    /** Opens the page's chooser and returns the intent the activity started for it. */
    private Intent choose(String type, AtomicReference<Uri[]> chosen) {
        // The callback stores the URIs the page would receive. onShowFileChooser returning true
        // shows that the activity took the callback.
        ValueCallback<Uri[]> callback = chosen::set;
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, callback, accepting(type)));
        // Taking the started intent consumes it, so a later choose sees only its own chooser. The
        // asserted request code 1 is what receiveResult later answers.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void fileChooserOffersCameraAndPickerAndHandsTheFileToThePage() throws Exception {
        open();
        // The service stored the redirect URL the activity sent with the request.
        assertEquals(service.request("ref-onsite").optString("redirect_url"), "https://www.dummyurl.com/");
        // Registers an app for the image-capture intent, so the activity finds a camera to offer
        // alongside the picker.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        AtomicReference<Uri[]> first = new AtomicReference<>();
        Intent chooser = choose("image/*", first);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        Parcelable[] cameras = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent photo = (Intent) cameras[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // The camera is given a file-provider URI to write the photo to.
        Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("org.ixterex.threebotlogin.library.file.provider", output.getAuthority());

        // A result with data hands exactly that one URI to the page.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://picked/7")}, first.get());

        // The camera answers with no data: the photo is the file the camera intent was given.
        AtomicReference<Uri[]> second = new AtomicReference<>();
        chooser = choose("image/*", second);
        // The camera intent also carries the photo's file path under PhotoPath. When the camera
        // answers with no data, the page gets "file:" followed by that path.
        String path = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getStringExtra("PhotoPath");
        assertTrue(path.endsWith(".jpg"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{Uri.parse("file:" + path)}, second.get());
    }

    @Test
    public void videoChooserAsksForVideoAndACancelledChooserAnswersNothing() throws Exception {
        open();
        // Starts with an empty array, so the null afterwards shows that the callback was called
        // with null, not that it was never called.
        AtomicReference<Uri[]> chosen = new AtomicReference<>(new Uri[0]);
        Intent chooser = choose("video/*", chosen);
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", picker.getType());
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    @Test
    public void backOpensTheCancelDialogWhichReportsCancelled() throws Exception {
        open();
        activity.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cancel verification?", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The retry button only dismisses the dialog: the activity stays and nothing is reported.
        dialog.findViewById(R.id.retry_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle();
        // The cancel button reports cancelled, with the reference and a JSON response holding the
        // same event, and finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals("verification.cancelled", result.get().get("event"));
        assertEquals("ref-onsite", result.get().get("reference"));
        assertEquals("verification.cancelled", new JSONObject(result.get().get("response")).getString("event"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionsShowTheDialogThenReportPermissionDenied() throws Exception {
        open();
        // The activity asks for its permissions when it opens, with request code 100, before any
        // user action.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        // A zero-filled array means every permission was granted, so no dialog appears.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertNull(ShadowDialog.getLatestDialog());

        int[] denied = new int[asked.requestedPermissions.length];
        // -1 is PERMISSION_DENIED. Denying only the last permission is enough to show the dialog.
        denied[denied.length - 1] = -1;
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, denied);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(result.get());
        dialog.findViewById(R.id.cancel_button).performClick();
        // The report lists all three permissions asked for, as a JSON array string.
        assertEquals("permission.denied", result.get().get("event"));
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.READ_MEDIA_VIDEO\","
                + "\"android.permission.RECORD_AUDIO\"]", result.get().get("required_permissions"));
        assertTrue(activity.isFinishing());
    }
}

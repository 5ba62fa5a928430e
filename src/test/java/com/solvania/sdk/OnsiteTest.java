/*
 * Robolectric tests of the onsite flow's start against the local verification service: the
 * credential check, error answers, the crash handler and the status check after the page
 * redirects. open clears the shared result before each start, so a test that opens several times
 * in a row reads only the latest outcome. closeDialog waits for the result dialog, which appears
 * once an answer or a failure arrives from another thread. It returns the dialog's text and
 * presses close, which hands the result to the callback. Other tests wait on the WebView's shadow
 * for the loaded page URL.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.solvania.sdk.activities.ShuftiVerifyActivityOnsite;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

// Start and redirect of the onsite flow: the request goes to the service, whose page is loaded.
@RunWith(RobolectricTestRunner.class)
public class OnsiteTest extends FlowTest {

    /**
     * Credentials the service accepts, as the tests that load the page show.
     */
    static final String KEYS = "{\"client_id\":\"stand-in-client-id\",\"secret_key\":\"stand-in-secret-key\"}";
    /**
     * A face and a document step under reference ref-o. The service stores the request under that
     * reference, and results report it.
     */
    static final String REQUEST = "{\"reference\":\"ref-o\",\"face\":{},\"document\":{}}";

    private ShuftiVerifyActivityOnsite activity;

    private void open(String request, String credentials) throws Exception {
        // Cleared so an outcome left by an earlier open in the same test cannot satisfy the next
        // check.
        result.set(null);
        activity = Robolectric.buildActivity(ShuftiVerifyActivityOnsite.class, start(request, credentials, "{}", true))
                .setup().get();
    }

    /** The result dialog's text; its close button hands the result to the callback. */
    private String closeDialog() throws InterruptedException {
        // The dialog appears only after the answer or failure arrives from another thread, so the
        // main looper is idled until it shows.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(sdk.R.id.status_text)).getText().toString();
        // Close reports the result and must finish the activity.
        dialog.findViewById(sdk.R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        return text;
    }

    @Test
    public void startSendsRequestAndLoadsVerificationPage() throws Exception {
        // A missing secret key is reported before anything is sent: the activity finishes and the
        // service has seen no request.
        open(REQUEST, "{\"client_id\":\"stand-in-client-id\"}");
        assertEquals("Secret key is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());
        assertTrue(service.requests().isEmpty());

        open(REQUEST, KEYS);
        WebView page = activity.findViewById(sdk.R.id.verification_web_view);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page is served by the same service: its URL is the service URL with the verification
        // path replaced by /verify/.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(service.url().replace("/service/real_time/verification", "/verify/")));
        assertEquals("https://www.dummyurl.com/", service.request("ref-o").getString("redirect_url"));
    }

    @Test
    public void errorAnswerOrNoConnectionShowsDialogWhoseCloseReports() throws Exception {
        // A wrong secret key gets an unauthorized answer. Its message is shown in the dialog and
        // its event is reported.
        open(REQUEST, "{\"client_id\":\"stand-in-client-id\",\"secret_key\":\"wrong\"}");
        assertEquals("The client id or secret key is invalid.", closeDialog());
        assertEquals("request.unauthorized", result.get().get("event"));

        // With the service stopped, the request fails to connect and the error is reported.
        service.stop();
        open(REQUEST, KEYS);
        assertEquals("Internet Connection Failed", closeDialog());
        assertEquals("Internet Connection Failed", result.get().get("error"));

        // With no active network the flow reports no connection without trying the request. This
        // runs last because the network stays unset for the rest of the test.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        open(REQUEST, KEYS);
        assertEquals("No Internet Connection", closeDialog());
        assertEquals("No Internet Connection", result.get().get("error"));
    }

    @Test
    public void crashIsReportedThenHandedOnUntilTheActivityIsGone() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Stands for the handler the process had before. The activity installs its own handler,
        // which passes errors on to this one.
        Thread.UncaughtExceptionHandler process = (thread, error) -> handedOn.add(error);
        Thread.setDefaultUncaughtExceptionHandler(process);
        ActivityController<ShuftiVerifyActivityOnsite> controller = Robolectric.buildActivity(
                ShuftiVerifyActivityOnsite.class, start(REQUEST, KEYS, "{}", true)).setup();
        // Waits until the flow has reached the service, before raising the crash.
        waitFor(() -> !service.requests().isEmpty());
        Error error = new StackOverflowError("deep");
        // Calls the handler that is now the default, the activity's, as an uncaught error would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        waitFor(() -> !service.crashReports().isEmpty());
        assertEquals("deep", service.crashReports().get(0).getString("message"));
        // The error is reported to the service and then passed, unchanged and once, to the earlier
        // handler.
        assertEquals(Collections.singletonList(error), handedOn);
        controller.destroy();
        // Destroying the activity puts the earlier handler back as the default.
        assertSame(process, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void redirectChecksStatusForCallback() throws Exception {
        open(REQUEST, KEYS);
        WebView page = activity.findViewById(sdk.R.id.verification_web_view);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The page's last step posts the proofs, then goes to the redirect URL.
        new OkHttpClient().newCall(new Request.Builder().url(shadowOf(page).getLastLoadedUrl()).post(RequestBody.create(
                new JSONObject().put("face", "data:image/png;base64," + SubmissionTest.PNG)
                        .put("document", "data:image/png;base64,!!").toString(),
                MediaType.get("application/json"))).build()).execute().close();
        // The page starting to load the redirect URL makes the activity check the verification's
        // status.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.dummyurl.com/", null);
        waitFor(() -> result.get() != null);
        assertEquals("verification.declined", result.get().get("event"));
        assertEquals("ref-o", result.get().get("reference"));
        // The declined result carries the reference and the service's reason, and the activity
        // finishes.
        assertEquals("The document proof cannot be decoded.", result.get().get("declined_reason"));
        assertTrue(activity.isFinishing());
    }
}

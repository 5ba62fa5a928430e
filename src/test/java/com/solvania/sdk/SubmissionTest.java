/*
 * Drives the native flow's submission against the test verification service and checks what the
 * user sees and what the host's callback receives. Each test calls open, which clears the static
 * in-flight flag and the shared result before building a fresh activity, so cases in one test do
 * not leak into each other. The face proof is handed in through pickFace, as the upload screen
 * would after a pick. The result screen is then read with resultScreen, and pressing its button
 * with pressResultButton hands the result to the callback and finishes the activity. Service
 * settings changed by a test, such as the proof limit, delay or a stopped server, apply to every
 * open after them.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import verify.sdk.core.network.VerificationRequest;

// Submission and status check in the native flow. The face proof lands as the upload
// screen hands it on after a pick (onImageCaptured with the Base64 image).
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest extends FlowTest {

    /**
     * Base64 image handed in as the face proof; the request is expected to carry it unchanged
     * behind a data:image/jpg;base64, prefix.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Client id and secret key credentials that the test service accepts; one case swaps in a
     * wrong secret key to get the unauthorized answer.
     */
    static final String KEYS = "{\"client_id\":\"stand-in-client-id\",\"secret_key\":\"stand-in-secret-key\"}";

    /**
     * The activity of the latest open; the helpers below all act on it.
     */
    private ShuftiVerifyActivity activity;

    private void open(String request, String credentials, String options) throws Exception {
        // The flag is static, so it outlives each activity; clearing it keeps a request still
        // marked from an earlier open from affecting the new one.
        ShuftiVerifyActivity.isRequestInFlight = false;
        // Cleared so a test can assert that nothing reached the callback before the result button
        // is pressed.
        result.set(null);
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, credentials, options, false))
                .setup().get();
    }

    private void pickFace(String base64) {
        // Passes an empty file and newly made buttons, so the test relies on the Base64 string to
        // carry the proof.
        activity.onImageCaptured(new File(""), base64, "upload", "capture", "face", "front", null,
                new Button(activity), new Button(activity));
    }

    private View resultView() throws InterruptedException {
        // The result screen shows only once the answer comes back from the service, so this polls
        // until it exists.
        waitFor(() -> resultView(activity) != null);
        return resultView(activity);
    }

    /** The result screen's title and message, once it shows. */
    private String resultScreen() throws InterruptedException {
        View view = resultView();
        // Title and subtitle joined by " | ", so one assertion covers both texts.
        return ((TextView) view.findViewById(sdk.R.id.title)).getText() + " | "
                + ((TextView) view.findViewById(sdk.R.id.subtitle)).getText();
    }

    /** The result button: the result goes to the host's callback. */
    private String pressResultButton() throws InterruptedException {
        resultView().findViewById(sdk.R.id.result_button).performClick();
        assertTrue(activity.isFinishing());
        // The callback's event and error joined by " | "; an empty value leaves its side blank, as
        // in " | No Internet Connection".
        return result.get().get("event") + " | " + result.get().get("error");
    }

    @Test
    public void synchronousSubmissionShowsProgressVerifyingThenResult() throws Exception {
        open("{\"reference\":\"ref-1\",\"face\":{}}", KEYS, "{}");
        pickFace(PNG);
        assertEquals("Verified | Your identity has been verified.", resultScreen());
        // The progress screen stays behind the result screen, so its last percent text and
        // "Verifying" title can still be read.
        assertTrue(((TextView) activity.findViewById(sdk.R.id.percent_text)).getText().toString().matches("\\d+%"));
        assertEquals("Verifying", ((TextView) activity.findViewById(sdk.R.id.status_title)).getText().toString());
        assertEquals("data:image/jpg;base64," + PNG, service.request("ref-1").getJSONObject("face").getString("proof"));
        // A synchronous result is held back until the user presses the result button.
        assertNull(result.get());
        assertEquals("verification.accepted | ", pressResultButton());
        assertEquals("ref-1", result.get().get("reference"));
    }

    @Test
    public void eachAnswerShowsItsResultScreen() throws Exception {
        open("{\"reference\":\"ref-d\",\"face\":{}}", KEYS, "{}");
        // A string that is not Base64 is declined by the service with a decoding failure.
        pickFace("not base64!");
        assertEquals("Failure | The face proof cannot be decoded.", resultScreen());
        assertEquals("verification.declined | ", pressResultButton());

        // A face and a phone step give an answer that shows the received screen rather than a
        // verified one.
        open("{\"reference\":\"ref-r\",\"face\":{},\"phone\":{}}", KEYS, "{}");
        pickFace(PNG);
        assertEquals("Verification Completed | " + activity.getString(sdk.R.string.received_message), resultScreen());

        // A 10-byte proof limit makes the service treat the PNG proof as too large, and that
        // answer shows as a request timeout.
        service.setProofLimitBytes(10);
        open("{\"reference\":\"ref-t\",\"face\":{}}", KEYS, "{}");
        pickFace(PNG);
        assertEquals("Request Timeout | " + activity.getString(sdk.R.string.timeout_message), resultScreen());

        // No step at all: sent at once; the 400 answer takes the status path.
        open("{\"reference\":\"ref-i\"}", KEYS, "{}");
        assertEquals("Invalid Request | The request asks for no verification service.", resultScreen());

        // A wrong secret key makes the service answer unauthorized; its message is both the
        // subtitle and the callback's error.
        open("{\"reference\":\"ref-u\",\"face\":{}}", "{\"client_id\":\"stand-in-client-id\",\"secret_key\":\"wrong\"}", "{}");
        pickFace(PNG);
        assertEquals(activity.getString(sdk.R.string.invalid_credentials) + " | The client id or secret key is invalid.",
                resultScreen());
        assertEquals("request.unauthorized | The client id or secret key is invalid.", pressResultButton());

        // With the service stopped, the request cannot connect; the callback then reports no
        // internet with an empty event.
        service.stop();
        open("{\"reference\":\"ref-c\",\"face\":{}}", KEYS, "{}");
        pickFace(PNG);
        assertEquals("Internet Connection Failed | Could not connect to the server. Please try again.", resultScreen());
        assertEquals(" | No Internet Connection", pressResultButton());
    }

    @Test
    public void answerTimeOutAsksForTheStatusAndReportsIt() throws Exception {
        // A 1 s request timeout against an 8 s answer delay makes the submission time out, so the
        // flow has to fall back to a status check.
        VerificationRequest.setTimeoutMillis(1000);
        service.setAnswerDelayMillis(8000);
        open("{\"reference\":\"ref-s\",\"face\":{}}", KEYS, "{}");
        pickFace(PNG);
        // Waits until the service has settled the request; dropping the delay then lets the status
        // check answer at once.
        waitFor(() -> service.event("ref-s") != null);
        service.setAnswerDelayMillis(0);
        waitFor(() -> result.get() != null);
        assertEquals("verification.accepted", result.get().get("event"));
        assertEquals("ref-s", service.statusChecks().get(0));
        assertTrue(activity.isFinishing());
        // The timeout is static, so it is put back to 60 s for the tests that follow.
        VerificationRequest.setTimeoutMillis(60_000L);
    }

    @Test
    public void asynchronousReportsPendingAtOnce() throws Exception {
        // An access token with the async option: the callback gets request.pending as soon as the
        // proof is sent.
        open("{\"reference\":\"ref-a\",\"face\":{}}", "{\"access_token\":\"stand-in-access-token\"}", "{\"async\":true}");
        pickFace(PNG);
        assertEquals("request.pending", result.get().get("event"));
        assertTrue(activity.isFinishing());
        // The service still settles the request after the activity has finished.
        answered(activity, "ref-a");
        assertEquals("verification.accepted", service.event("ref-a"));
    }

    @Test
    public void noConnectionShowsNoInternetResult() throws Exception {
        open("{\"reference\":\"ref-n\",\"face\":{}}", KEYS, "{}");
        // Removing the active network makes the flow show its no-internet screen before sending
        // anything.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pickFace(PNG);
        assertEquals("No Internet Connection | " + activity.getString(sdk.R.string.no_internet_message), resultScreen());
        assertEquals(" | No Internet Connection", pressResultButton());
        assertEquals("ref-n", result.get().get("reference"));
        assertTrue(service.requests().isEmpty());
    }

    @Test
    public void verificationPageRedirectChecksStatusForCallback() throws Exception {
        open("{\"reference\":\"ref-p\",\"redirect_url\":\"https://host.example/done\",\"face\":{}}", KEYS, "{}");
        // The face stage ends without a proof; the request goes out and the answer is request.pending.
        activity.startVerificationStep();
        // The face step opens a verification page in this web view; its URL points at the local
        // test server.
        WebView page = activity.findViewById(sdk.R.id.verification_web_view);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/verify/"));
        // The service receives a fixed redirect URL in place of the host's, and the flow watches
        // for that URL.
        assertEquals("https://www.dummyurl.com/", service.request("ref-p").getString("redirect_url"));
        // The page's last step posts the proof, then goes to the redirect URL.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(RequestBody.create(
                new JSONObject().put("face", "data:image/png;base64," + PNG).toString(),
                MediaType.get("application/json"))).build()).execute().close();
        // Loading the fixed redirect URL is what makes the flow ask for the status and report it
        // to the callback.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.dummyurl.com/");
        waitFor(() -> result.get() != null);
        assertEquals("verification.accepted", result.get().get("event"));
        assertEquals("ref-p", result.get().get("reference"));
        assertTrue(activity.isFinishing());
    }
}

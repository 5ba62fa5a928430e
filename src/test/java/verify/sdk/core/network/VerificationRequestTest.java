package verify.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.service.VerificationService;
import verify.sdk.core.listeners.ResultListener;

// VerificationRequest against the service stand-in: which callback gets what, on the UI thread.
@RunWith(RobolectricTestRunner.class)
public class VerificationRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onReceiveVerificationResult(String response) {
            calls.add("result " + event(response));
        }

        @Override
        public void onUploadProgress(int progress) {
            calls.add("progress " + progress);
        }

        @Override
        public void onReceiveStatus(String response) {
            calls.add("status " + (response.startsWith("{") ? event(response) : response));
        }

        @Override
        public void onReceiveRequestStatus(String response) {
            calls.add("requestStatus " + event(response));
        }
    };
    private VerificationService service;

    @Before
    public void setUp() throws Exception {
        service = new VerificationService().start();
    }

    @After
    public void tearDown() {
        service.stop();
        VerificationRequest.setTimeoutMillis(60_000L);
    }

    private static String event(String json) {
        try {
            return new JSONObject(json).optString("event");
        } catch (Exception e) {
            return json;
        }
    }

    // The last callback once one other than progress has arrived (posted to the UI thread).
    private String await() throws InterruptedException {
        int size = calls.size();
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (calls.size() > size && !calls.get(calls.size() - 1).startsWith("progress")) {
                break;
            }
        }
        return calls.get(calls.size() - 1);
    }

    private JSONObject request(String reference) throws Exception {
        return new JSONObject().put("reference", reference)
                .put("face", new JSONObject().put("proof", "data:image/jpg;base64,/9j/4AAQSkZJRg=="));
    }

    @Test
    public void submitsChecksStatusAndReportsFailures() throws Exception {
        VerificationRequest ok = VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "", false);
        assertTrue(ok.submit(service.url(), request("ref-1"), context, listener));
        assertEquals("result verification.accepted", await());
        assertEquals("progress 0", calls.get(0));
        assertEquals("progress 100", calls.get(calls.size() - 2));

        assertTrue(ok.checkStatus(context, "ref-1", listener));
        assertEquals("requestStatus verification.accepted", await());

        assertTrue(VerificationRequest.create("", "", "wrong-token").submit(service.url(), request("ref-2"), context, listener));
        assertEquals("status request.unauthorized", await());

        VerificationRequest.setTimeoutMillis(300);
        service.setAnswerDelayMillis(1_000);
        assertTrue(ok.submit(service.url(), request("ref-3"), context, listener));
        assertEquals("status apiTimeout", await());

        ok.reportCrash(context, "main", new IllegalStateException("boom"), "boom", "model", "device-id", "1.0",
                "Cls", "stack", "https://page", "info");
        for (int i = 0; i < 500 && service.crashReports().isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals("boom", service.crashReports().get(0).getString("message"));

        service.stop();
        assertTrue(ok.submit(service.url(), request("ref-4"), context, listener));
        assertEquals("status Internet Connection Failed", await());

        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(VerificationRequest.isNetworkAvailable(context));
        assertFalse(ok.submit(service.url(), request("ref-5"), context, listener));
        assertFalse(ok.checkStatus(context, "ref-5", listener));
    }
}

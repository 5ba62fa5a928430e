/*
 * Tests VerificationRequest against a local VerificationService, which is started before each test
 * and stopped after it. The listener turns every callback into an entry such as "status timeout"
 * in calls, and stores upload percentages in progress. await waits for the next entry while idling
 * the main looper. The timeout is static, so a test that changes it sets it back.
 */
package verify.sdk.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.service.VerificationService;
import verify.sdk.core.listeners.ResultListener;

// What the activity tests do not reach: the time-out while sending and on a status check, the
// progress rule, and which credentials are sent.
@RunWith(RobolectricTestRunner.class)
public class VerificationRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the callback kind followed by the response's event. Tests read only the newest
     * entry, through await.
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private final ResultListener listener = new ResultListener() {
        @Override
        public void onReceiveVerificationResult(String response) {
            calls.add("result " + event(response));
        }

        @Override
        public void onUploadProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onReceiveStatus(String response) {
            calls.add("status " + event(response));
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
    }

    /**
     * Returns the response's "event" field, or an empty string when the JSON has none. When the
     * response is not JSON it returns the raw text, so an odd answer still shows in a failure
     * message.
     */
    private static String event(String response) {
        try {
            return new JSONObject(response).optString("event");
        } catch (Exception e) {
            return response;
        }
    }

    /**
     * Polls up to 1000 times at 10 ms each (about 10 s) until calls grows, idling the main looper
     * each round so that callbacks posted there run. If nothing arrives it returns the previous
     * newest entry, and it throws when calls is still empty.
     */
    private String await() throws InterruptedException {
        int size = calls.size();
        for (int i = 0; i < 1000 && calls.size() == size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls.get(calls.size() - 1);
    }

    /**
     * The proof is a PNG data URL whose base64 part is proofBytes letters 'A'. For example, 32 <<
     * 20 gives 33,554,432 characters, while 8 gives a tiny body.
     */
    private static JSONObject request(String reference, int proofBytes) throws Exception {
        char[] proof = new char[proofBytes];
        Arrays.fill(proof, 'A');
        return new JSONObject().put("reference", reference)
                .put("face", new JSONObject().put("proof", "data:image/png;base64," + new String(proof)));
    }

    @Test
    public void timeOutWhileSendingOrOnStatusCheckIsTimeout() throws Exception {
        // A 500 ms timeout against a service that waits 5 s before reading makes the upload stall
        // until it times out.
        VerificationRequest.setTimeoutMillis(500);
        service.setReadDelayMillis(5000);
        // Far more than the socket buffers hold while the service does not read.
        assertTrue(VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "", true)
                .submit(service.url(), request("ref-1", 32 << 20), context, listener));
        assertEquals("status timeout", await());

        // The status check now waits 5 s for an answer, ten times the timeout.
        service.setAnswerDelayMillis(5000);
        assertTrue(VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "")
                .checkStatus(context, "ref-1", listener));
        assertEquals("requestStatus timeout", await());
        VerificationRequest.setTimeoutMillis(60_000L);
    }

    @Test
    public void progressRisesToHundredOnlyInSynchronousMode() throws Exception {
        // The three-argument create, the one that reports upload progress.
        VerificationRequest request = VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "");
        assertTrue(request.submit(service.url(), request("ref-2", 40000), context, listener));
        assertEquals("result verification.accepted", await());
        // Progress must start at 0, end at 100, rise strictly and have more than three steps for a
        // 40,000-character proof.
        assertEquals(0, (int) progress.get(0));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertTrue(progress.size() > 3);

        progress.clear();
        assertTrue(VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "", true)
                .submit(service.url(), request("ref-3", 40000), context, listener));
        assertEquals("result verification.accepted", await());
        // The create variant with true gives the same result but reports no progress.
        assertTrue(progress.isEmpty());
    }

    @Test
    public void accessTokenIsSentAloneWhenSet() throws Exception {
        // Wrong id and key with the right token are still accepted, while a wrong token with the
        // right credentials is refused, so only the token counts when it is set.
        assertTrue(VerificationRequest.create("other-id", "other-key", VerificationService.ACCESS_TOKEN)
                .submit(service.url(), request("ref-4", 8), context, listener));
        assertEquals("result verification.accepted", await());
        assertTrue(VerificationRequest.create(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY, "wrong-token")
                .submit(service.url(), request("ref-5", 8), context, listener));
        assertEquals("status request.unauthorized", await());
    }
}

package com.solvania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubs.service.VerificationService;

/**
 * What the flow tests share: the verification service stand-in, the start through VerifySdk as a
 * host app calls it, and waiting on the main looper for answers from other threads.
 */
public abstract class FlowTest {

    protected VerificationService service;
    protected final AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
    private final Thread.UncaughtExceptionHandler processCrashHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void startService() throws Exception {
        service = new VerificationService().start();
        VerifySdk.endpoint = service.url();
        VerifySdk.socketUrl = "http://127.0.0.1:9";
    }

    @After
    public void stopService() {
        service.stop();
        // The activities a test leaves open keep their crash handlers installed.
        Thread.setDefaultUncaughtExceptionHandler(processCrashHandler);
    }

    /** Starts a verification as a host app does and returns the intent of the activity it opens. */
    protected Intent start(String request, boolean onsite) throws Exception {
        return start(request, "{\"client_id\":\"" + VerificationService.CLIENT_ID + "\",\"secret_key\":\""
                + VerificationService.SECRET_KEY + "\"}", "{}", onsite);
    }

    /** The same with the host's own credentials and options JSON. */
    protected Intent start(String request, String credentials, String options, boolean onsite) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerifySdk.verify(host, new JSONObject(request), new JSONObject(credentials), new JSONObject(options),
                result::set, onsite);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The view of the native flow's result screen, or null while it does not show. */
    protected static View resultView(ShuftiVerifyActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("tag_res_frag");
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Waits until the app has handled the service's answer to what it submitted, so that no answer
     * reaches the main looper after the test: the result screen shows or, where none follows (the
     * asynchronous mode finishes at once), the answer's body stands in the activity's result map.
     * Real time passes, as for a user: frames that a paused Choreographer holds back still run.
     * Returns the request the service stored under the reference.
     */
    protected JSONObject answered(ShuftiVerifyActivity activity, String reference) throws InterruptedException {
        live(() -> activity.isFinishing()
                ? ((Map<?, ?>) ReflectionHelpers.getField(activity, "resultMap")).containsKey("body")
                : resultView(activity) != null);
        return service.request(reference);
    }

    /** The image of a data-URI proof. */
    protected static Bitmap decode(String dataUri) {
        byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper with its clock following real time until the condition holds. */
    static void live(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
    }
}

/*
 * Checks the start-up checks of the verification activity under Robolectric. A request or
 * credentials that fail a check must reach the host's callback with an error and finish the
 * activity, while a valid start leaves it running. Each test builds the activity from the intent
 * the SDK started, and reads the callback's map from the shared result holder. That holder keeps
 * its last value, so it is cleared before any step that expects nothing in it.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sdk.R;
import stubs.service.VerificationService;

@RunWith(RobolectricTestRunner.class)
public class StartChecksTest extends FlowTest {

    /**
     * Tail of a request body that asks for a face step in any mode and closes the JSON object, so
     * a test only has to prepend the opening brace and the reference.
     */
    private static final String FACE = ",\"verification_mode\":\"any\",\"face\":{}}";

    /** Starts with the given credentials instead of the full pair FlowTest.start hands over. */
    private ShuftiVerifyActivity startWith(String request, JSONObject credentials) throws Exception {
        // The SDK is entered from a plain host activity, and the intent it starts is then taken
        // from that host to build the verification activity, the same path an app takes.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerifySdk.verify(host, new JSONObject(request), credentials, new JSONObject(), result::set, false);
        return Robolectric.buildActivity(ShuftiVerifyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void missingReferenceReachesCallbackAndFinishes() throws Exception {
        ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"verification_mode\":\"any\",\"face\":{}}", false)).setup().get();
        assertEquals("Reference is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clientIdAndSecretKeyAreNeededOnlyWithoutAccessToken() throws Exception {
        String request = "{\"reference\":\"ref-cred\"" + FACE;
        // Only a secret key is given, so the client id check fails.
        ShuftiVerifyActivity activity = startWith(request,
                new JSONObject().put("secret_key", VerificationService.SECRET_KEY));
        assertEquals("Client id is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());

        // An empty access token counts as no token here, so the client id alone is not enough and
        // the secret key check fails.
        activity = startWith(request, new JSONObject().put("client_id", VerificationService.CLIENT_ID)
                .put("access_token", ""));
        assertEquals("Secret key is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());

        // Clears the error left by the case before, otherwise the null check below would see it.
        result.set(null);
        // With an access token, neither client id nor secret key is asked for, so nothing reaches
        // the callback and the activity stays open.
        activity = startWith(request, new JSONObject().put("access_token", VerificationService.ACCESS_TOKEN));
        assertNull(result.get());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void badVerificationModeReachesCallbackAndFinishes() throws Exception {
        // With no step to capture the flow would go straight on to submit the request.
        ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"reference\":\"ref-mode\",\"verification_mode\":\"photo\",\"phone\":{}}", false))
                .setup().get();
        // The sleep gives background work time to post back, and idling the main looper then runs
        // what it posted before the checks.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Invalid verification mode", result.get().get("error"));
        assertTrue(activity.isFinishing());
        // The bad mode is caught before anything is sent, so the service has recorded no request.
        assertTrue(service.requests().isEmpty());
    }

    @Test
    public void consentTextOutsideSixToHundredOpensDialogWhoseCloseEndsTheFlow() throws Exception {
        // Lengths 5, 6, 100 and 101, so both ends of the allowed range and the value just outside
        // each are tried.
        String[] texts = {"12345", "123456", new String(new char[100]).replace('\0', 'x'),
                new String(new char[101]).replace('\0', 'x')};
        boolean[] opensDialog = {true, false, false, true};
        for (int i = 0; i < texts.length; i++) {
            // Clears the dialog of the previous round, so the latest dialog seen belongs to this
            // start.
            ShadowDialog.reset();
            ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                    start("{\"reference\":\"ref-consent\",\"verification_mode\":\"any\",\"consent\":"
                            + "{\"text\":\"" + texts[i] + "\",\"supported_types\":[\"printed\"]}}", false))
                    .setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The text is the assertion message, so a failure names the length that broke.
            assertEquals(texts[i], opensDialog[i], dialog != null
                    && "Invalid consent text".contentEquals(((TextView) dialog.findViewById(R.id.dialog_title)).getText()));
            if (opensDialog[i]) {
                assertNull(result.get());
                // Closing the dialog with its negative button is what ends the flow and sends the
                // error.
                dialog.findViewById(R.id.dialog_negative_button).performClick();
                assertEquals(" consent limit exceeded!", result.get().get("error"));
                assertTrue(activity.isFinishing());
                // Reset so the next round can again expect an empty result before its dialog is
                // closed.
                result.set(null);
            }
        }
    }
}

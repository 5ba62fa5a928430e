/*
 * Tests what follows a submitted document front: whether the service asks for a back side, and the
 * NFC step for passports. Each test opens a GB request with one supported type, captures the
 * front, and waits for the answer. It then checks what the BacksideStandIn and NfcStandIn received
 * and what the request sent to the service holds. Both socket servers start before each test and
 * stop after it. VerifySdk.socketUrl is pointed at the backside server before any activity opens.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import nfc.shuti.sdk.nfc.NFC_MainActivity;
import stubs.sockets.BacksideStandIn;
import stubs.sockets.FrameRules;
import stubs.sockets.NfcStandIn;

/** The back side the service asks for, and the NFC passport step's ends. */
@RunWith(RobolectricTestRunner.class)
public class BacksideNfcTest extends CameraFlowTest {

    /**
     * Each test gets fresh socket servers from startSockets, so received() lists start empty.
     */
    private BacksideStandIn backside;
    private NfcStandIn nfc;

    @Before
    public void startSockets() throws Exception {
        backside = new BacksideStandIn().start();
        // Set before open() builds the activity, so the flow's back-side question goes to this
        // test's server.
        VerifySdk.socketUrl = backside.url();
        nfc = new NfcStandIn().start();
        // The package manager reports NFC hardware in every test, so the tests turn the NFC step
        // on and off through NFC_MainActivity.installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void stopSockets() throws Exception {
        // A static flag outlives the test; reset here, it cannot leak true into the next test in
        // the same process.
        NFC_MainActivity.installed = false;
        backside.stop();
        nfc.stop();
    }

    /**
     * The request carries no backside_proof_required, so any back side the flow asks for comes
     * from the service's answer.
     */
    private static String document(String reference, String type) {
        return "{\"reference\":\"" + reference + "\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"document\":{\"supported_types\":[\"" + type + "\"]}}";
    }

    /** Captures the front side from the picture set and submits it. */
    private void captureFront() throws Exception {
        closeSheet();
        // Waits for the captured picture, then holds a second before Submit, as a user would.
        live(this::resultShown);
        hold(1000);
        view(sdk.R.id.submitButton).performClick();
    }

    @Test
    public void idCardBackSideAskedByServiceLandsAsAdditionalProof() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open(document("bs-id-1", "id_card"));
        captureFront();
        Fragment front = camera();
        ProcessCameraProvider.setFrameSource(bars());
        // Waiting for a new camera fragment as well as a shown result keeps the front's
        // still-visible result from passing the check.
        live(() -> camera() != front && resultShown());
        hold(1000);
        view(sdk.R.id.submitButton).performClick();
        answered(activity, "bs-id-1");

        // The back-side question carries the document type as one string, not as the request's
        // array.
        assertEquals("id_card", backside.received().get(0).get("supported_types"));
        JSONObject sent = service.request("bs-id-1").getJSONObject("document");
        // The bars picture has the code band and squares(230, 60) has none, so this pair proves
        // the back went into additional_proof and the front into proof.
        assertTrue(FrameRules.hasCodeBand(FrameRules.decode(sent.getString("additional_proof"))));
        assertFalse(FrameRules.hasCodeBand(FrameRules.decode(sent.getString("proof"))));
    }

    @Test
    public void passportGoesStraightOnWithoutBackSideOrNfcModule() throws Exception {
        // A passport with a code-band picture still gets no back-side step; installed stays false,
        // so no NFC query is made.
        ProcessCameraProvider.setFrameSource(bars());
        open(document("bs-pp-1", "passport"));
        captureFront();
        answered(activity, "bs-pp-1");

        assertEquals("passport", backside.received().get(0).get("supported_types"));
        assertFalse(service.request("bs-pp-1").getJSONObject("document").has("additional_proof"));
        assertTrue(nfc.received().isEmpty());
    }

    @Test
    public void failedNfcCheckGoesOnWithoutIt() throws Exception {
        // With the module installed, the passport goes through the NFC check after the front.
        NFC_MainActivity.installed = true;
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open(document("nfc-fail-1", "passport"));
        captureFront();
        answered(activity, "nfc-fail-1");

        JSONObject asked = nfc.received().get(0);
        // The token sent with the NFC query is tied to both the captured frame and the request
        // reference.
        assertEquals(FrameRules.token(asked.getString("frame"), "nfc-fail-1"), asked.getString("token"));
        // The query was answered "false"; the flow goes on, and the request carries no e_kyc.
        assertEquals("false", nfc.answers().get(0).getString("result"));
        assertFalse(service.request("nfc-fail-1").getJSONObject("document").has("e_kyc"));
    }

    @Test
    public void silentNfcServiceTimesOutAndGoesOn() throws Exception {
        NFC_MainActivity.installed = true;
        // A silent NfcStandIn never answers, so only the time-out can move the flow on.
        nfc.setSilent(true);
        ProcessCameraProvider.setFrameSource(bars());
        open(document("nfc-time-1", "passport"));
        captureFront();
        // Unpaused, each animation frame moves the looper clock on by itself (seconds here), eating
        // into the 10 s time-out; paused, the clock moves only as far as this test moves it.
        ShadowChoreographer.setPaused(true);
        live(() -> nfc.received().size() == 1);
        // Eight seconds is short of the 10 s time-out, so no request can have reached the service
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertNull(service.request("nfc-time-1"));
        answered(activity, "nfc-time-1");

        // One query in total: the flow does not ask again after the time-out.
        assertEquals(1, nfc.received().size());
        assertFalse(service.request("nfc-time-1").getJSONObject("document").has("e_kyc"));
    }
}

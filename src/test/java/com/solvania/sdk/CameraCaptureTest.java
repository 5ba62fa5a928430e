/*
 * Tests of the camera screen: auto-capture of faces and document sides through
 * AutoCaptureStandIn's "/face" and "/document" paths, capture by hand for a type without
 * auto-capture, retake, the instructions shown for rejected frames, and the countdown. Frames come
 * from ProcessCameraProvider.setFrameSource. squares(230, 60) is the bright, detailed picture that
 * gets accepted, squares(20, 10) a near-black one that gets rejected, and bars() the picture with
 * a back side's code band. Each test opens a request, closes the instruction sheet, and then works
 * the camera fragment's buttons.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.sockets.FrameRules;

/** Camera capture of a face, of a document front and back, and of a type taken by hand. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest extends CameraFlowTest {

    @Test
    public void faceIsAutoCapturedAndSubmitted() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-face-1\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\",\"face\":{}}");
        closeSheet();
        live(this::resultShown);
        hold(1000);
        // The auto-capture answer is checked before Submit, so acceptance is proven to come from
        // the socket and not from the button.
        assertEquals("face accepted", autoCapture.answers("/face").get(0).getString("message"));
        view(sdk.R.id.submitButton).performClick();
        JSONObject face = answered(activity, "cam-face-1").getJSONObject("face");
        // The proof is sent as a JPEG data URL; decode reads it back into a bitmap.
        assertTrue(face.getString("proof").startsWith("data:image/jpg;base64,"));
        Bitmap proof = decode(face.getString("proof"));
        // The 1080 px width matches the source frame's width.
        assertEquals(1080, proof.getWidth());
    }

    @Test
    public void retakeCapturesAgainAndLeavesNoSocketOpen() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-face-3\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\",\"face\":{}}");
        closeSheet();
        live(this::resultShown);
        view(sdk.R.id.retakeButton).performClick();
        // Retake hides the previous result at once, before any new frame arrives.
        assertFalse(resultShown());
        live(this::resultShown);
        hold(1000);
        // After a second capture and a one-second hold, no auto-capture socket is left open, so
        // each capture's socket has been closed.
        assertEquals(0, autoCapture.openSockets());
    }

    @Test
    public void documentFrontAndBackAreAutoCapturedIntoProofAndAdditionalProof() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        // Here the request itself asks for the back side, unlike the service-asked case in
        // BacksideNfcTest.
        open("{\"reference\":\"cam-doc-1\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"document\":{\"supported_types\":[\"id_card\"],\"backside_proof_required\":\"1\"}}");
        closeSheet();
        live(this::resultShown);
        // Kept to tell the front's fragment apart from the one the back side opens.
        Fragment front = camera();
        hold(1000);
        // Switched before Submit, so the back side's camera sees the code band from its first
        // frame.
        ProcessCameraProvider.setFrameSource(bars());
        view(sdk.R.id.submitButton).performClick();
        live(() -> camera() != front && resultShown());
        hold(1000);
        view(sdk.R.id.submitButton).performClick();
        JSONObject document = answered(activity, "cam-doc-1").getJSONObject("document");
        // Front without the band in proof and back with it in additional_proof: the sides were not
        // swapped.
        assertFalse(FrameRules.hasCodeBand(FrameRules.decode(document.getString("proof"))));
        assertTrue(FrameRules.hasCodeBand(FrameRules.decode(document.getString("additional_proof"))));
        // The last "/document" answer and the last message received belong to the back side.
        JSONObject backAnswer = autoCapture.answers("/document").get(autoCapture.answers("/document").size() - 1);
        assertEquals("back side accepted", backAnswer.getString("message"));
        assertEquals("additional_proof", autoCapture.received("/document").get(autoCapture.received("/document").size() - 1).getString("proof_name"));
    }

    @Test
    public void typeWithoutAutoCaptureIsTakenByHandAndRetaken() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-addr-1\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"address\":{\"supported_types\":[\"utility_bill\"]}}");
        closeSheet();
        // With no auto-capture for this type, the capture button is pressed after 2.5 s of camera
        // time.
        hold(2500);
        view(sdk.R.id.captureButton).performClick();
        assertTrue(resultShown());
        // Retake clears the hand-taken picture, as it does for an auto-captured one.
        view(sdk.R.id.retakeButton).performClick();
        assertFalse(resultShown());
        ProcessCameraProvider.setFrameSource(bars());
        hold(2500);
        view(sdk.R.id.captureButton).performClick();
        view(sdk.R.id.submitButton).performClick();
        answered(activity, "cam-addr-1");

        // The band proves the retaken bars picture was sent, not the first squares one.
        assertTrue(FrameRules.hasCodeBand(FrameRules.decode(service.request("cam-addr-1").getJSONObject("address").getString("proof"))));
        // A utility bill is never sent to "/document", so it gets no auto-capture.
        assertTrue(autoCapture.received("/document").isEmpty());
    }

    private String instruction() {
        return ((TextView) view(sdk.R.id.instructionText)).getText().toString();
    }

    @Test
    public void rejectedFramesAndTheWrongSideTellTheUserWhatToShow() throws Exception {
        // The near-black squares give the missing-corners instruction.
        ProcessCameraProvider.setFrameSource(squares(20, 10));
        open("{\"reference\":\"cam-doc-2\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"document\":{\"supported_types\":[\"id_card\"]}}");
        closeSheet();
        live(() -> instruction().equals(activity.getString(sdk.R.string.missingCorners)));
        ProcessCameraProvider.setFrameSource(bars());
        // The bars picture reads as a back side while the front is asked for, so the user is told
        // a front is wanted and nothing is captured.
        live(() -> instruction().equals(activity.getString(sdk.R.string.frontSideDetected)));
        assertFalse(resultShown());
    }

    @Test
    public void countdownRunsOutAndRetryCapturesAgain() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(20, 10));
        open("{\"reference\":\"cam-face-2\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\",\"face\":{}}");
        closeSheet();
        // Waits for the first rejected face frame before running the clock.
        live(() -> !autoCapture.answers("/face").isEmpty());
        // 61 seconds of looper time run the capture countdown out, and the time-out text shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, view(sdk.R.id.timeoutText).getVisibility());
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        // Tapping the time-out text retries; the bright frames set just before are then captured.
        view(sdk.R.id.timeoutText).performClick();
        live(this::resultShown);
        // The first answer, from the dark frames, rejected the face as outside the oval.
        assertEquals("face_not_in_oval", autoCapture.answers("/face").get(0).getString("error_key"));
    }
}

/*
 * Tests video proofs recorded with the camera and submitted, for a face on the front lens and a
 * document's two sides on the back lens. Before each test, permissions are granted and two cameras
 * are set up: id 0 facing back and id 1 facing front. The record helper stands between two presses
 * of the record button and writes the recorded file itself. Its given length sets the proof size,
 * and the proof is expected to be that many zero bytes in Base64. Sizes on both sides of the short
 * and large limits show which recordings are refused and that recording stays possible afterwards.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.View;


import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import sdk.R;

/** The video proof, recorded on the device's lens and submitted as "record". */
@RunWith(RobolectricTestRunner.class)
public class VideoProofTest extends FlowTest {

    @Before
    public void device() {
        Application app = RuntimeEnvironment.getApplication();
        // All needed permissions are granted up front, so the camera screen opens without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Camera id 0 faces back, so a document recording is expected to open id 0.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Camera id 1 faces front, so a face recording is expected to open id 1.
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void faceVideoIsRecordedOnTheFrontLensAndSubmitted() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"v1\",\"verification_mode\":\"video_only\",\"face\":{}}");
        View selector = screen(activity, "tag_prof_sel_frag");
        // In video-only mode the selector hides the photo capture option.
        assertEquals(View.GONE, selector.findViewById(R.id.capture_container).getVisibility());
        selector.findViewById(R.id.record_container).performClick();
        record(activity, 12345);
        // The last camera opened is the front one, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        String proof = answered(activity, "v1").getJSONObject("face").getString("proof");
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(new byte[12345], Base64.NO_WRAP), proof);
    }

    @Test
    public void documentVideoFrontAndBackOnTheBackLens() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"v2\",\"verification_mode\":\"video_only\",\"country\":\"DE\","
                + "\"document\":{\"supported_types\":[\"id_card\"],\"backside_proof_required\":\"1\"}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.record_container).performClick();
        record(activity, 10000);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The second recording becomes the back side, sent as additional_proof.
        record(activity, 20000);
        JSONObject document = answered(activity, "v2").getJSONObject("document");
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(new byte[10000], Base64.NO_WRAP), document.getString("proof"));
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(new byte[20000], Base64.NO_WRAP), document.getString("additional_proof"));
        // Recorded proofs are marked as Captured in the request.
        assertEquals("Captured", document.getString("proof_upload_method"));
    }

    @Test
    public void videoOutsideTheSizeLimitsShowsAToastAndCanBeRecordedAgain() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"v3\",\"verification_mode\":\"video_only\",\"face\":{}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.record_container).performClick();
        // 9999 bytes is refused as too short, while 10000 is accepted in the document test.
        record(activity, 9999);
        assertEquals(activity.getString(R.string.video_capture_too_short), ShadowToast.getTextOfLatestToast());
        // 20,000,001 bytes is refused as too large, while 20,000,000 below is accepted.
        record(activity, 20000001);
        assertEquals(activity.getString(R.string.video_capture_too_large), ShadowToast.getTextOfLatestToast());
        // After both refusals the record button is enabled again and nothing has been sent.
        assertTrue(screen(activity, "tag_camera_frag").findViewById(R.id.video_record_button).isEnabled());
        assertTrue(service.requests().isEmpty());
        record(activity, 20000000);
        // 20,000,000 / 3 is 6,666,666 with 2 left over, so the Base64 is 6,666,666 × 4 + 4 =
        // 26,666,668 characters, and the 22-character prefix brings the total to 26,666,690.
        assertEquals(20000000 / 3 * 4 + 4 + "data:video/mp4;base64,".length(),
                answered(activity, "v3").getJSONObject("face").getString("proof").length());
    }

    private ShuftiVerifyActivity open(String request) throws Exception {
        return Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, false)).setup().get();
    }

    private static View screen(ShuftiVerifyActivity activity, String tag) throws InterruptedException {
        // Waits for both the tagged fragment and its view, since the fragment can exist before its
        // view does.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Presses record, plays the device by writing the recorded file, and presses stop. */
    private static void record(ShuftiVerifyActivity activity, int bytes) throws Exception {
        View button = screen(activity, "tag_camera_frag").findViewById(R.id.video_record_button);
        button.performClick();
        // Plays the device's part by writing the file the recorder is expected to leave in the
        // cache directory, extended to the given length.
        try (RandomAccessFile file = new RandomAccessFile(new File(activity.getCacheDir(), "video_proof.mp4"), "rw")) {
            file.setLength(bytes);
        }
        // The second press stops recording, and idling the main looper lets the flow read the file
        // and check its size.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}

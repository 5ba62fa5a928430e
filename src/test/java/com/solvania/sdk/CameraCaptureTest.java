package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.sockets.AutoCaptureStandIn;
import stubs.sockets.FrameRules;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = ShadowYuvImageJpeg.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest extends FlowTest {

    private AutoCaptureStandIn autoCapture;
    private ShuftiVerifyActivity activity;

    @Before
    public void startAutoCapture() throws Exception {
        autoCapture = new AutoCaptureStandIn().start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void stopAutoCapture() {
        ProcessCameraProvider.setFrameSource(null);
        autoCapture.stop();
    }

    /** A 1080x1920 picture of 160 px squares of two lumas (a detailed, bright centre). */
    static Bitmap squares(int light, int dark) {
        int w = 1080, h = 1920;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = ((i % w) / 160 + (i / w) / 160) % 2 == 0 ? light : dark;
            argb[i] = 0xff000000 | c << 16 | c << 8 | c;
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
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

    /** A 1080x1920 picture of 40 px wide vertical bars: the code band of a back side. */
    static Bitmap bars() {
        int w = 1080, h = 1920;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (i % w) / 40 % 2 == 0 ? 0xffe6e6e6 : 0xff1e1e1e;
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Lets the camera run for a while, as a user holds the phone before pressing a button. */
    static void hold(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        live(() -> System.currentTimeMillis() >= end);
    }

    private Fragment camera() {
        return activity.getSupportFragmentManager().findFragmentByTag("tag_camera_frag");
    }

    private View view(int id) {
        Fragment fragment = camera();
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    private boolean resultShown() {
        return view(sdk.R.id.resultImageView) != null && view(sdk.R.id.resultImageView).getVisibility() == View.VISIBLE;
    }

    private ShuftiVerifyActivity open(String request) throws Exception {
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, false)).setup().get();
        waitFor(() -> view(sdk.R.id.submitButton) != null);
        return activity;
    }

    private static Bitmap decode(String dataUri) {
        byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void faceIsAutoCapturedAndSubmitted() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-face-1\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\",\"face\":{}}");
        ShadowDialog.getLatestDialog().findViewById(sdk.R.id.closeButton).performClick();
        live(this::resultShown);
        hold(1000);
        assertEquals("face accepted", autoCapture.answers("/face").get(0).getString("message"));
        view(sdk.R.id.submitButton).performClick();
        live(() -> service.request("cam-face-1") != null);
        JSONObject face = service.request("cam-face-1").getJSONObject("face");
        assertTrue(face.getString("proof").startsWith("data:image/jpg;base64,"));
        Bitmap proof = decode(face.getString("proof"));
        assertEquals(1080, proof.getWidth());
    }

    @Test
    public void documentFrontAndBackAreAutoCapturedIntoProofAndAdditionalProof() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-doc-1\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"document\":{\"supported_types\":[\"id_card\"],\"backside_proof_required\":\"1\"}}");
        ShadowDialog.getLatestDialog().findViewById(sdk.R.id.closeButton).performClick();
        live(this::resultShown);
        Fragment front = camera();
        hold(1000);
        ProcessCameraProvider.setFrameSource(bars());
        view(sdk.R.id.submitButton).performClick();
        live(() -> camera() != front && resultShown());
        hold(1000);
        view(sdk.R.id.submitButton).performClick();
        live(() -> service.request("cam-doc-1") != null);

        JSONObject document = service.request("cam-doc-1").getJSONObject("document");
        assertFalse(FrameRules.hasCodeBand(FrameRules.decode(document.getString("proof"))));
        assertTrue(FrameRules.hasCodeBand(FrameRules.decode(document.getString("additional_proof"))));
        JSONObject backAnswer = autoCapture.answers("/document").get(autoCapture.answers("/document").size() - 1);
        assertEquals("back side accepted", backAnswer.getString("message"));
        assertEquals("additional_proof", autoCapture.received("/document").get(autoCapture.received("/document").size() - 1).getString("proof_name"));
    }

    @Test
    public void typeWithoutAutoCaptureIsTakenByHandAndRetaken() throws Exception {
        ProcessCameraProvider.setFrameSource(squares(230, 60));
        open("{\"reference\":\"cam-addr-1\",\"country\":\"GB\",\"verification_mode\":\"image_only\",\"allow_offline\":\"0\","
                + "\"address\":{\"supported_types\":[\"utility_bill\"]}}");
        ShadowDialog.getLatestDialog().findViewById(sdk.R.id.closeButton).performClick();
        hold(2500);
        view(sdk.R.id.captureButton).performClick();
        assertTrue(resultShown());
        view(sdk.R.id.retakeButton).performClick();
        assertFalse(resultShown());
        ProcessCameraProvider.setFrameSource(bars());
        hold(2500);
        view(sdk.R.id.captureButton).performClick();
        view(sdk.R.id.submitButton).performClick();
        live(() -> service.request("cam-addr-1") != null);

        assertTrue(FrameRules.hasCodeBand(FrameRules.decode(service.request("cam-addr-1").getJSONObject("address").getString("proof"))));
        assertTrue(autoCapture.received("/document").isEmpty());
    }
}

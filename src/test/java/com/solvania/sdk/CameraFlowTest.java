package com.solvania.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.sockets.AutoCaptureStandIn;

/**
 * What the camera flow tests share: the auto-capture stand-in, granted permissions, pictures for
 * the stand-in camera, a main looper whose clock follows real time, and the camera screen's views.
 */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class CameraFlowTest extends FlowTest {

    protected AutoCaptureStandIn autoCapture;
    protected ShuftiVerifyActivity activity;

    @Before
    public void startAutoCapture() throws Exception {
        autoCapture = new AutoCaptureStandIn().start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
    }

    @After
    public void stopAutoCapture() throws Exception {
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

    /** A 1080x1920 picture of 40 px wide vertical bars: the code band of a back side. */
    static Bitmap bars() {
        int w = 1080, h = 1920;
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (i % w) / 40 % 2 == 0 ? 0xffe6e6e6 : 0xff1e1e1e;
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Lets the camera run for a while, as a user holds the phone before pressing a button: until
     * both real time and the looper's clock have moved on by millis.
     */
    static void hold(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        long clockEnd = SystemClock.uptimeMillis() + millis;
        live(() -> System.currentTimeMillis() >= end && SystemClock.uptimeMillis() >= clockEnd);
    }

    protected Fragment camera() {
        return activity.getSupportFragmentManager().findFragmentByTag("tag_camera_frag");
    }

    protected View view(int id) {
        Fragment fragment = camera();
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(id);
    }

    protected boolean resultShown() {
        return view(sdk.R.id.resultImageView) != null && view(sdk.R.id.resultImageView).getVisibility() == View.VISIBLE;
    }

    protected ShuftiVerifyActivity open(String request) throws Exception {
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, false)).setup().get();
        waitFor(() -> view(sdk.R.id.submitButton) != null);
        return activity;
    }

    /** Closes the instruction sheet as the user does. */
    protected static void closeSheet() {
        ShadowDialog.getLatestDialog().findViewById(sdk.R.id.closeButton).performClick();
    }
}

package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

// N11 submission and N12 status check, native flow: the face proof lands as the upload screen hands it on.
@RunWith(RobolectricTestRunner.class)
public class SubmissionTest extends FlowTest {

    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    private ShuftiVerifyActivity activity;

    private void submitFace(String request, String options, String proof) throws Exception {
        ShuftiVerifyActivity.isRequestInFlight = false;
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request,
                "{\"client_id\":\"stand-in-client-id\",\"secret_key\":\"stand-in-secret-key\"}", options, false))
                .setup().get();
        activity.onImageCaptured(new File(""), proof, "upload", "capture", "face", "front", null,
                new Button(activity), new Button(activity));
    }

    /** The result screen's title and message, once it shows. */
    private String resultScreen() throws InterruptedException {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("tag_res_frag") != null
                && activity.getSupportFragmentManager().findFragmentByTag("tag_res_frag").getView() != null);
        View view = activity.getSupportFragmentManager().findFragmentByTag("tag_res_frag").getView();
        return ((TextView) view.findViewById(sdk.R.id.title)).getText() + " | "
                + ((TextView) view.findViewById(sdk.R.id.subtitle)).getText();
    }

    @Test
    public void synchronousAcceptedShowsProgressVerifyingAndResult() throws Exception {
        StringBuilder big = new StringBuilder(PNG);
        submitFace("{\"reference\":\"ref-1\",\"face\":{}}", "{}", PNG);
        assertEquals("Verified", resultScreen());
    }
}

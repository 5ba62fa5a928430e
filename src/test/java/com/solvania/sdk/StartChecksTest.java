package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class StartChecksTest {

    @Test
    public void missingReferenceReachesCallbackAndFinishes() throws Exception {
        AtomicReference<HashMap<String, String>> result = new AtomicReference<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerifySdk.verify(host, new JSONObject("{\"verification_mode\":\"any\"}"),
                new JSONObject("{\"client_id\":\"id\",\"secret_key\":\"key\"}"), new JSONObject(),
                result::set, false);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class, next).setup().get();
        assertEquals("Reference is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());
    }
}

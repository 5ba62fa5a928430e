package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartChecksTest extends FlowTest {

    @Test
    public void missingReferenceReachesCallbackAndFinishes() throws Exception {
        ShuftiVerifyActivity activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"verification_mode\":\"any\",\"face\":{}}", false)).setup().get();
        assertEquals("Reference is missing", result.get().get("error"));
        assertTrue(activity.isFinishing());
    }
}

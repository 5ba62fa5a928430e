/*
 * Drives MainActivity the way the Flutter side would, with a "verify" call that carries a request
 * JSON and a credentials JSON built from the stub service's id and key. The call must start
 * ShuftiVerifyActivity and stay unanswered until that activity has run. Because the request's
 * reference is empty, the answer is then a map whose "error" entry is "Reference is missing".
 */
package org.ixterex.threebotlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solvania.sdk.FlowTest;
import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.MethodChannel;
import stubs.service.VerificationService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends FlowTest {

    @Test
    public void flutterSideStartsVerificationAndGetsResultMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Whichever callback fires stores its outcome here (the success value, the error code or
        // "notImplemented"), so one assertion can read any of them.
        final AtomicReference<Object> answer = new AtomicReference<>();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("request", "{\"reference\":\"\",\"face\":{}}");
        arguments.put("credentials", "{\"client_id\":\"" + VerificationService.CLIENT_ID
                + "\",\"secret_key\":\"" + VerificationService.SECRET_KEY + "\"}");
        main.getFlutterEngine().invokeMethod("verify", "verify", arguments, new MethodChannel.Result() {
            public void success(Object o) { answer.set(o); }
            public void error(String code, String message, Object details) { answer.set(code); }
            public void notImplemented() { answer.set("notImplemented"); }
        });
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ShuftiVerifyActivity.class.getName(), intent.getComponent().getClassName());
        // Null shows the call is not answered when the activity is merely started.
        assertNull(answer.get());
        Robolectric.buildActivity(ShuftiVerifyActivity.class, intent).setup();
        assertEquals("Reference is missing", ((Map<?, ?>) answer.get()).get("error"));
    }
}

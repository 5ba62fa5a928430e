// Not a stand-in: the README's start, a run of the host app against the service stand-ins (see below).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solvania.sdk.VerifySdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import org.ixterex.threebotlogin.MainActivity;
import stubs.service.VerificationService;
import stubs.sockets.AutoCaptureStandIn;
import stubs.sockets.BacksideStandIn;
import stubs.sockets.NfcStandIn;

/**
 * The README's start: runs the app in its host under Robolectric against the service stand-ins.
 * MainActivity starts, the Flutter side asks for a verification with the request JSON file named
 * by -Drequest (credentials: the stand-in's, or -Dcredentials), and the run prints the screen
 * reached and, when the flow ends, the result map.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void run() throws Exception {
        VerificationService service = new VerificationService().start();
        BacksideStandIn backside = new BacksideStandIn().start();
        AutoCaptureStandIn autoCapture = new AutoCaptureStandIn().start();
        NfcStandIn nfc = new NfcStandIn().start();
        VerifySdk.endpoint = service.url();
        VerifySdk.socketUrl = backside.url();
        try {
            String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), StandardCharsets.UTF_8);
            String credentials = System.getProperty("credentials", new JSONObject()
                    .put("client_id", VerificationService.CLIENT_ID)
                    .put("secret_key", VerificationService.SECRET_KEY).toString());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("request", request);
            arguments.put("credentials", credentials);
            arguments.put("options", System.getProperty("options", "{}"));
            arguments.put("onsite", Boolean.getBoolean("onsite"));
            final Object[] answer = new Object[1];
            main.getFlutterEngine().invokeMethod("verify", "verify", arguments, new MethodChannel.Result() {
                public void success(Object o) { answer[0] = o; }
                public void error(String code, String message, Object details) { answer[0] = code + ": " + message; }
                public void notImplemented() { answer[0] = "not implemented"; }
            });
            Intent intent = shadowOf(main).getNextStartedActivity();
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
            for (int i = 0; i < 100 && answer[0] == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            System.out.println("screen: " + type.getSimpleName() + screen(activity));
            System.out.println(answer[0] == null ? "result: (the flow waits for the user)" : "result: " + answer[0]);
        } finally {
            nfc.stop();
            autoCapture.stop();
            backside.stop();
            service.stop();
        }
    }

    private static String screen(Activity activity) {
        StringBuilder names = new StringBuilder();
        if (activity instanceof AppCompatActivity) {
            for (Fragment fragment : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
                names.append(" > ").append(fragment.getClass().getSimpleName());
            }
        }
        return activity.isFinishing() ? names + " (finished)" : names.toString();
    }
}

/*
 * Stand-in for the SDK maker's NFC MRZ WebSocket service (wss://nfc.service.example/document),
 * used by tests and the start. ShuftiVerifyActivity sends {reference, token, frame} and reads
 * result and response.mrz_info (valid_document_number, valid_dob, valid_expiry_date present, then
 * document_number, dob and expiry_date as yyyy-MM-dd).
 *
 * start(): wss on nfc.service.example:443 (127.0.0.4 through -Djdk.net.hosts.file), served by
 * OkHttp's MockWebServer (AutoCaptureStandIn.serve); stop(); received() / answers().
 * setSilent(true) answers nothing (the activity's 10 s time-out).
 *
 * Rules:
 *   not JSON; reference, token or frame missing   -> result "false", response.error
 *   token != SHA-256 hex of frame + reference + "TOKEN_SALT_PLACEHOLDER" -> result "false"
 *   frame not a Base64 image (plain or data URI)  -> result "false"
 *   no MRZ band in the frame (FrameRules.hasCodeBand) -> result "false"
 *   otherwise result "true", response.mrz_info = mrzFor(frame): no OCR here, so the MRZ values
 *   are read off the frame's SHA-256 (same frame, same MRZ): document_number "D" + 8 hex digits
 *   upper case, dob 1950-01-01 plus (digest % 18262) days, expiry_date 2026-01-01 plus
 *   (digest % 3650) days, and the three valid_* flags true.
 */
package stubs.sockets;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcStandIn {

    public static final String HOST = "nfc.service.example";

    private final List<String[]> log = new ArrayList<>();
    private volatile boolean silent;
    private MockWebServer server;

    /** wss://nfc.service.example (port 443), as the app names it. */
    public NfcStandIn start() throws IOException {
        server = AutoCaptureStandIn.serve(AutoCaptureStandIn.address(HOST, "127.0.0.4"), ConcurrentHashMap.newKeySet(), (path, message) -> {
            String answer = silent ? null : answer(message).toString();
            synchronized (log) {
                log.add(new String[]{message, answer});
            }
            return answer;
        }, "/document");
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** While silent, messages are recorded but not answered. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public List<JSONObject> received() {
        return entries(0);
    }

    public List<JSONObject> answers() {
        return entries(1);
    }

    private List<JSONObject> entries(int index) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (log) {
            for (String[] entry : log) {
                if (entry[index] != null) {
                    try {
                        list.add(new JSONObject(entry[index]));
                    } catch (JSONException e) {
                        list.add(new JSONObject());
                    }
                }
            }
        }
        return list;
    }

    public static JSONObject answer(String message) {
        JSONObject in;
        try {
            in = new JSONObject(message);
        } catch (JSONException e) {
            return failed("message is not JSON");
        }
        String reference = in.optString("reference", "");
        String frame = in.optString("frame", "");
        String token = in.optString("token", "");
        if (reference.isEmpty() || frame.isEmpty() || token.isEmpty()) {
            return failed("reference, token and frame are required");
        }
        if (!token.equals(FrameRules.token(frame, reference))) {
            return failed("token check failed");
        }
        BufferedImage image = FrameRules.decode(frame);
        if (image == null) {
            return failed("frame is not an image");
        }
        if (!FrameRules.hasCodeBand(image)) {
            return failed("no MRZ found in the frame");
        }
        try {
            return new JSONObject().put("result", "true")
                    .put("response", new JSONObject().put("mrz_info", mrzFor(frame)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MRZ fields this stand-in reads off a frame (see the rules above). */
    public static JSONObject mrzFor(String frame) {
        String digest = FrameRules.sha256(frame);
        long a = Long.parseLong(digest.substring(8, 16), 16);
        long b = Long.parseLong(digest.substring(16, 24), 16);
        try {
            return new JSONObject()
                    .put("valid_document_number", true)
                    .put("valid_dob", true)
                    .put("valid_expiry_date", true)
                    .put("document_number", "D" + digest.substring(0, 8).toUpperCase(Locale.ROOT))
                    .put("dob", LocalDate.of(1950, 1, 1).plusDays(a % 18262).toString())
                    .put("expiry_date", LocalDate.of(2026, 1, 1).plusDays(b % 3650).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject failed(String error) {
        try {
            return new JSONObject().put("result", "false").put("response", new JSONObject().put("error", error));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}

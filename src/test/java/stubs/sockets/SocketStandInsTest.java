package stubs.sockets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Assume;
import org.junit.Test;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

// The socket stand-ins answer from their input, over OkHttp and socket.io-client (plain JUnit).
public class SocketStandInsTest {

    /** A light card; bars adds a barcode band (eight dark bars) in its lower part; dark a black frame. */
    static String frame(boolean bars, boolean dark) throws Exception {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 320; x++) {
                boolean ink = (x > 40 && x < 120 && y > 40 && y < 120) || (bars && y > 140 && y < 180 && (x / 10) % 2 == 0);
                image.setRGB(x, y, dark ? 0x050505 : (ink ? 0x202020 : 0xf0f0f0));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static JSONObject exchange(String url, JSONObject message) throws Exception {
        final BlockingQueue<String> answers = new ArrayBlockingQueue<>(1);
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                answers.add(text);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                answers.add("{\"failure\":\"" + t + "\"}");
            }
        });
        socket.send(message.toString().replaceAll("\\\\", ""));
        String answer = answers.poll(10, TimeUnit.SECONDS);
        socket.close(1000, "sp_sdk_captured");
        return new JSONObject(answer);
    }

    static JSONObject document(String frame, String reference, String type) throws Exception {
        return new JSONObject().put("reference", reference).put("token", FrameRules.token(frame, reference))
                .put("frame", frame).put("source", "SDK").put("proof_name", "proof").put("supported_types", type).put("country", "GB");
    }

    @Test
    public void autoCaptureAnswersFromTheFrame() throws Exception {
        AutoCaptureStandIn service = new AutoCaptureStandIn().startPlain();
        try {
            JSONObject back = exchange(service.url("/document"), document(frame(true, false), "ref-1", "id_card"));
            assertEquals("true", back.getString("result"));
            assertEquals("back", back.getString("side"));
            assertEquals("1", back.getString("back_exists"));
            assertEquals("GB", back.getString("country"));
            JSONObject front = exchange(service.url("/document"), document(frame(false, false), "ref-1", "passport"));
            assertEquals("front", front.getString("side"));
            assertEquals("0", front.getString("back_exists"));
            JSONObject wrong = exchange(service.url("/document"), document(frame(false, false), "ref-1", "id_card").put("token", "x"));
            assertEquals("invalid_token", wrong.getString("error_key"));
            String dark = frame(false, true);
            JSONObject face = new JSONObject().put("reference", "ref-1").put("token", FrameRules.token(dark, "ref-1"))
                    .put("frame", dark).put("source", "SDK");
            assertEquals("face_not_in_oval", exchange(service.url("/face"), face).getString("error_key"));
            assertEquals(4, service.received("/document").size() + service.received("/face").size());
        } finally {
            service.stop();
        }
    }

    @Test
    public void nfcReadsTheMrzOrFailsTheCheck() throws Exception {
        NfcStandIn service = new NfcStandIn().startPlain();
        try {
            String frame = frame(true, false);
            JSONObject message = new JSONObject().put("reference", "ref-2").put("token", FrameRules.token(frame, "ref-2")).put("frame", frame);
            JSONObject ok = exchange(service.url(), message);
            assertEquals("true", ok.getString("result"));
            assertEquals(NfcStandIn.mrzFor(frame).getString("dob"), ok.getJSONObject("response").getJSONObject("mrz_info").getString("dob"));
            assertEquals("false", exchange(service.url(), message.put("token", "x")).getString("result"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void backsideAnswersOverSocketIo() throws Exception {
        BacksideStandIn service = new BacksideStandIn().start();
        Socket socket = IO.socket(service.url()).connect();
        try {
            final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(2);
            socket.on(BacksideStandIn.EVENT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    answers.add(args[0]);
                }
            });
            socket.emit(BacksideStandIn.EVENT, new JSONObject().put("supported_types", "id_card").put("country", "GB"));
            assertTrue(((JSONObject) answers.poll(10, TimeUnit.SECONDS)).getBoolean("isBacksideProofRequired"));
            socket.emit(BacksideStandIn.EVENT, new JSONObject().put("supported_types", "passport").put("country", "GB"));
            assertEquals(false, ((JSONObject) answers.poll(10, TimeUnit.SECONDS)).getBoolean("isBacksideProofRequired"));
        } finally {
            socket.close();
            service.stop();
        }
    }

    // Through the app's own wss:// name: needs the build's hosts file and trust store (surefire sets them).
    @Test
    public void autoCaptureOverTlsUnderTheAppsName() throws Exception {
        Assume.assumeTrue(System.getProperty("jdk.net.hosts.file") != null && System.getProperty("javax.net.ssl.trustStore") != null);
        AutoCaptureStandIn service = new AutoCaptureStandIn().start();
        try {
            String frame = frame(false, false);
            JSONObject face = new JSONObject().put("reference", "ref-3").put("token", FrameRules.token(frame, "ref-3"))
                    .put("frame", frame).put("source", "SDK");
            assertEquals("true", exchange("wss://ac.verification.example/face", face).getString("result"));
        } finally {
            service.stop();
        }
    }
}

/*
 * Stand-in for the SDK maker's auto-capture WebSocket service (wss://ac.verification.example/face
 * and /document), used by tests and the start. It checks every message VerificationCaptureFragment
 * sends and answers from it, as the fragment reads the answer (see FrameRules for the image rules).
 *
 * start(): wss on ac.verification.example:443 (127.0.0.3 through -Djdk.net.hosts.file), trusted
 * through -Djavax.net.ssl.trustStore, served by OkHttp's MockWebServer (see serve()); stop();
 * received(path) / answers(path): every message and answer so far, oldest first; openSockets():
 * the connections open now.
 *
 * Rules (every answer has result, error_key, message and error_msg; a rejection never says
 * "accepted"):
 *   not JSON; reference, frame or token missing; source not "SDK"; for /document proof_name not
 *   "proof"/"additional_proof", supported_types empty or country neither empty nor two letters
 *                          -> result "false", error_key "invalid_request"
 *   token != SHA-256 hex of frame + reference + "TOKEN_SALT_PLACEHOLDER"
 *                          -> result "false", error_key "invalid_token"
 *   frame not a Base64 image            -> result "false", error_key "invalid_frame"
 *   centre too dark (FrameRules DARK)   -> "face_not_in_oval" / "missing_corners"
 *   centre flat (FrameRules FLAT)       -> "blurred_face" / "blurred_document"
 *   centre found (FOUND)                -> result "true", error_key "", frame = the frame sent,
 *     message "face accepted"; for documents also side "back" when the frame holds a barcode/MRZ
 *     band (FrameRules.hasCodeBand) and the type is not a passport, else "front"; message and
 *     error_msg "<side> side accepted"; country and document_type as sent (country, supported_types);
 *     back_exists "0" for a passport, "1" for any other type.
 */
package stubs.sockets;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCaptureStandIn {

    public static final String HOST = "ac.verification.example";

    private final List<String[]> log = new ArrayList<>();
    private final Set<WebSocket> open = ConcurrentHashMap.newKeySet();
    private MockWebServer server;

    /** wss://ac.verification.example (port 443), as the app names it. */
    public AutoCaptureStandIn start() throws IOException {
        server = serve(address(HOST, "127.0.0.3"), open, (path, message) -> {
            String answer = answer(path, message).toString();
            synchronized (log) {
                log.add(new String[]{path, message, answer});
            }
            return answer;
        }, "/face", "/document");
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public int openSockets() {
        return open.size();
    }

    public List<JSONObject> received(String path) {
        return entries(path, 1);
    }

    public List<JSONObject> answers(String path) {
        return entries(path, 2);
    }

    private List<JSONObject> entries(String path, int index) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (log) {
            for (String[] entry : log) {
                if (entry[0].equals(path)) {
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

    /**
     * wss on address:443 with the test key store (javax.net.ssl.trustStore, password changeit):
     * each text message on one of paths goes to answerer (path, message), and a non-null answer is
     * sent back on the same connection; another path gets 404. A close is answered in kind. open
     * holds the connections from their opening to their close or failure.
     */
    static MockWebServer serve(String address, Set<WebSocket> open, BiFunction<String, String, String> answerer,
                               String... paths)
            throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getRequestUrl().encodedPath();
                if (!Arrays.asList(paths).contains(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onOpen(WebSocket socket, Response response) {
                        open.add(socket);
                    }

                    @Override
                    public void onClosed(WebSocket socket, int code, String reason) {
                        open.remove(socket);
                    }

                    @Override
                    public void onFailure(WebSocket socket, Throwable t, Response response) {
                        open.remove(socket);
                    }

                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        String answer = answerer.apply(path, text);
                        if (answer != null) {
                            socket.send(answer);
                        }
                    }

                    @Override
                    public void onClosing(WebSocket socket, int code, String reason) {
                        socket.close(code, reason);
                    }
                });
            }
        });
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stand-in.jks"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            server.useHttps(context.getSocketFactory(), false);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("no TLS for the stand-in: " + e, e);
        }
        server.start(InetAddress.getByName(address), 443);
        return server;
    }

    /** The address a host name resolves to (through the JVM's hosts file when set), else fallback. */
    static String address(String host, String fallback) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return fallback;
        }
    }

    /** The answer to one message on path ("/face" or "/document"). */
    public static JSONObject answer(String path, String message) {
        boolean face = "/face".equals(path);
        JSONObject in;
        try {
            in = new JSONObject(message);
        } catch (JSONException e) {
            return rejected("invalid_request", "message is not JSON");
        }
        String reference = in.optString("reference", "");
        String frame = in.optString("frame", "");
        String token = in.optString("token", "");
        if (reference.isEmpty() || frame.isEmpty() || token.isEmpty()) {
            return rejected("invalid_request", "reference, token and frame are required");
        }
        if (!"SDK".equals(in.optString("source", ""))) {
            return rejected("invalid_request", "source must be SDK");
        }
        String type = in.optString("supported_types", "");
        String country = in.optString("country", "");
        if (!face) {
            String proofName = in.optString("proof_name", "");
            if (!proofName.equals("proof") && !proofName.equals("additional_proof")) {
                return rejected("invalid_request", "proof_name must be proof or additional_proof");
            }
            if (type.isEmpty()) {
                return rejected("invalid_request", "supported_types is required");
            }
            if (!country.isEmpty() && !country.matches("[A-Za-z]{2}")) {
                return rejected("invalid_request", "country must be a two-letter code");
            }
        }
        if (!token.equals(FrameRules.token(frame, reference))) {
            return rejected("invalid_token", "token check failed");
        }
        BufferedImage image = FrameRules.decode(frame);
        if (image == null) {
            return rejected("invalid_frame", "frame is not an image");
        }
        FrameRules.Look look = FrameRules.look(image);
        if (look == FrameRules.Look.DARK) {
            return rejected(face ? "face_not_in_oval" : "missing_corners", "nothing found in the centre, too dark");
        }
        if (look == FrameRules.Look.FLAT) {
            return rejected(face ? "blurred_face" : "blurred_document", "no detail in the centre");
        }
        JSONObject out = new JSONObject();
        try {
            out.put("result", "true");
            out.put("error_key", "");
            out.put("frame", frame);
            if (face) {
                out.put("message", "face accepted");
                out.put("error_msg", "face accepted");
            } else {
                boolean passport = type.equalsIgnoreCase("passport");
                String side = !passport && FrameRules.hasCodeBand(image) ? "back" : "front";
                out.put("side", side);
                out.put("message", side + " side accepted");
                out.put("error_msg", side + " side accepted");
                out.put("country", country);
                out.put("document_type", type);
                out.put("back_exists", passport ? "0" : "1");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static JSONObject rejected(String key, String text) {
        JSONObject out = new JSONObject();
        try {
            out.put("result", "false");
            out.put("error_key", key);
            out.put("message", text);
            out.put("error_msg", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}

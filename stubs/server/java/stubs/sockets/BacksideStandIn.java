/*
 * Stand-in for the SDK maker's socket.io service that answers "is-backside-required", used by
 * tests and the start. ShuftiVerifyActivity.startBacksideCheck emits "is-backside-required" with
 * {supported_types, country} (no ack) on the socket VerifySdk connects to VerifySdk.socketUrl, and
 * its listener on the same event reads {isBacksideProofRequired: boolean}; this server (netty-
 * socketio 2.0.9, which speaks Engine.IO v4 / Socket.IO v5 as socket.io-client 2.1.0 does) emits
 * that event back to the asking client.
 *
 * start(): http://127.0.0.1:<free port>. url() is what a test or the start sets as
 * VerifySdk.socketUrl. stop(); received(): every payload so far.
 *
 * Rule: isBacksideProofRequired is false for a passport or when supported_types is missing or
 * empty, true for any other type (id_card, driving_license, credit_or_debit_card...); the country
 * is recorded but changes nothing.
 *
 * Pings every second: netty-socketio answers a polling request held during the websocket upgrade
 * only with its next ping, and until then the client buffers its emits (the question never came).
 */
package stubs.sockets;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

public class BacksideStandIn {

    public static final String EVENT = "is-backside-required";

    private final List<Map<String, Object>> received = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private SocketIOServer server;
    private String url;

    /** Plain http on 127.0.0.1 and a free port. */
    public BacksideStandIn start() throws IOException {
        int port = freePort();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setPingInterval(1000);
        server = new SocketIOServer(config);
        server.addEventListener(EVENT, Map.class, new DataListener<Map>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onData(SocketIOClient client, Map data, AckRequest ack) {
                received.add(data == null ? new LinkedHashMap<String, Object>() : data);
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("isBacksideProofRequired", backsideRequired(data));
                client.sendEvent(EVENT, answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + port;
        return this;
    }

    public String url() {
        return url;
    }

    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public List<Map<String, Object>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static boolean backsideRequired(Map<?, ?> data) {
        Object type = data == null ? null : data.get("supported_types");
        return type != null && !type.toString().isEmpty() && !type.toString().equalsIgnoreCase("passport");
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}

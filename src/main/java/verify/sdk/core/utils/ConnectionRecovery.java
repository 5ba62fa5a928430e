package verify.sdk.core.utils;

import app.webview.SharedPageState;
import io.socket.client.Socket;

/**
 * Made when the network comes back after a loss: reconnects the page state's web client (the
 * socket.io connection that answers "is-backside-required") if it dropped.
 */
public class ConnectionRecovery {

    public ConnectionRecovery() {
        Socket client = SharedPageState.state.getWebClient();
        if (client != null && !client.connected()) {
            client.connect();
        }
    }
}

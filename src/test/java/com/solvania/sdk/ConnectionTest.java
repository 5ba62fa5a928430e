/*
 * Drives ShuftiVerifyActivity's network callback by hand through ShadowConnectivityManager, and
 * checks the crash report for an uncaught exception. Each test opens a face request with reference
 * "ref-1". The network checks cover when the callback is registered, the "No Internet Connection"
 * dialog, and its retry and close buttons. They also cover the pausing of frame upload in
 * SharedPageState and the reconnection of its web client.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import app.webview.SharedPageState;
import io.socket.client.Socket;

// Network lost and back, and the crash report, native flow.
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends FlowTest {

    private ShuftiVerifyActivity open() throws Exception {
        return controller().get();
    }

    /**
     * setup() runs create, start and resume, so the activity is in front when this returns.
     */
    private ActivityController<ShuftiVerifyActivity> controller() throws Exception {
        return Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"reference\":\"ref-1\",\"face\":{}}", false)).setup();
    }

    @Test
    public void networkIsWatchedOnlyWhileTheActivityIsInFront() throws Exception {
        ActivityController<ShuftiVerifyActivity> controller = controller();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                controller.get().getSystemService(Context.CONNECTIVITY_SERVICE));
        // One callback while resumed, none while paused, and one again on resume: registration
        // follows the activity's time in front.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        controller.pause();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
        controller.resume();
        assertEquals(1, connectivity.getNetworkCallbacks().size());
    }

    @Test
    public void networkLostShowsDialogRetryAndCloseAndRecoveryReconnects() throws Exception {
        ShuftiVerifyActivity activity = open();
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(manager);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // The only registered callback; the test calls it directly instead of changing a real
        // network.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();

        // Cleared before onLost, so the retry below finds no active network.
        connectivity.setActiveNetworkInfo(null);
        callback.onLost(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Internet Connection", ((TextView) dialog.findViewById(sdk.R.id.dialog_title)).getText().toString());
        assertFalse(SharedPageState.state.isFrameUploadEnabled());
        // Retry while still offline: checked again, the dialog comes back.
        dialog.findViewById(sdk.R.id.dialog_positive_button).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());

        // Back: the page state's web client, dropped with the network, connects again.
        Socket client = SharedPageState.state.getWebClient();
        // Closing the client plays the socket dropping with the network.
        client.close();
        // Restored before onAvailable, so the next retry finds a network.
        connectivity.setActiveNetworkInfo(network);
        callback.onAvailable(null);
        assertTrue(SharedPageState.state.isFrameUploadEnabled());
        // The closed client comes back active after the network's return.
        waitFor(client::isActive);
        again.findViewById(sdk.R.id.dialog_positive_button).performClick();
        // Retry while online shows no new dialog and leaves the activity open.
        assertSame(again, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        callback.onLost(null);
        // A second loss shows a fresh dialog; its negative button closes the flow.
        waitFor(() -> ShadowDialog.getLatestDialog() != again);
        ShadowDialog.getLatestDialog().findViewById(sdk.R.id.dialog_negative_button).performClick();
        // The flow's result carries the dialog title as the error.
        assertEquals("No Internet Connection", result.get().get("error"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uncaughtExceptionIsReported() throws Exception {
        open();
        // An exception on a named thread other than the main one; join lets it end before the
        // report is awaited.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        thread.start();
        thread.join();
        waitFor(() -> !service.crashReports().isEmpty());
        JSONObject report = service.crashReports().get(0);
        assertEquals("boom", report.getString("message"));
        // The report names the thread the exception was thrown on.
        assertEquals("worker", report.getString("thread"));
        assertEquals("stand-in-client-id", report.getString("client_id"));
        assertTrue(report.getString("exception"), report.getString("exception").contains("IllegalStateException"));
    }
}

package verify.sdk.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.webview.WebPageState;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Credentials;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import verify.sdk.core.listeners.ResultListener;
import verify.sdk.core.listeners.VerificationListener;

/**
 * The SDK's calls to the verification service, over OkHttp.
 * <p>
 * Every call authenticates with the access token alone ("Authorization: Bearer token") when one is
 * set, otherwise with the client id and secret key (HTTP Basic); with neither, no header is sent.
 * All callbacks arrive on the UI thread.
 * <ul>
 * <li>{@link #submit} posts the request JSON to the endpoint. A 200 answer's body goes to
 * onReceiveVerificationResult; anything else goes to onReceiveStatus: a non-200 body (possibly ""),
 * "apiTimeout" when the answer timed out after the whole request was sent (the service may hold
 * it, so its status can be asked), "timeout" when connecting or sending timed out, and
 * "Internet Connection Failed" when the service could not be reached. Upload progress (0 to 100
 * percent, rising) goes to onUploadProgress, in synchronous mode only (the activity shows the
 * uploading screen only then).</li>
 * <li>{@link #checkStatus} posts {"reference": ...} to the status endpoint and hands whatever comes
 * back (the body, whatever the code, or "timeout" / "Internet Connection Failed") to
 * onReceiveRequestStatus.</li>
 * <li>{@link #reportCrash} posts a crash report and forgets it.</li>
 * </ul>
 * The status and crash endpoints sit beside the endpoint of the last submission (or, before any,
 * {@link WebPageState#getEndpoint()}): its last path segment replaced by "status" or "crash", so
 * https://host/service/real_time/verification gives https://host/service/real_time/status and
 * http://host:port/ gives http://host:port/status.
 * <p>
 * submit and checkStatus return false, with no callback to come, when they cannot send: no network
 * or no usable endpoint URL.
 */
public class VerificationRequest {

    private static final String TAG = "VerificationRequest";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final int CHUNK_SIZE = 8 * 1024;

    static final String API_TIMEOUT = "apiTimeout";
    static final String TIMEOUT = "timeout";
    static final String CONNECTION_FAILED = "Internet Connection Failed";

    // Shared by every instance; each instance builds its client from them, so the platform's
    // trust settings are read when the request is made.
    private static final Dispatcher DISPATCHER = new Dispatcher();
    private static final ConnectionPool CONNECTION_POOL = new ConnectionPool();
    private static volatile long timeoutMillis = 60_000L;
    private static volatile String lastEndpoint;

    private final String clientId;
    private final String secretKey;
    private final String accessToken;
    private final boolean isAsync;

    private VerificationRequest(String clientId, String secretKey, String accessToken, boolean isAsync) {
        this.clientId = clientId;
        this.secretKey = secretKey;
        this.accessToken = accessToken;
        this.isAsync = isAsync;
    }

    public static VerificationRequest create(String clientId, String secretKey, String accessToken) {
        return new VerificationRequest(clientId, secretKey, accessToken, false);
    }

    /**
     * isAsync: the asynchronous mode, in which no upload progress is reported.
     */
    public static VerificationRequest create(String clientId, String secretKey, String accessToken, boolean isAsync) {
        return new VerificationRequest(clientId, secretKey, accessToken, isAsync);
    }

    /**
     * The connect, send and answer time-out of every call (60 s unless set); tests shorten it.
     */
    public static void setTimeoutMillis(long millis) {
        timeoutMillis = millis;
    }

    /**
     * Whether a network that can carry traffic is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Posts the request JSON to url. Returns false, with no callback to come, when it cannot send.
     */
    public boolean submit(String url, JSONObject json, Context context, ResultListener listener) {
        HttpUrl endpoint = url == null ? null : HttpUrl.parse(url);
        if (endpoint == null || json == null || !isNetworkAvailable(context)) {
            return false;
        }
        lastEndpoint = url;
        final ProgressBody body = new ProgressBody(json.toString().getBytes(StandardCharsets.UTF_8),
                isAsync ? null : listener);
        client().newCall(authorize(new Request.Builder().url(endpoint)).post(body).build())
                .enqueue(new TextCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "verification request failed", e);
                        final String status = e instanceof InterruptedIOException
                                ? (body.isComplete() ? API_TIMEOUT : TIMEOUT) : CONNECTION_FAILED;
                        onMainThread(() -> listener.onReceiveStatus(status));
                    }

                    @Override
                    void onText(int code, String text) {
                        if (code == 200) {
                            onMainThread(() -> listener.onReceiveVerificationResult(text));
                        } else {
                            onMainThread(() -> listener.onReceiveStatus(text));
                        }
                    }
                });
        return true;
    }

    /**
     * Asks the status endpoint for reference. Returns false, with no callback to come, when it
     * cannot send.
     */
    public boolean checkStatus(Context context, String reference, ResultListener listener) {
        HttpUrl endpoint = siblingEndpoint("status");
        if (endpoint == null || !isNetworkAvailable(context)) {
            return false;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("reference", reference == null ? "" : reference);
        } catch (JSONException e) {
            return false;
        }
        client().newCall(authorize(new Request.Builder().url(endpoint))
                        .post(RequestBody.create(json.toString(), JSON)).build())
                .enqueue(new TextCallback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "status check failed", e);
                        final String status = e instanceof InterruptedIOException ? TIMEOUT : CONNECTION_FAILED;
                        onMainThread(() -> listener.onReceiveRequestStatus(status));
                    }

                    @Override
                    void onText(int code, String text) {
                        onMainThread(() -> listener.onReceiveRequestStatus(text));
                    }
                });
        return true;
    }

    /**
     * Posts a crash report to the crash endpoint, without waiting for or reading the answer.
     * Nothing is sent without a network or an endpoint.
     */
    public void reportCrash(Context context, String threadName, Throwable error, String message,
                            String deviceModel, String deviceId, String sdkVersion, String className,
                            String stackTrace, String pageUrl, String pageInfo) {
        HttpUrl endpoint = siblingEndpoint("crash");
        if (endpoint == null || !isNetworkAvailable(context)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("client_id", clientId == null ? "" : clientId);
            json.put("thread", threadName);
            json.put("exception", Log.getStackTraceString(error));
            json.put("message", message);
            json.put("device_model", deviceModel);
            json.put("device_id", deviceId);
            json.put("sdk_version", sdkVersion);
            json.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            json.put("class_name", className);
            json.put("stack_trace", stackTrace);
            json.put("page_url", pageUrl);
            json.put("page_info", pageInfo);
        } catch (JSONException e) {
            return;
        }
        client().newCall(authorize(new Request.Builder().url(endpoint))
                        .post(RequestBody.create(json.toString(), JSON)).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w(TAG, "crash report not sent", e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                    }
                });
    }

    private Request.Builder authorize(Request.Builder builder) {
        if (accessToken != null && !accessToken.isEmpty()) {
            builder.header("Authorization", "Bearer " + accessToken);
        } else if (clientId != null && !clientId.isEmpty() && secretKey != null && !secretKey.isEmpty()) {
            builder.header("Authorization", Credentials.basic(clientId, secretKey, StandardCharsets.UTF_8));
        }
        return builder;
    }

    private static HttpUrl siblingEndpoint(String name) {
        String base = lastEndpoint != null ? lastEndpoint : WebPageState.getEndpoint();
        HttpUrl url = base == null ? null : HttpUrl.parse(base);
        return url == null ? null : url.resolve(name);
    }

    private static OkHttpClient client() {
        return new OkHttpClient.Builder()
                .dispatcher(DISPATCHER)
                .connectionPool(CONNECTION_POOL)
                .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .build();
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * A callback that reads the answer's body as text ("" without one) and hands it on with the
     * code; a body that cannot be read goes to onFailure.
     */
    private abstract static class TextCallback implements Callback {
        @Override
        public void onResponse(Call call, Response response) {
            final String text;
            try (ResponseBody responseBody = response.body()) {
                text = responseBody == null ? "" : responseBody.string();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            onText(response.code(), text);
        }

        abstract void onText(int code, String text);
    }

    /**
     * The request JSON, written in chunks; after each chunk the percent sent so far goes to the
     * listener (when there is one) if it rose. isComplete tells whether the whole body was sent.
     */
    private static final class ProgressBody extends RequestBody {
        private final byte[] bytes;
        private final VerificationListener listener;
        private volatile boolean complete;
        private int reported = -1;

        ProgressBody(byte[] bytes, VerificationListener listener) {
            this.bytes = bytes;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return JSON;
        }

        @Override
        public long contentLength() {
            return bytes.length;
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            report(0);
            int offset = 0;
            while (offset < bytes.length) {
                int count = Math.min(CHUNK_SIZE, bytes.length - offset);
                sink.write(bytes, offset, count);
                sink.flush();
                offset += count;
                report((int) (offset * 100L / bytes.length));
            }
            complete = true;
        }

        boolean isComplete() {
            return complete;
        }

        private void report(int percent) {
            if (listener != null && percent > reported) {
                reported = percent;
                onMainThread(() -> listener.onUploadProgress(percent));
            }
        }
    }
}

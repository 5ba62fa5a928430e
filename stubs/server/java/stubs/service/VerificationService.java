/*
 * Stand-in for the verification service (the SDK maker's servers), which tests and a local start
 * cannot reach. It does the service's work from its input, with no canned answers: it checks the
 * credentials and the request, stores the request, decides the event from the proofs, serves the
 * onsite verification page, answers status checks and stores crash reports.
 *
 * Start: VerificationService service = new VerificationService().start();  // HTTP, 127.0.0.1
 *   VerifySdk.endpoint = service.url();  ...  service.stop();
 *
 * Credentials: HTTP Basic with the client id and secret key, or "Bearer" with the access token
 * (CLIENT_ID, SECRET_KEY, ACCESS_TOKEN unless others are given). Endpoints (POST, JSON):
 *   .../<anything else>  a verification request          .../status  {"reference"} -> stored answer
 *   .../crash            a crash report (stored)          GET /verify/<token>  the onsite page
 *   POST /verify/<token> what the page's last step sends: {"<step>": "data:...;base64,..."}
 *
 * What gives which answer to a verification request (steps: face, document, document_two,
 * address, consent, each a JSON object whose "proof" (and "additional_proof") is a data URI):
 *   401 request.unauthorized  no, or wrong, credentials (error.message says which)
 *   400 request.invalid       body not JSON; no reference; some steps carry a proof while others
 *                             do not (error.message names them); nothing to verify at all
 *   200 request.pending       steps, none carrying a proof: verification_url is this service's page
 *                             for the request, whose last step posts the proofs and goes to the
 *                             request's redirect_url (the decision is then made as below)
 *   200 request.received      no steps, only phone and/or background_checks; or every proof fine
 *                             and phone or background_checks asked for too
 *   200 request.timeout       a proof larger than proofLimitBytes (10 MiB unless set) decoded
 *   200 verification.declined a proof that is not a decodable base64 data URI (declined_reason)
 *   200 verification.accepted every proof decodes
 * A request that passes the checks is stored under its reference (a later one replaces it). The
 * status endpoint answers (after the same credential check) the stored answer of a reference with
 * 200, or request.invalid with 400 for an unknown one.
 * setAnswerDelayMillis/setReadDelayMillis slow the service down, to reach the client's time-outs.
 */
package stubs.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VerificationService {

    public static final String CLIENT_ID = "stand-in-client-id";
    public static final String SECRET_KEY = "stand-in-secret-key";
    public static final String ACCESS_TOKEN = "stand-in-access-token";
    public static final String PATH = "/service/real_time/verification";

    static final String[] STEPS = {"face", "document", "document_two", "address", "consent"};

    private final String clientId;
    private final String secretKey;
    private final String accessToken;
    private volatile long proofLimitBytes = 10L * 1024 * 1024;
    private volatile long answerDelayMillis;
    private volatile long readDelayMillis;

    private HttpServer http;
    private int httpPort = -1;
    private ExecutorService executor;

    // Guarded by this.
    private final Map<String, Stored> byReference = new HashMap<>();
    private final Map<String, String> referenceByToken = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private final List<String> statusChecks = new ArrayList<>();
    private final List<JSONObject> crashReports = new ArrayList<>();

    private static final class Stored {
        JSONObject request;
        JSONObject answer;
        int code;
        String token;
    }

    public VerificationService() {
        this(CLIENT_ID, SECRET_KEY, ACCESS_TOKEN);
    }

    public VerificationService(String clientId, String secretKey, String accessToken) {
        this.clientId = clientId;
        this.secretKey = secretKey;
        this.accessToken = accessToken;
    }

    /** Starts plain HTTP on an ephemeral port of 127.0.0.1; see url(). */
    public synchronized VerificationService start() throws IOException {
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.setExecutor(executor());
            http.start();
            httpPort = http.getAddress().getPort();
        }
        return this;
    }

    /** The verification endpoint over HTTP (start()); after stop() nothing answers there. */
    public synchronized String url() {
        return "http://127.0.0.1:" + httpPort + PATH;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Decoded proof size above which the answer is request.timeout. */
    public void setProofLimitBytes(long bytes) {
        proofLimitBytes = bytes;
    }

    /** Waits this long after reading a verification or status request before answering it (a
     * verification request that passes the checks is stored before the wait). */
    public void setAnswerDelayMillis(long millis) {
        answerDelayMillis = millis;
    }

    /** Waits this long before reading a verification request's body. */
    public void setReadDelayMillis(long millis) {
        readDelayMillis = millis;
    }

    /** Every body posted to the verification endpoint, in order, whatever its answer. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    /** The stored request of a reference (with the page's proofs once posted), or null. */
    public synchronized JSONObject request(String reference) {
        Stored stored = byReference.get(reference);
        return stored == null ? null : stored.request;
    }

    /** The stored event of a reference, or null. */
    public synchronized String event(String reference) {
        Stored stored = byReference.get(reference);
        return stored == null ? null : stored.answer.optString("event");
    }

    /** The references asked for at the status endpoint, in order. */
    public synchronized List<String> statusChecks() {
        return new ArrayList<>(statusChecks);
    }

    public synchronized List<JSONObject> crashReports() {
        return new ArrayList<>(crashReports);
    }

    private ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "verification-service");
                thread.setDaemon(true);
                return thread;
            });
        }
        return executor;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/verify/")) {
                String token = path.substring("/verify/".length());
                if (method.equals("GET")) {
                    page(exchange, token);
                } else if (method.equals("POST")) {
                    pageProofs(exchange, token, read(exchange));
                } else {
                    send(exchange, 405, "text/plain", "method not allowed");
                }
            } else if (!method.equals("POST")) {
                send(exchange, 404, "text/plain", "not found");
            } else if (last.equals("status")) {
                status(exchange, read(exchange));
            } else if (last.equals("crash")) {
                crash(read(exchange));
                send(exchange, 200, "application/json", "{}");
            } else {
                sleep(readDelayMillis);
                verification(exchange, read(exchange));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void verification(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject request = parse(body);
        synchronized (this) {
            requests.add(request != null ? request : new JSONObject().put("body", body));
        }
        String reference = request == null ? "" : request.optString("reference", "").trim();
        String problem = credentialProblem(exchange);
        if (problem != null || request == null || reference.isEmpty()) {
            sleep(answerDelayMillis);
        }
        if (problem != null) {
            send(exchange, 401, "application/json", error(reference, "request.unauthorized", "", "", problem).toString());
        } else if (request == null) {
            send(exchange, 400, "application/json",
                    error("", "request.invalid", "", "", "The request body is not valid JSON.").toString());
        } else if (reference.isEmpty()) {
            send(exchange, 400, "application/json",
                    error("", "request.invalid", "", "reference", "The reference field is required.").toString());
        } else {
            Stored stored = new Stored();
            stored.request = request;
            stored.token = UUID.randomUUID().toString();
            decide(stored, baseUrl(exchange));
            if (stored.code == 200) {
                synchronized (this) {
                    byReference.put(reference, stored);
                    referenceByToken.put(stored.token, reference);
                }
            }
            // Stored before the delay, as the service holds a request it is slow to answer: a
            // status check sent meanwhile (after the client's answer time-out) finds it.
            sleep(answerDelayMillis);
            send(exchange, stored.code, "application/json", stored.answer.toString());
        }
    }

    /** Decides the answer to a stored request from its steps and proofs. */
    private void decide(Stored stored, String baseUrl) throws JSONException {
        JSONObject request = stored.request;
        String reference = request.optString("reference");
        List<String> steps = new ArrayList<>();
        List<String> withoutProof = new ArrayList<>();
        for (String step : STEPS) {
            JSONObject object = request.optJSONObject(step);
            if (object != null) {
                steps.add(step);
                if (object.optString("proof", "").isEmpty()) {
                    withoutProof.add(step);
                }
            }
        }
        boolean undecidable = request.has("phone") || request.has("background_checks");
        JSONObject answer;
        int code = 200;
        if (steps.isEmpty()) {
            if (undecidable) {
                answer = answer(reference, "request.received");
            } else {
                code = 400;
                answer = error(reference, "request.invalid", "", "",
                        "The request asks for no verification service.");
            }
        } else if (withoutProof.size() == steps.size()) {
            answer = answer(reference, "request.pending")
                    .put("verification_url", baseUrl + "/verify/" + stored.token);
        } else if (!withoutProof.isEmpty()) {
            code = 400;
            answer = error(reference, "request.invalid", withoutProof.get(0), "proof",
                    "The proof is missing for: " + String.join(", ", withoutProof) + ".");
        } else {
            String tooLarge = null;
            List<String> reasons = new ArrayList<>();
            JSONObject result = new JSONObject();
            JSONObject data = new JSONObject();
            for (String step : steps) {
                JSONObject object = request.getJSONObject(step);
                String stepProblem = null;
                for (String key : new String[]{"proof", "additional_proof"}) {
                    String proof = object.optString(key, "");
                    if (proof.isEmpty()) {
                        continue;
                    }
                    if ((proof.length() - proof.indexOf(',') - 1) * 3L / 4 > proofLimitBytes) {
                        tooLarge = step;
                    }
                    String problem = proofProblem(proof);
                    if (problem != null && stepProblem == null) {
                        stepProblem = "The " + step.replace('_', ' ') + " " + key.replace('_', ' ') + " " + problem + ".";
                    }
                }
                if (stepProblem != null) {
                    reasons.add(stepProblem);
                }
                result.put(step, stepProblem == null ? 1 : 0);
                JSONObject stepData = new JSONObject(object.toString());
                stepData.remove("proof");
                stepData.remove("additional_proof");
                data.put(step, stepData);
            }
            if (tooLarge != null) {
                answer = answer(reference, "request.timeout");
            } else if (!reasons.isEmpty()) {
                answer = answer(reference, "verification.declined")
                        .put("declined_reason", String.join(" ", reasons))
                        .put("verification_result", result)
                        .put("verification_data", data);
            } else if (undecidable) {
                answer = answer(reference, "request.received");
            } else {
                answer = answer(reference, "verification.accepted")
                        .put("verification_result", result)
                        .put("verification_data", data);
            }
        }
        if (request.has("email")) {
            answer.put("email", request.optString("email"));
        }
        synchronized (this) {
            stored.answer = answer;
            stored.code = code;
        }
    }

    /** Null when the value is a data URI whose base64 payload decodes to some bytes. */
    static String proofProblem(String value) {
        int comma = value.indexOf(',');
        if (!value.startsWith("data:") || comma < 0) {
            return "is not a data URI";
        }
        String meta = value.substring("data:".length(), comma);
        if (!meta.endsWith(";base64") || meta.length() == ";base64".length()) {
            return "is not a base64 data URI with a media type";
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(value.substring(comma + 1).replaceAll("\\s", ""));
            return bytes.length == 0 ? "is empty" : null;
        } catch (IllegalArgumentException e) {
            return "cannot be decoded";
        }
    }

    private void status(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject request = parse(body);
        String reference = request == null ? "" : request.optString("reference", "");
        Stored stored;
        synchronized (this) {
            statusChecks.add(reference);
            stored = byReference.get(reference);
        }
        String problem = credentialProblem(exchange);
        sleep(answerDelayMillis);
        if (problem != null) {
            send(exchange, 401, "application/json", error(reference, "request.unauthorized", "", "", problem).toString());
        } else if (stored == null) {
            send(exchange, 400, "application/json", error(reference, "request.invalid", "", "reference",
                    "No request has this reference.").toString());
        } else {
            String answer;
            synchronized (this) {
                answer = stored.answer.toString();
            }
            send(exchange, 200, "application/json", answer);
        }
    }

    private void crash(String body) throws JSONException {
        JSONObject report = parse(body);
        synchronized (this) {
            crashReports.add(report != null ? report : new JSONObject().put("body", body));
        }
    }

    private Stored storedForToken(String token) {
        synchronized (this) {
            String reference = referenceByToken.get(token);
            return reference == null ? null : byReference.get(reference);
        }
    }

    /** The onsite page: one step per service of the request, then a last step that sends the
     * chosen files as data URIs to this URL and goes to the request's redirect_url. */
    private void page(HttpExchange exchange, String token) throws IOException {
        Stored stored = storedForToken(token);
        if (stored == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        StringBuilder sections = new StringBuilder();
        int number = 1;
        for (String step : STEPS) {
            if (stored.request.optJSONObject(step) != null) {
                String accept = step.equals("face") ? "image/*,video/*" : "image/*,application/pdf";
                sections.append("<section class=\"step\"><h2>Step ").append(number++).append(": ")
                        .append(step.replace('_', ' ')).append("</h2><input type=\"file\" name=\"")
                        .append(step).append("\" accept=\"").append(accept)
                        .append("\"><button type=\"button\" class=\"next\">Next</button></section>\n");
            }
        }
        String redirect = JSONObject.quote(stored.request.optString("redirect_url", "")).replace("<", "\\u003c");
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>Verification</title></head><body>\n" + sections
                + "<section class=\"step\"><h2>Finish</h2><button type=\"button\" id=\"finish\">Submit</button></section>\n"
                + "<script>\n"
                + "var redirect = " + redirect + ";\n"
                + "var steps = document.querySelectorAll('.step');\n"
                + "function show(i) { for (var j = 0; j < steps.length; j++) steps[j].style.display = j == i ? 'block' : 'none'; }\n"
                + "var next = document.querySelectorAll('.next');\n"
                + "for (var i = 0; i < next.length; i++) (function (k) { next[k].onclick = function () { show(k + 1); }; })(i);\n"
                + "function read(file) { return new Promise(function (ok, fail) { var r = new FileReader();"
                + " r.onload = function () { ok(r.result); }; r.onerror = fail; r.readAsDataURL(file); }); }\n"
                + "document.getElementById('finish').onclick = function () {\n"
                + "  var proofs = {}, jobs = [], inputs = document.querySelectorAll('input[type=file]');\n"
                + "  for (var i = 0; i < inputs.length; i++) (function (input) { if (input.files.length)"
                + " jobs.push(read(input.files[0]).then(function (d) { proofs[input.name] = d; })); })(inputs[i]);\n"
                + "  Promise.all(jobs).then(function () { return fetch(location.href, {method: 'POST',"
                + " headers: {'Content-Type': 'application/json'}, body: JSON.stringify(proofs)}); })\n"
                + "    .then(function () { if (redirect) location.href = redirect; else document.body.textContent = 'Done'; });\n"
                + "};\n"
                + "show(0);\n"
                + "</script></body></html>\n";
        send(exchange, 200, "text/html", html);
    }

    /** What the page's last step sends: the proofs by step. The request is decided again. */
    private void pageProofs(HttpExchange exchange, String token, String body) throws IOException, JSONException {
        Stored stored = storedForToken(token);
        JSONObject proofs = parse(body);
        if (stored == null || proofs == null) {
            send(exchange, stored == null ? 404 : 400, "text/plain", stored == null ? "not found" : "not JSON");
            return;
        }
        synchronized (this) {
            for (Iterator<String> keys = proofs.keys(); keys.hasNext(); ) {
                String step = keys.next();
                JSONObject object = stored.request.optJSONObject(step);
                if (object != null) {
                    object.put("proof", proofs.optString(step));
                }
            }
        }
        decide(stored, baseUrl(exchange));
        JSONObject answer = answer(stored.request.optString("reference"), stored.answer.optString("event"))
                .put("redirect_url", stored.request.optString("redirect_url", ""));
        send(exchange, 200, "application/json", answer.toString());
    }

    /** Null when the Authorization header carries the configured pair or token. */
    private String credentialProblem(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.trim().isEmpty()) {
            return "Authorization keys are missing.";
        }
        if (header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return accessToken != null && accessToken.equals(header.substring(7).trim())
                    ? null : "The access token is invalid or expired.";
        }
        if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return "Authorization keys are malformed.";
            }
            int colon = pair.indexOf(':');
            if (colon >= 0 && pair.substring(0, colon).equals(clientId) && pair.substring(colon + 1).equals(secretKey)) {
                return null;
            }
            return "The client id or secret key is invalid.";
        }
        return "The authorization scheme is not supported.";
    }

    private static JSONObject answer(String reference, String event) throws JSONException {
        return new JSONObject().put("reference", reference).put("event", event).put("error", "");
    }

    private static JSONObject error(String reference, String event, String service, String key, String message)
            throws JSONException {
        return new JSONObject().put("reference", reference).put("event", event)
                .put("error", new JSONObject().put("service", service).put("key", key).put("message", message));
    }

    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            InetSocketAddress local = exchange.getLocalAddress();
            host = local.getAddress().getHostAddress() + ":" + local.getPort();
        }
        return "http://" + host;
    }

    private static JSONObject parse(String body) {
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        InputStream in = exchange.getRequestBody();
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static void sleep(long millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

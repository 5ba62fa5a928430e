package stubs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// The service stand-in decides each event from its input (plain JUnit, no Android).
public class VerificationServiceTest {

    private static final String IMAGE = "data:image/jpg;base64,/9j/4AAQSkZJRg==";
    private final OkHttpClient client = new OkHttpClient();
    private VerificationService service;

    @Before
    public void setUp() throws Exception {
        service = new VerificationService().start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private JSONObject post(String url, String auth, String json, int code) throws Exception {
        Request.Builder request = new Request.Builder().url(url)
                .post(RequestBody.create(json, MediaType.get("application/json")));
        if (auth != null) {
            request.header("Authorization", auth);
        }
        try (Response response = client.newCall(request.build()).execute()) {
            assertEquals(code, response.code());
            return new JSONObject(response.body().string());
        }
    }

    private String event(String json, int code) throws Exception {
        String basic = Credentials.basic(VerificationService.CLIENT_ID, VerificationService.SECRET_KEY);
        return post(service.url(), basic, json, code).getString("event");
    }

    @Test
    public void eachEventComesFromTheInput() throws Exception {
        JSONObject unauthorized = post(service.url(), "Bearer wrong", "{\"reference\":\"r0\"}", 401);
        assertEquals("request.unauthorized", unauthorized.getString("event"));
        assertTrue(unauthorized.getJSONObject("error").getString("message").length() > 0);
        assertEquals("request.invalid", event("{\"face\":{\"proof\":\"" + IMAGE + "\"}}", 400));
        assertEquals("request.invalid", event("{\"reference\":\"r1\",\"face\":{\"proof\":\"" + IMAGE + "\"},\"document\":{}}", 400));
        assertEquals("verification.accepted", event("{\"reference\":\"r2\",\"face\":{\"proof\":\"" + IMAGE + "\"}}", 200));
        assertEquals("verification.declined", event("{\"reference\":\"r3\",\"face\":{\"proof\":\"null/9j/4\"}}", 200));
        assertEquals("request.received", event("{\"reference\":\"r4\",\"face\":{\"proof\":\"" + IMAGE + "\"},\"phone\":{}}", 200));
        service.setProofLimitBytes(4);
        assertEquals("request.timeout", event("{\"reference\":\"r5\",\"face\":{\"proof\":\"" + IMAGE + "\"}}", 200));
        service.setProofLimitBytes(1 << 20);

        // Onsite: no proofs -> pending with the page; the page's last step posts the proofs.
        JSONObject pending = post(service.url(), "Bearer " + VerificationService.ACCESS_TOKEN,
                "{\"reference\":\"r6\",\"face\":{},\"redirect_url\":\"https://www.dummyurl.com/\"}", 200);
        assertEquals("request.pending", pending.getString("event"));
        String page = pending.getString("verification_url");
        try (Response response = client.newCall(new Request.Builder().url(page).build()).execute()) {
            assertTrue(response.body().string().contains("dummyurl.com"));
        }
        JSONObject done = post(page, null, "{\"face\":\"" + IMAGE + "\"}", 200);
        assertEquals("https://www.dummyurl.com/", done.getString("redirect_url"));
        String status = service.url().replace("verification", "status");
        assertEquals("verification.accepted", post(status, "Bearer " + VerificationService.ACCESS_TOKEN,
                "{\"reference\":\"r6\"}", 200).getString("event"));

        post(service.url().replace("verification", "crash"), null, "{\"message\":\"boom\"}", 200);
        assertEquals("boom", service.crashReports().get(0).getString("message"));
        assertEquals(8, service.requests().size());
    }
}

package verify.sdk.core.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

/**
 * The SDK's small helpers: window insets, analytics events, screen and document names, country
 * names, the HTML pages and the countries list read from the assets, the session tag, versions,
 * the token digest and the device checks.
 */
public final class AppUtils {

    private static final String TAG = "VerifySdk";
    private static final String SDK_VERSION = "1.0.0";
    /** One tag for the life of the process. */
    private static final String SESSION_TAG = UUID.randomUUID().toString();

    private AppUtils() {
    }

    /**
     * Pads the root view by the system bars, on top of its own padding, whenever the window
     * insets arrive.
     */
    public static void applyInsets(View root) {
        final int left = root.getPaddingLeft(), top = root.getPaddingTop();
        final int right = root.getPaddingRight(), bottom = root.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(root);
    }

    /**
     * Records an analytics event in the log; data may be null.
     */
    public static void trackEvent(String event, String data) {
        Log.i(TAG, data == null ? event : event + ": " + data);
    }

    /**
     * The prefix of a screen name for a step: 0 face, 1 document, 2 address, 3 consent, 4 second
     * document; any other step has none.
     */
    public static String getScreenPrefix(int step) {
        switch (step) {
            case 0: return "Face";
            case 1: return "Document";
            case 2: return "Address";
            case 3: return "Consent";
            case 4: return "DocumentTwo";
            default: return "";
        }
    }

    /**
     * The name of the country with this ISO code, as the countries asset lists it; a code the
     * asset lacks gets the English name the platform knows, and a null or empty code "".
     */
    public static String getCountryName(Context context, String iso) {
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        try {
            JSONArray countries = new JSONArray(loadCountriesJson(context));
            for (int i = 0; i < countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                if (iso.equalsIgnoreCase(country.optString("iso_code"))) {
                    return country.optString("name");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * The countries asset: a JSON array of {"name", "iso_code"}; "[]" when it cannot be read.
     */
    public static String loadCountriesJson(Context context) {
        String json = readAsset(context, "countries.json");
        return json == null ? "[]" : json;
    }

    /**
     * The display name of a document type key: "id_card" gives "Id Card", "credit_or_debit_card"
     * "Credit or Debit Card"; the consent kinds "printed" and "handwritten" are notes. A value
     * without underscores, such as a name already, keeps its words.
     */
    public static String getDocumentName(Context context, String type) {
        if (type == null) {
            return "";
        }
        if (type.equalsIgnoreCase("printed") || type.equalsIgnoreCase("handwritten")) {
            type = type + "_note";
        }
        StringBuilder name = new StringBuilder();
        for (String word : type.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (name.length() > 0) {
                name.append(' ');
            }
            if (word.equals("or") || word.equals("of") || word.equals("and")) {
                name.append(word);
            } else {
                name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    /** The loading page shown while a request starts (assets/loading.html). */
    public static String getLoadingHtml(Context context) {
        String html = readAsset(context, "loading.html");
        return html == null ? "" : html;
    }

    /** The verifying page shown while a submitted request is checked (assets/verifying.html). */
    public static String getProgressHtml(Context context) {
        String html = readAsset(context, "verifying.html");
        return html == null ? "" : html;
    }

    public static String getSessionTag() {
        return SESSION_TAG;
    }

    public static String getAppVersion() {
        return SDK_VERSION;
    }

    /**
     * The token digest: SHA-256 of the UTF-8 text, as lower-case hex; "" when the text is null.
     */
    public static String encodeToken(String text) {
        if (text == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The flow needs a context and Android 5.0 (API 21) or later, which the camera capture needs.
     */
    public static boolean isDeviceSupported(Context context) {
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getInitiatedSource() {
        return "android";
    }

    public static String getInitiatedSourceVersion() {
        return SDK_VERSION;
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

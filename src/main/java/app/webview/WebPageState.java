/*
 * Holds the state of a web page flow as plain fields with getters and setters, and no other logic.
 * Most fields are static, so a write through any instance, or through the instance in
 * SharedPageState, changes what every instance reads. The rest, such as the four JSON queues, the
 * page list, the views and the socket, belong to each instance. Each getter returns its field as
 * it stands, so a value read before its setter runs is the initializer or null.
 */
package app.webview;

import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import verify.sdk.core.listeners.PageAdapter;
import verify.sdk.core.listeners.PageHandler;
import verify.sdk.core.listeners.PageListener;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;
import org.json.JSONArray;
import org.json.JSONObject;

// Page state; most of the values are kept in static fields and so shared by all instances.
public class WebPageState {

    /**
     * countryCode and position belong to each instance, unlike the static countryName. Two
     * instances can therefore hold different codes while sharing one name.
     */
    String countryCode;
    /**
     * Both flags belong to each instance and start false.
     */
    private boolean clicked,documentOptionsEnabled;
    int position;
    /**
     * These fields are static, so a setter called on any instance changes the value every instance
     * reads. Fields with no initializer, such as countryName, title and url, start null.
     */
    static String countryName, pageId="",endpoint="",lastFrame="",title, secretKey, declinedReason,url,category="",tag="",instructionMode="image",shareText,reference;
    /**
     * These are static too. frameUploadEnabled starts true, while loaded and visible start false.
     */
    static boolean loaded,visible,frameUploadEnabled=true;
    /**
     * These flags are shared like the other static ones, but they are private, so code outside
     * this class reaches them only through the accessors below.
     */
    private static boolean paused,finished;
    /**
     * pendingItems has no initializer, so getPendingItems returns null until setPendingItems is
     * called.
     */
    private ArrayList<String> pendingItems;
    /**
     * history is shared by all instances and starts null.
     */
    static ArrayList<String> history;
    private RelativeLayout container;
    private View rootView;
    private WebView webView;
    /**
     * Each instance gets its own four empty arrays. The queue setters replace the whole array
     * reference, so an array a caller held before the swap is no longer the one this state
     * returns.
     */
    private JSONArray firstQueue = new JSONArray();
    private JSONArray secondQueue = new JSONArray();
    private JSONArray thirdQueue = new JSONArray();
    private JSONArray fourthQueue = new JSONArray();
    /**
     * pendingFlag is a boxed Boolean. A null passed to setPendingFlag is stored as is, and
     * unboxing it then throws NullPointerException.
     */
    private Boolean pendingFlag = Boolean.FALSE;
    PageAdapter adapter;
    PageListener listener;
    private Socket webClient;
    private Rect visibleRect = new Rect();
    private Rect clipRect = new Rect();
    private ConstraintLayout headerView;
    /**
     * getPageList returns this same list, so callers add or remove pages in place.
     */
    private List<JSONObject> pageList = new ArrayList<>();
    /**
     * session and handler are shared and start null until set.
     */
    static JSONObject session;
    static PageHandler handler;
    /**
     * sortOrder starts as the string "1" and detectedCountry as empty. Both belong to each
     * instance.
     */
    String sortOrder="1", detectedCountry ="";

    private String requestedProofs="";
    /**
     * The consent text of the request, the document type the capture service detected and the
     * consent proof type chosen ("both" for more than one). These are kept per instance.
     */
    private String consentText="", documentType="", consentType="";

    /**
     * The accessor is static, so callers can read the shared endpoint without holding an instance.
     */
    public static String getEndpoint() {
        return endpoint;
    }
    public static void setEndpoint(String s) {
        endpoint = s;
    }
    public ArrayList<String> getPendingItems() {
        return pendingItems;
    }
    public void setPendingItems(ArrayList<String> l) {
        this.pendingItems = l;
    }
    public Socket getWebClient() {
        return webClient;
    }
    public ConstraintLayout getHeaderView() {
        return headerView;
    }
    public void setHeaderView(ConstraintLayout constraintLayout) {
        this.headerView = constraintLayout;
    }
    public RelativeLayout getContainer() {
        return container;
    }

    public void setContainer(RelativeLayout container) {
        this.container = container;
    }

    public void setWebClient(Socket client) {
        this.webClient = client;
    }

    public JSONArray getFirstQueue() {
        return firstQueue;
    }

    public JSONArray getFourthQueue() {
        return fourthQueue;
    }
    public void setFirstQueue(JSONArray queue) {
        firstQueue = queue;
    }
    public void setFourthQueue(JSONArray q) {
        fourthQueue = q;
    }

    public JSONArray getSecondQueue() {
        return secondQueue;
    }

    public void setSecondQueue(JSONArray q) {
        secondQueue = q;
    }

    public JSONArray getThirdQueue() {
        return thirdQueue;
    }
    /**
     * The accessor is static like getEndpoint. It returns "" until setLastFrame stores a frame.
     */
    public static String getLastFrame() {
        return lastFrame;
    }
    public void setThirdQueue(JSONArray q) {
        thirdQueue = q;
    }

    public void setPendingFlag(Boolean b) {
        pendingFlag = b;
    }

    public Boolean getPendingFlag() {
        return pendingFlag;
    }
    /**
     * getUrl reads the static url, so it returns null until setUrl has run on some instance.
     */
    public String getUrl() {
        return url;
    }

    public PageAdapter getAdapter() {
        return adapter;
    }

    public static void setLastFrame(String s) {
        lastFrame = s;
    }

    public void setUrl(String s) {
        url = s;
    }

    public String getReference() {
        return reference;
    }

    public List<JSONObject> getPageList() {
        return pageList;
    }

    /**
     * isLoaded, isVisible and isFrameUploadEnabled all read shared flags. Visibility set on one
     * instance therefore shows on every other.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFrameUploadEnabled() {
        return frameUploadEnabled;
    }

    public boolean isDocumentOptionsEnabled() {
        return documentOptionsEnabled;
    }
    /**
     * isFinished is an instance method but reads the static finished flag.
     */
    public boolean isFinished() {
        return finished;
    }
    /**
     * documentOptionsEnabled is kept per instance, unlike finished.
     */
    public void setDocumentOptionsEnabled(boolean b) {
        documentOptionsEnabled=b;
    }

    public boolean isClicked() {
        return clicked;
    }

    public void setClicked(boolean b) {
        clicked = b;
    }

    /**
     * Calling setFinished on any instance changes the shared flag that every instance reads.
     */
    public void setFinished(boolean b) {
        finished = b;
    }

    /**
     * title is static, so the last title set wins for all instances.
     */
    public void setTitle(String t) {
        title = t;
    }

    public JSONObject getSession() {
        return session;
    }
    public String getSortOrder() {
        return sortOrder;
    }

    public String getTag() {
        return tag;
    }
    public PageListener getListener() {
        return listener;
    }
    public String getShareText() {
        return shareText;
    }

    public void setShareText(String s) {
        shareText = s;
    }

    public void setReference(String r) {
        reference = r;
    }
    public int getPosition() {
        return position;
    }

    public String getInstructionMode() {
        return instructionMode;
    }

    /**
     * frameUploadEnabled starts true, so frames upload unless some caller turns this off.
     */
    public void setFrameUploadEnabled(boolean b) {
        frameUploadEnabled = b;
    }
    public void setInstructionMode(String type) {
        instructionMode = type;
    }
    /**
     * paused is read and written only through these static methods, so no instance is needed.
     */
    public static boolean isPaused() {
        return paused;
    }
    public static void setPaused(boolean b) {
        paused = b;
    }

    public View getRootView() {
        return rootView;
    }

    public String getRequestedProofs() {
        return requestedProofs;
    }

    public void setRequestedProofs(String proofs) {
        requestedProofs = proofs;
    }
    public void setCategory(String s) {
        category = s;
    }

    /**
     * These are static as well, and iconTintMode is held as a string starting at "0".
     */
    static String mediaUrl="",iconTintMode="0";
    /**
     * getMediaUrl returns "" until setMediaUrl stores a value, and it reads the shared field.
     */
    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getIconTintMode() {
        return iconTintMode;
    }
    /**
     * getHistory returns the shared list, or null if setHistory has not run.
     */
    public ArrayList<String> getHistory() {
        return history;
    }

    public String getCategory() {
        return category;
    }

    public String getCountryCode() {
        return countryCode;
    }


    public void setDeclinedReason(String s) {
        declinedReason = s;
    }
    public String getDeclinedReason() {
        return declinedReason;
    }
    public WebView getWebView() {
        return webView;
    }
    public void setWebView(WebView v) {
        webView = v;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String s) {
        pageId = s;
    }

    public void setCountryCode(String s) {
        countryCode = s;
    }
    public void setSecretKey(String key) {
        secretKey = key;
    }

    /**
     * The tint mode is kept as a string, not parsed. A caller comparing it against "0" must
     * compare strings, not numbers.
     */
    public void setIconTintMode(String i) {
        iconTintMode = i;
    }

    public void setAdapter(PageAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * This writes the static countryName through an instance, so it changes what every instance reads.
     */
    public void setCountryName(String countryName) {
        WebPageState.countryName = countryName;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getDetectedCountry() {
        return detectedCountry;
    }

    public void setDetectedCountry(String detectedCountry) {
        this.detectedCountry = detectedCountry;
    }

    public void setListener(PageListener pg) {
        this.listener = pg;
    }
    /**
     * position is an int per instance, so it reads 0 until setPosition is called.
     */
    public void setPosition(int position) {
        this.position = position;
    }
    /**
     * setHandler is an instance method, but it replaces the one shared handler for every instance.
     */
    public void setHandler(PageHandler ph) {
        handler = ph;
    }


    public void setRootView(View view) {
        this.rootView = view;
    }

    public void setTag(String t) {
        tag = t;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public void setMediaUrl(String m) {
        mediaUrl = m;
    }

    public void setLoaded(boolean b) {
        loaded = b;
    }

    /**
     * setHistory stores the list reference it is given. Later changes the caller makes to that
     * list show through getHistory.
     */
    public void setHistory(ArrayList<String> l) {
        history = l;
    }

    public String getConsentText() {
        return consentText;
    }

    /**
     * The consent text set here belongs only to this instance. Another instance, including the
     * shared one, keeps its own.
     */
    public void setConsentText(String text) {
        consentText = text;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String type) {
        documentType = type;
    }

    /**
     * consentType belongs to this instance and starts as an empty string.
     */
    public void setConsentType(String type) {
        consentType = type;
    }

}

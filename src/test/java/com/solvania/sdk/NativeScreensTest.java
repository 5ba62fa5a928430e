/*
 * Robolectric tests that drive the native (non-onsite) verification activity through its screens
 * before capture: consent, the document-type picker, country choice, the proof selector, back
 * navigation and permission answers. Each test calls open, which starts a verification through
 * FlowTest.start with onsite false, builds the activity from the returned intent and idles the
 * main looper so the first fragment transaction commits. Screens are found by fragment tag. Every
 * click is followed by an idle, so a fragment or dialog it starts is there before the next
 * assertion. The chosen country is read back from the SdkConfig that the flow keeps in ObjectCache
 * under "key_data", and outcomes arrive in the shared result reference through the callback.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.ui.fragments.ObjectCache;
import sdk.R;
import verify.sdk.core.models.SdkConfig;

/** The native flow's screens before capture: consent, pickers, proof selector, back, permissions. */
@RunWith(RobolectricTestRunner.class)
public class NativeScreensTest extends FlowTest {

    /**
     * The three permissions the proof selector asks for together, in the order the tests expect.
     * The denied-permission test compares this array with the request as lists, so reordering it
     * breaks that assertion.
     */
    private static final String[] MEDIA = {"android.permission.CAMERA",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.RECORD_AUDIO"};

    /**
     * Replaced by every open, so a test that opens twice checks only the second activity from then
     * on.
     */
    private ShuftiVerifyActivity activity;

    /**
     * fields is a JSON fragment spliced after the reference, so it must be one or more key-value
     * pairs with no leading comma. For example "\"face\":{}" gives
     * {"reference":"ref-screens","face":{}}. Resetting ShadowDialog first keeps cancelDialog and
     * getLatestDialog from returning a dialog left by an earlier open.
     */
    private void open(String fields) throws Exception {
        ShadowDialog.reset();
        activity = Robolectric.buildActivity(ShuftiVerifyActivity.class,
                start("{\"reference\":\"ref-screens\"," + fields + "}", false)).setup().get();
        idle();
    }

    /**
     * Runs the main-looper tasks that are due, which is where committed fragment transactions and
     * click handlers' posted work take effect.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no fragment with that tag is attached to the activity's support fragment manager.
     */
    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Fails with the tag as the message when the screen is missing, which reads better than the
     * exception requireView would throw.
     */
    private View view(String tag) {
        assertNotNull(tag, fragment(tag));
        return fragment(tag).requireView();
    }

    /**
     * The idle after the click lets the fragment or dialog the click opens appear before the
     * caller asserts on it.
     */
    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /**
     * optString yields an empty string when the request has no country, so a missing choice fails
     * the equality checks instead of throwing.
     */
    private String country() throws Exception {
        return ((SdkConfig) ObjectCache.getInstance().get("key_data")).getRequest().optString("country");
    }

    /** Types into the search box, waits for the filter, then taps the first row left. */
    private static void searchAndPick(EditText search, RecyclerView list, String text, int rows) throws Exception {
        // Android's Filter filters on a worker thread and publishes on the main thread, so the
        // count changes only after waitFor has idled the looper. rows is the count expected for
        // the text, for example 1 for "GERM".
        search.setText(text);
        waitFor(() -> list.getAdapter().getItemCount() == rows);
        pickFirst(list);
    }

    /**
     * A RecyclerView makes view holders only during layout, so the list is measured and laid out
     * at a fixed 1080 by 1920 first. Without this, findViewHolderForAdapterPosition(0) returns
     * null and the click throws.
     */
    private static void pickFirst(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /**
     * Checks the title, so a test cannot press buttons on some other dialog that happens to be the
     * latest.
     */
    private Dialog cancelDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Cancel verification?",
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        return dialog;
    }

    @Test
    public void consentTickEnablesAcceptWhichGoesOnAndDeclineAsksToCancel() throws Exception {
        // show_consent puts the consent screen first, and face gives a step whose proof selector
        // follows.
        String request = "\"verification_mode\":\"any\",\"show_consent\":\"1\",\"face\":{}";
        open(request);
        View consent = view("tag_consent_frag");
        View accept = consent.findViewById(R.id.next_button);
        assertFalse(accept.isEnabled());
        // The tick toggles the accept button both ways. Tapping the consent layout also ticks, as
        // the next two checks show.
        click(consent, R.id.tick);
        assertTrue(accept.isEnabled());
        click(consent, R.id.tick);
        assertFalse(accept.isEnabled());
        click(consent, R.id.consent_layout);
        assertTrue(accept.isEnabled());
        click(consent, R.id.next_button);
        assertNull(fragment("tag_consent_frag"));
        assertNotNull(fragment("tag_prof_sel_frag"));

        // A fresh open, because the first part left the consent screen.
        open(request);
        click(view("tag_consent_frag"), R.id.exit_button);
        // The positive button of the cancel dialog keeps the flow: consent stays and no result is
        // reported.
        click(cancelDialog().getWindow().getDecorView(), R.id.dialog_positive_button);
        assertNotNull(fragment("tag_consent_frag"));
        assertNull(result.get());
    }

    @Test
    public void typePickerWithCountrySheetHandsTypeAndCountryOn() throws Exception {
        // With two supported types, the picker lists exactly those, in the given order, so
        // Passport is at index 1.
        open("\"verification_mode\":\"any\",\"document\":{\"supported_types\":[\"id_card\",\"passport\"]}");
        View picker = view("tag_supported_type_frag");
        ListView types = picker.findViewById(R.id.listView);
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("Passport", ((TextView) types.getAdapter().getView(1, null, types)
                .findViewById(R.id.documentTypeName)).getText().toString());

        // The country row opens a bottom sheet with the full country list, which has more than 200
        // entries. The search matches "GERM" to a single row, ignoring case.
        click(picker, R.id.layout_country);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        RecyclerView countries = sheet.findViewById(R.id.rv_countries);
        int all = countries.getAdapter().getItemCount();
        assertTrue(all > 200);
        searchAndPick(sheet.findViewById(R.id.search), countries, "GERM", 1);
        assertFalse(sheet.isShowing());
        // endsWith allows text before the country name in the label.
        assertTrue(((TextView) picker.findViewById(R.id.txt_country)).getText().toString().endsWith("Germany"));

        // The row view returned by the adapter handles its own click, so clicking it without
        // attaching it to the list still picks the type.
        types.getAdapter().getView(1, null, types).performClick();
        idle();
        assertEquals("DE", country());
        Fragment selector = fragment("tag_prof_sel_frag");
        assertEquals("passport", selector.requireArguments().getString("type"));
        // State 1 is the document step, as the parallel arrays in the next test show.
        assertEquals(1, selector.requireArguments().getInt("state"));
    }

    @Test
    public void eachStepsPickerListsItsOwnTypesOrTheDefaults() throws Exception {
        // Four requests, one per step, checked against parallel arrays by index. A step with no
        // supported_types or an empty list shows its defaults: 4 for document and 6 for address.
        // Consent shows 2. document_two lists the 2 types given. The last card of each list is
        // clicked.
        String[] steps = {"\"document\":{}", "\"address\":{\"supported_types\":[]}",
                "\"consent\":{\"text\":\"I agree to this\"}",
                "\"document_two\":{\"supported_types\":[\"id_card\",\"passport\"]}"};
        int[] state = {1, 2, 3, 4};
        int[] count = {4, 6, 2, 2};
        String[] title = {"Select your document type", "Proof of address", "Consent", "Select your document type"};
        String[] last = {"Driving License", "Rent Agreement", "Handwritten Note", "Passport"};
        for (int i = 0; i < steps.length; i++) {
            open("\"verification_mode\":\"any\"," + steps[i]);
            View picker = view("tag_supported_type_frag");
            assertEquals(title[i], ((TextView) picker.findViewById(R.id.title)).getText().toString());
            // Every step shows the country row except consent, whose state is 3.
            assertEquals(state[i] != 3, picker.findViewById(R.id.layout_noCountry).getVisibility() == View.VISIBLE);
            ListView types = picker.findViewById(R.id.listView);
            assertEquals(steps[i], count[i], types.getAdapter().getCount());
            View card = types.getAdapter().getView(count[i] - 1, null, types);
            assertEquals(last[i], ((TextView) card.findViewById(R.id.documentTypeName)).getText().toString());
            card.performClick();
            idle();
            Fragment selector = fragment("tag_prof_sel_frag");
            // The selector receives the step's state, 1 to 4, from the picked card.
            assertEquals(state[i], selector.requireArguments().getInt("state"));
        }
    }

    @Test
    public void countryScreenSearchesAndHandsTheCountryOn() throws Exception {
        // A single supported type skips the type picker and opens the country screen, whose header
        // names that type.
        open("\"verification_mode\":\"any\",\"document\":{\"supported_types\":[\"passport\"]}");
        assertNull(fragment("tag_supported_type_frag"));
        View screen = view("tag_country_frag");
        assertEquals("Choose your Passport issuing country/region",
                ((TextView) screen.findViewById(R.id.header)).getText().toString());
        RecyclerView countries = screen.findViewById(R.id.rv_countries);
        EditText search = screen.findViewById(R.id.search_box);
        int all = countries.getAdapter().getItemCount();
        // "zzz" matches nothing. Clearing the box must restore the full count all, so the filter
        // works on the whole list and not on the last result.
        search.setText("zzz");
        waitFor(() -> countries.getAdapter().getItemCount() == 0);
        search.setText("");
        waitFor(() -> countries.getAdapter().getItemCount() == all);
        searchAndPick(search, countries, "france", 1);
        assertEquals("FR", country());
        assertEquals("passport", fragment("tag_prof_sel_frag").requireArguments().getString("type"));
    }

    /**
     * Replays typing that outruns the list. performFiltering and publishResults are protected,
     * hence the reflection calls. "germany" is filtered, then "france" is filtered, and only then
     * are germany's results published. Picking the first row must still give DE, so published rows
     * carry their own codes, whatever the later filtering left in the filter.
     */
    @Test
    public void aSearchPublishedAfterTheNextRanKeepsItsOwnCountryCodes() throws Exception {
        open("\"verification_mode\":\"any\",\"document\":{\"supported_types\":[\"passport\"]}");
        RecyclerView countries = view("tag_country_frag").findViewById(R.id.rv_countries);
        Filter filter = ((Filterable) countries.getAdapter()).getFilter();
        // The user types on: "france" is filtered before the result for "germany" reaches the list.
        Object germany = ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                ClassParameter.from(CharSequence.class, "germany"));
        ReflectionHelpers.callInstanceMethod(filter, "performFiltering", ClassParameter.from(CharSequence.class, "france"));
        ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "germany"),
                ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), germany));
        pickFirst(countries);
        assertEquals("DE", country());
    }

    @Test
    public void proofSelectorOffersWhatVerificationModeAllows() throws Exception {
        // Permissions are granted first, so each click opens the method's screen at once instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        String[] modes = {"image_only", "video_only", "any"};
        // Rows follow modes and columns follow options: capture, record, upload. image_only hides
        // record, video_only hides capture, and upload shows in every mode.
        int[][] shown = {{View.VISIBLE, View.GONE, View.VISIBLE}, {View.GONE, View.VISIBLE, View.VISIBLE},
                {View.VISIBLE, View.VISIBLE, View.VISIBLE}};
        int[] options = {R.id.capture_container, R.id.record_container, R.id.upload_container};
        String[] opens = {"tag_camera_frag", "tag_camera_frag", "tag_upload_frag"};
        for (int m = 0; m < modes.length; m++) {
            open("\"verification_mode\":\"" + modes[m] + "\",\"face\":{}");
            View selector = view("tag_prof_sel_frag");
            for (int i = 0; i < options.length; i++) {
                assertEquals(modes[m] + i, shown[m][i], selector.findViewById(options[i]).getVisibility());
            }
            // Mode m clicks options[m]: capture and record open the camera screen, and upload
            // opens the upload screen.
            click(selector, options[m]);
            // The chosen option stays disabled while its screen is open. The check after back
            // shows it is enabled again.
            assertFalse(selector.findViewById(options[m]).isEnabled());
            assertNotNull(modes[m], fragment(opens[m]));
            // Back from the method's screen gives the selector its options again.
            activity.onBackPressed();
            idle();
            assertNull(fragment(opens[m]));
            assertTrue(selector.findViewById(options[m]).isEnabled());
        }
    }

    @Test
    public void backWalksTheScreensAndTheCancelDialogReportsCancelled() throws Exception {
        // With the country already in the request, picking a type goes straight to the proof
        // selector with no country screen.
        open("\"verification_mode\":\"any\",\"document\":{\"supported_types\":[\"id_card\",\"passport\"]},"
                + "\"country\":\"GB\"");
        ListView types = view("tag_supported_type_frag").findViewById(R.id.listView);
        types.getAdapter().getView(0, null, types).performClick();
        idle();
        assertNotNull(fragment("tag_prof_sel_frag"));

        activity.onBackPressed();
        idle();
        assertNull(fragment("tag_prof_sel_frag"));
        assertNotNull(fragment("tag_supported_type_frag"));

        // Back on the first screen asks to cancel instead of leaving. Here the positive button
        // keeps the flow, and the later negative button cancels it.
        activity.onBackPressed();
        idle();
        click(cancelDialog().getWindow().getDecorView(), R.id.dialog_positive_button);
        assertFalse(activity.isFinishing());
        assertNotNull(fragment("tag_supported_type_frag"));

        activity.onBackPressed();
        idle();
        click(cancelDialog().getWindow().getDecorView(), R.id.dialog_negative_button);
        // Cancelling reports the event through the host's callback and finishes the activity.
        assertEquals("verification.cancelled", result.get().get("event"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backToTheCountryScreenAsksForTheCountryAgain() throws Exception {
        open("\"verification_mode\":\"any\",\"document\":{\"supported_types\":[\"passport\"]}");
        View screen = view("tag_country_frag");
        // The single passport type leads to the country screen. Its views are used again after
        // back, so going back returns to that same screen.
        searchAndPick(screen.findViewById(R.id.search_box), screen.findViewById(R.id.rv_countries), "spain", 1);
        assertNotNull(fragment("tag_prof_sel_frag"));
        activity.onBackPressed();
        idle();
        assertNull(fragment("tag_prof_sel_frag"));
        // Picking again replaces the earlier choice: the country becomes IT.
        searchAndPick(screen.findViewById(R.id.search_box), screen.findViewById(R.id.rv_countries), "italy", 1);
        assertEquals("IT", country());
        assertNotNull(fragment("tag_prof_sel_frag"));
    }

    @Test
    public void deniedPermissionsReportPermissionDeniedListingThoseAskedFor() throws Exception {
        // No permission is granted here, so choosing capture asks for all three with request code
        // 100 and opens no camera screen yet.
        open("\"verification_mode\":\"any\",\"face\":{}");
        click(view("tag_prof_sel_frag"), R.id.capture_container);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        assertEquals(java.util.Arrays.asList(MEDIA), java.util.Arrays.asList(asked.requestedPermissions));
        assertNull(fragment("tag_camera_frag"));

        // Only the second permission is denied. That is enough to show the dialog, and no result
        // is reported until the user answers it.
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Permissions required",
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertNull(result.get());
        // The negative button reports permission.denied, lists every permission asked for as a
        // JSON array string, not only the denied one, and finishes.
        click(dialog.getWindow().getDecorView(), R.id.dialog_negative_button);
        assertEquals("permission.denied", result.get().get("event"));
        assertEquals("[\"android.permission.CAMERA\",\"android.permission.READ_MEDIA_VIDEO\","
                + "\"android.permission.RECORD_AUDIO\"]", result.get().get("required_permissions"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionsReplayTheChosenMethod() throws Exception {
        open("\"verification_mode\":\"any\",\"face\":{}");
        // Without permissions, choosing upload only asks for them.
        click(view("tag_prof_sel_frag"), R.id.upload_container);
        assertNull(fragment("tag_upload_frag"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        // PERMISSION_GRANTED is 0, so new int[3] reports all three granted. The method chosen
        // before the request then opens without another click.
        activity.onRequestPermissionsResult(100, MEDIA, new int[3]);
        idle();
        assertNotNull(fragment("tag_upload_frag"));
        assertNull(result.get());

        // Denied again, so the second open also has to ask before recording.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(MEDIA);
        open("\"verification_mode\":\"video_only\",\"face\":{}");
        click(view("tag_prof_sel_frag"), R.id.record_container);
        assertNull(fragment("tag_camera_frag"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MEDIA);
        activity.onRequestPermissionsResult(100, MEDIA, new int[3]);
        idle();
        // The camera screen opened after the grant gets the face flag, because the request's step
        // is face.
        assertTrue(fragment("tag_camera_frag").requireArguments().getBoolean("face"));
    }
}

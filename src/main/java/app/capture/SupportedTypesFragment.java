/*
 * Shows the accepted document types for one verification step and, for steps that need one, lets
 * the user pick a country from a searchable bottom sheet. The step number from the arguments
 * chooses which section of the configuration JSON is read, which texts are shown, which built-in
 * list is used when the section names no types, and which queue of the shared page state gets the
 * final list. Taps on a type come back through onItemClick and country picks come back through
 * onSelect. Each of these ends at the ActionListener with the step, the chosen type, the image
 * type and the current country code. setContext and setListener must be called before the view is
 * created, because onCreateView reads context and may call the listener.
 */
package app.capture;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import sdk.R;
import app.adapter.DocumentAdapter;
import app.adapter.DocumentTypeAdapter;
import verify.sdk.core.listeners.ActionListener;
import verify.sdk.core.listeners.ItemClickListener;
import verify.sdk.core.listeners.SelectListener;
import verify.sdk.core.utils.AppUtils;
import verify.sdk.core.utils.Formatter;
import app.webview.WebPageState;
import app.webview.SharedPageState;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.solvania.sdk.activities.ShuftiVerifyActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportedTypesFragment extends Fragment implements ItemClickListener,SelectListener {
    // Default types used when the configuration lists none
    private final String[] documentTypes = {"id_card","credit_or_debit_card","passport", "driving_license"};
    /**
     * Fallback list for step 2. Step 3 uses consentTypes, and steps 1 and 4 use documentTypes.
     */
    private final String[] addressTypes = {"id_card","passport", "driving_license", "bank_statement", "utility_bill", "rent_agreement"};
    private final String[] consentTypes = {"printed","handwritten"};

    /**
     * Set by the host through setContext and used in place of getContext for the telephony lookup,
     * the country names and the type adapter.
     */
    Context context;
    /**
     * Country code sent with each type click. It is first set in onCreateView from the page state,
     * the network or the locale, and is then replaced by each country picked in the sheet.
     */
    String countryIso;
    /**
     * Step number. Cases 1 to 4 are handled, and any other value leaves supportedTypes null once
     * the object has parsed.
     */
    private int state;
    DocumentTypeAdapter adapter;
    /**
     * Final list of type keys for the step. It is also handed to one queue of the shared page
     * state.
     */
    JSONArray supportedTypes;
    private String objectJson,imageType;
    private ActionListener listener;

    ImageView flagView, sheetClose;
    private ConstraintLayout countryLayout;
    private DocumentAdapter countryAdapter;
    private RelativeLayout layoutNoCountry;
    private EditText searchEdit;
    TextView titleView, countryView, statusView, subtitleView;
    BottomSheetDialog countrySheet;

    /**
     * The JSON object is stored as text. A null object becomes the string "null", which
     * onCreateView cannot parse as an object, so that step falls back to its default list.
     */
    public static SupportedTypesFragment newInstance(int state, JSONObject object, String imageType) {
        SupportedTypesFragment fragobj = new SupportedTypesFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putString("image_type", imageType);
        bundle.putString("object", String.valueOf(object));
        fragobj.setArguments(bundle);
        return fragobj;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String prefix = "SupportedTypesScreen";
        if (getArguments() != null) {
            state = getArguments().getInt("state");
            objectJson = getArguments().getString("object");
            imageType = getArguments().getString("image_type");
            // Without arguments, state stays 0 and the category is the bare screen name.
            prefix = AppUtils.getScreenPrefix(state)+"SupportedTypesScreen";
        }
        SharedPageState.state.setCategory(prefix);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_view, container, false);
        AppUtils.applyInsets(view);
        WebPageState pageState = SharedPageState.state;
        pageState.getHeaderView().setVisibility(View.VISIBLE);
        // bindViews must run first because it creates countrySheet, which loadCountries and the
        // listeners below use.
        bindViews(view);

        // When document options are disabled, the country row is shown and the country list is
        // loaded into the sheet. Otherwise the status text is hidden and no country is resolved
        // here.
        if(!pageState.isDocumentOptionsEnabled()) {
            layoutNoCountry.setVisibility(View.VISIBLE);
            SupportedTypesFragment.this.loadCountries();
            // A country name in the page state fixes the country: the picker is disabled and the ISO
            // code comes from getCountryCode.
            if(pageState.getCountryName() != null) {
                countryLayout.setEnabled(false);
                flagView.setVisibility(View.GONE);
                System.out.println();
                countryView.setText(Formatter.flagEmoji(pageState.getCountryCode()) + "  " +  pageState.getCountryName());
                countryIso =  pageState.getCountryCode();
            } else {
                // Network country first, device locale as fallback
                TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                countryIso = mTelephonyMgr.getNetworkCountryIso();
                if(countryIso == null || countryIso.isEmpty())
                    countryIso = context.getResources().getConfiguration().locale.getCountry();
                new Locale("", countryIso);
                countryLayout.setClickable(true);
                flagView.setVisibility(View.VISIBLE);
                System.out.println();
                // Only the label falls back to AF. countryIso keeps its empty value.
                if(countryIso.isEmpty())
                    countryView.setText(Formatter.flagEmoji("AF") + "  " +  AppUtils.getCountryName(context, "AF"));
                else countryView.setText(Formatter.flagEmoji(countryIso) + "  " +  AppUtils.getCountryName(context, countryIso));
            }
        } else {
            statusView.setVisibility(View.INVISIBLE);
        }

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters the country adapter, so the sheet's list narrows as the user
                // types. openCountrySheet clears the text, so each opening starts unfiltered.
                countryAdapter.getFilter().filter(s.toString());
            }
        });

        sheetClose.setOnClickListener(this::dismissSheet);
        countryLayout.setOnClickListener(this::openCountrySheet);

        try {
            // The raw object is parsed again on every view creation. Each step reads its own
            // section: document, address, consent or document_two.
            JSONObject jsonObject = new JSONObject(objectJson);
            switch (state) {
                case 1:
                    titleView.setText(getString(R.string.title_1));
                    if(!pageState.isDocumentOptionsEnabled())
                        layoutNoCountry.setVisibility(View.VISIBLE);
                    // A missing section key throws a JSONException, which jumps to the catch below
                    // and its fallback list.
                    JSONObject document = new JSONObject(jsonObject.getString("document"));

                    supportedTypes = new JSONArray();
                    // If supported_types is present but getJSONArray rejects it, the empty array
                    // stays and is then replaced by the defaults, the same as an empty array. For
                    // example, {"supported_types":[]} gives the four documentTypes.
                    if(document.has("supported_types")) {
                        try {
                            supportedTypes = document.getJSONArray("supported_types");
                        } catch (Exception exception) {}
                        if(supportedTypes.length()==0)
                            supportedTypes = new JSONArray(documentTypes);
                    } else supportedTypes = new JSONArray(documentTypes);
                    break;
                case 2:
                    subtitleView.setText(Html.fromHtml(getString(R.string.address)));
                    titleView.setText(getString(R.string.enter_address));
                    if(!pageState.isDocumentOptionsEnabled())
                        layoutNoCountry.setVisibility(View.VISIBLE);
                    JSONObject address = new JSONObject(jsonObject.getString("address"));

                    supportedTypes = new JSONArray();
                    if(address.has("supported_types")) {
                        try {
                            supportedTypes = address.getJSONArray("supported_types");
                        } catch (Exception exception) {}
                        if(supportedTypes.length()==0)
                            supportedTypes = new JSONArray(addressTypes);
                    } else supportedTypes = new JSONArray(addressTypes);
                    break;
                case 3:
                    subtitleView.setText(Html.fromHtml(getString(R.string.consent)));
                    titleView.setText(getString(R.string.verify__));
                    // A consent step never asks for a country, so the country row is hidden
                    // regardless of the page state.
                    layoutNoCountry.setVisibility(View.GONE);
                    JSONObject consent = new JSONObject(jsonObject.getString("consent"));

                    supportedTypes = new JSONArray();
                    if(consent.has("supported_types")) {
                        try {
                            supportedTypes = consent.getJSONArray("supported_types");
                        } catch (Exception exception) {}
                        if(supportedTypes.length()==0)
                            supportedTypes = new JSONArray(consentTypes);
                    } else supportedTypes = new JSONArray(consentTypes);
                    break;
                case 4:
                    // No title is set for step 4, so the title view keeps its layout text.
                    subtitleView.setText(Html.fromHtml(getString(R.string.second_document)));
                    if(!pageState.isDocumentOptionsEnabled())
                        layoutNoCountry.setVisibility(View.VISIBLE);
                    JSONObject documentTwo = new JSONObject(jsonObject.getString("document_two"));

                    supportedTypes = new JSONArray();
                    if(documentTwo.has("supported_types")) {
                        try {
                            supportedTypes = documentTwo.getJSONArray("supported_types");
                        } catch (Exception exception) {}
                        if(supportedTypes.length()==0)
                            supportedTypes = new JSONArray(documentTypes);
                    } else supportedTypes = new JSONArray(documentTypes);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Without the section for this state, or without an object at all, the fallback list
            // for the state is used.
            supportedTypes = new JSONArray(Arrays.asList(state == 2 ? addressTypes : state == 3 ? consentTypes : documentTypes));
        }

        // Queue slots do not follow step numbers: step 1 fills the first queue, step 4 the second,
        // step 2 the third and step 3 the fourth.
        switch (state) {
            case 1: SharedPageState.state.setFirstQueue(supportedTypes); break;
            case 2: SharedPageState.state.setThirdQueue(supportedTypes); break;
            case 3: SharedPageState.state.setFourthQueue(supportedTypes); break;
            case 4: SharedPageState.state.setSecondQueue(supportedTypes);
        }

        ListView mListView = view.findViewById(R.id.listView);
        ArrayList<String> typesList = new ArrayList<>();
        // supportedTypes stays null only when the object parsed and state matched no case. In that
        // case no list is shown and the listener is not called.
        if(supportedTypes!=null) {
            if(supportedTypes.length() > 0) {
                for (int i = 0; i < supportedTypes.length(); i++) {
                    try {
                        // An entry that getString rejects is logged and left out, and the other
                        // entries still load.
                        typesList.add(supportedTypes.getString(i));
                    } catch (JSONException e) {e.printStackTrace();}
                }
                adapter= new DocumentTypeAdapter(context, typesList,this);
                mListView.setAdapter(adapter);
            } else listener.onCountrySelected(state,"document",imageType, "");
        }
        return view;
    }

    private void bindViews(View view) {
        flagView = view.findViewById(R.id.img_flag);
        statusView = view.findViewById(R.id.txt_status);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        countryLayout = view.findViewById(R.id.layout_country);
        layoutNoCountry = view.findViewById(R.id.layout_noCountry);
        countryView = view.findViewById(R.id.txt_country);
        // The sheet is built on the activity returned by the static getInstance call, not on this
        // fragment's context. It is created again on every view creation.
        countrySheet = new BottomSheetDialog(ShuftiVerifyActivity.getInstance(), R.style.BottomSheetDialog);
        countrySheet.setContentView(R.layout.dialog_country);
        // The search field and the close button are inside the sheet's content, so they are looked
        // up on the dialog rather than on the fragment view.
        searchEdit = countrySheet.findViewById(R.id.search);
        sheetClose = countrySheet.findViewById(R.id.close_sheet);
    }

    private void dismissSheet(View view) {
        countrySheet.cancel();
    }

    private void openCountrySheet(View view) {
        searchEdit.setText(null);
        countrySheet.show();
    }

    public void loadCountries() {
        // Reads the bundled countries JSON into two parallel lists, so index i in nameList and
        // index i in isoList describe the same country.
        RecyclerView countriesRecyclerView = countrySheet.findViewById(R.id.rv_countries);
        ArrayList<String> nameList = new ArrayList<>();
        ArrayList<String> isoList = new ArrayList<>();
        String json = AppUtils.loadCountriesJson(getContext());

        try {
            JSONArray countries = new JSONArray(json);
            for(int i=0; i <countries.length(); i++) {
                JSONObject obj = countries.getJSONObject(i);
                String name = obj.getString("name");
                String iso = obj.getString("iso_code");
                nameList.add(name);
                isoList.add(iso);
            }
            // Passes this fragment as the SelectListener, together with the step and the
            // "supported_type" tag, so a pick comes back through onSelect.
            countryAdapter = new DocumentAdapter(getContext(), nameList, isoList, this, state, "supported_type");
            countriesRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            countriesRecyclerView.setHasFixedSize(true);
            countriesRecyclerView.setItemAnimator(new DefaultItemAnimator());
            countriesRecyclerView.setAdapter(countryAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The listener is needed by onItemClick and by the empty-list path in onCreateView.
     */
    public void setListener(ActionListener listener){
      this.listener = listener;
    }

    @Override
    public void onSelect(String item) {
        // Closes the sheet first, then stores the picked code so later type clicks carry it, and
        // then refreshes the flag and name label.
        countrySheet.cancel();
        countryIso = item;
        new Locale("",item);
        countryView.setText(Formatter.flagEmoji(item) + "  " + AppUtils.getCountryName(context, item));
    }

    @Override
    public void onItemClick(String item) {
        // Called by DocumentTypeAdapter when a type row is tapped. When document options are
        // enabled, countryIso is never assigned, so null is passed.
        listener.onCountrySelected(state,item, imageType, countryIso);
    }
}

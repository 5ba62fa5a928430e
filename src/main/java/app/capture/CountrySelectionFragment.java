/*
 * Lists issuing countries for a chosen document type and lets the user filter them. onCreate reads
 * the listener, document type, image type and flow state from the arguments and records a
 * state-prefixed page category. onCreateView builds the title and the list, and sends every edit
 * of the search box to the adapter's filter. The adapter receives the listener, image type, state
 * and type, and this fragment itself handles no selection.
 */
package app.capture;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import sdk.R;
import app.adapter.DocumentAdapter;
import app.webview.SharedPageState;
import verify.sdk.core.listeners.ActionListener;
import verify.sdk.core.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountrySelectionFragment extends Fragment {
    private EditText searchEditText;
    private TextView titleText;
    /**
     * Arrives through the arguments bundle as a Parcelable, so the listener given to newInstance
     * must implement Parcelable.
     */
    private ActionListener countryListener;
    private String supportedType;
    private String imageType;
    private DocumentAdapter countryAdapter;
    private int state;

    public static CountrySelectionFragment newInstance(ActionListener listener, int state, String type, String imageType) {
        CountrySelectionFragment fragment = new CountrySelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("country_listener",listener);
        args.putString("supported_type",type);
        args.putString("image_type",imageType);
        args.putInt("state",state);
        fragment.setArguments(args);
        return fragment;
    }

    public CountrySelectionFragment() {
    // Required empty public constructor
}
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pageName = "CountrySelectionScreen";
        if (getArguments() != null) {
            countryListener = getArguments().getParcelable("country_listener");
            supportedType = getArguments().getString("supported_type");
            imageType = getArguments().getString("image_type");
            state = getArguments().getInt("state");
            // With no arguments the category stays the bare screen name and the fields stay null
            // or zero.
            pageName = AppUtils.getScreenPrefix(state) + pageName;
        }
        SharedPageState.state.setCategory(pageName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_selection, container, false);
        AppUtils.applyInsets(view);
        SharedPageState.state.getHeaderView().setVisibility(View.VISIBLE);
        titleText = view.findViewById(R.id.header);
        // The sentence is built in code around the document name looked up for supportedType, not
        // taken whole from string resources.
        titleText.setText("Choose your "+ AppUtils.getDocumentName(getContext(), supportedType)+" issuing country/region");
        searchEditText = view.findViewById(R.id.search_box);
        setupCountryList(view);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering runs after each edit with the full current text of the box.
                countryAdapter.getFilter().filter(editable.toString());
            }
        });
        return view;
    }

    /** Fill the country list, with the current network or locale country first **/
    public void setupCountryList(View view){
        RecyclerView rvCountries = view.findViewById(R.id.rv_countries);
        ArrayList<String> countryNames = new ArrayList<>();
        ArrayList<String> countryCodes = new ArrayList<>();
        String json = AppUtils.loadCountriesJson(getContext());
        try {
            JSONArray queue = new JSONArray(json);
            TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // The network country code is preferred; when it is null or empty, the country of the
            // configuration locale is used instead.
            String countryCodeValue = tm.getNetworkCountryIso();
            if (countryCodeValue==null || countryCodeValue.isEmpty()){
                countryCodeValue = getContext().getResources().getConfiguration().locale.getCountry();
            }
            // A Locale with only a country gives that country's display name in the default
            // locale, used below to skip the JSON entry that repeats the first row.
            Locale currentCountry = new Locale("", countryCodeValue);
            // The detected country goes first, so the list has one row more than the JSON entries
            // that pass the name check; its code keeps whatever letter case its source returned.
            countryNames.add(AppUtils.getCountryName(getContext(), countryCodeValue));
            countryCodes.add(countryCodeValue);
            for (int i = 0; i < queue.length(); i++){
                JSONObject country = queue.getJSONObject(i);
                String countryName = country.getString("name");
                String countryCode = country.getString("iso_code");
                // Matching is by display name, ignoring case, so if the JSON spelling differs from
                // the Locale name the country appears twice. Example: 200 entries with one
                // matching name give 200 rows, the detected country first and the other 199 in
                // JSON order.
                if (!countryName.equalsIgnoreCase(currentCountry.getDisplayCountry())){
                    countryNames.add(countryName);
                    countryCodes.add(countryCode);
                }
            }
            countryAdapter = new DocumentAdapter(getContext(), countryNames,countryCodes, countryListener,imageType,state, supportedType);
            rvCountries.setLayoutManager(new LinearLayoutManager(getContext()));
            rvCountries.setHasFixedSize(true);
            rvCountries.setItemAnimator(new DefaultItemAnimator());
            rvCountries.setAdapter(countryAdapter);
        }
        catch (JSONException e){
            // On a malformed JSON array the stack trace is printed and no adapter is set on the
            // list.
            e.printStackTrace();
        }


    }
}

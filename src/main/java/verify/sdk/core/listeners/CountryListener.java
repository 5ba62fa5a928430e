package verify.sdk.core.listeners;

// Receives the choice made on a selection screen: the step, the document type, the proof method
// or image type, and the country ISO code ("" when no country was chosen).
public interface CountryListener {

    void onCountrySelected(int step, String type, String method, String countryIso);
}

package verify.sdk.core.listeners;

// Receives the value (a country ISO code) of the row picked in a list.
public interface SelectListener {

    void onSelect(String item);
}

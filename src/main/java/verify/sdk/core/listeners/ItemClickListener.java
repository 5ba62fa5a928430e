package verify.sdk.core.listeners;

// Receives the document type of the card tapped in a list.
public interface ItemClickListener {

    void onItemClick(String item);
}

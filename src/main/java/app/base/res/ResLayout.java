package app.base.res;

// The app's layout resources that this package's callers name, as constants of the aapt-generated sdk.R.
public final class ResLayout {

    private ResLayout() {
    }

    public static final int documentListItem = sdk.R.layout.document_list_item;
    public static final int documentTypeCard = sdk.R.layout.document_type_card;
}

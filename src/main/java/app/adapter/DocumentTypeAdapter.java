/*
 * Supplies a list view with one card per document key, showing an icon and the display name that
 * AppUtils.getDocumentName returns for the key. Each position is its own view type, so a recycled
 * view only ever returns to the position that built it, and getView fills a card once, when it is
 * first inflated. A tap reports the row's key to the ItemClickListener, and one flag shared by all
 * rows blocks further taps for 500 milliseconds. Observer registration keeps nothing, and both the
 * item and the id of a row are its position.
 */
package app.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import sdk.R;
import verify.sdk.core.listeners.ItemClickListener;
import verify.sdk.core.utils.AppUtils;

import java.util.ArrayList;

/**
 * Implements ListAdapter directly instead of extending a base adapter, so every method of the
 * interface, observer registration included, is written out here.
 */
public class DocumentTypeAdapter implements ListAdapter {

    Context context;
    int lastPosition = 0;
    ArrayList<String> documents;
    ItemClickListener listener;
    /**
     * Shared by every row, so a tap on one card also blocks taps on all the other cards until the
     * delayed reset runs.
     */
    private boolean clickEnabled = true;

    public DocumentTypeAdapter(Context c, ArrayList<String> documents, ItemClickListener listener) {
        this.documents = documents;
        context = c;
        this.listener = listener;
    }

    /**
     * Observers are not stored, so no change to documents is ever reported through them.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    /**
     * Counts the keys directly; every position from 0 to this count minus one indexes documents in
     * getView.
     */
    @Override
    public int getCount() {
        return documents.size();
    }

    /**
     * Returns the position itself as a boxed Integer, not the document key; the key is read from
     * documents only in getView.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Ids are positions, which shift whenever documents changes, so they are not reported as
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        // Read before the null check so that the click listener set below captures the key for
        // this position.
        final String document = documents.get(i);
        // A non-null convertView is returned as it is; since its view type equals this position,
        // it was built for this same key.
        if (convertView == null) {
            // With no parent given, the inflater applies none of the layout parameters set on the
            // card's root in XML.
            convertView = LayoutInflater.from(context).inflate(R.layout.document_type_card, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore further taps for half a second after a click
                    if (clickEnabled) {
                        clickEnabled = false;
                        // The key passed here is the one captured when this card was inflated,
                        // which matches the row because a view is reused only within its own type.
                        listener.onItemClick(document);

                        // A Handler built with no Looper argument binds to the current thread's
                        // Looper; clicks arrive on the main thread, so the reset also runs there
                        // and clickEnabled is touched from one thread only.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickEnabled = true;
                            }
                        }, 500);
                    }
                }
            });

            // These lookups happen only on first inflation; no holder is kept, since a card is
            // never filled a second time.
            final TextView title = convertView.findViewById(R.id.documentTypeName);
            final ImageView icon = convertView.findViewById(R.id.documentTypeIcon);
            final String docName = AppUtils.getDocumentName(context, document);
            // Compares the display name, not the key, ignoring case and testing in order; the
            // first match wins and any other name falls to default_document. For example, a name
            // of PASSPORT gets the passport icon, while Visa gets the default icon.
            int iconId =
                    docName.equalsIgnoreCase("Passport") ?
                            R.drawable.passport :
                            docName.equalsIgnoreCase("Id Card") ?
                                    R.drawable.id_card :
                                    docName.equalsIgnoreCase("Driving License") ?
                                            R.drawable.driving_license :
                                            docName.equalsIgnoreCase("Credit or Debit Card") ?
                                                    R.drawable.credit_debit_card :
                                                    docName.equalsIgnoreCase("Utility Bill") ?
                                                            R.drawable.utility_bill :
                                                            docName.equalsIgnoreCase("Bank Statement") ?
                                                                    R.drawable.bank_statement :
                                                                    docName.equalsIgnoreCase("Rent Agreement") ?
                                                                            R.drawable.rent_agreement :
                                                                            docName.equalsIgnoreCase("Employer Letter") ?
                                                                                    R.drawable.employer_letter :
                                                                                    docName.equalsIgnoreCase("Insurance Agreement") ?
                                                                                            R.drawable.insurance_agreement :
                                                                                            docName.equalsIgnoreCase("Tax Bill") ?
                                                                                                    R.drawable.tax_bill :
                                                                                                    docName.equalsIgnoreCase("Lease Agreement") ?
                                                                                                            R.drawable.lease_agreement :
                                                                                                            docName.equalsIgnoreCase("Envelope") ?
                                                                                                                    R.drawable.envelope :
                                                                                                                    docName.equalsIgnoreCase("Cpr Smart Card Reader Copy") ?
                                                                                                                            R.drawable.cpr_smart_card_copy :
                                                                                                                            docName.equalsIgnoreCase("Permanent Residence Permit") ?
                                                                                                                                    R.drawable.permanent_residence_permit :
                                                                                                                                    docName.equalsIgnoreCase("Property Tax") ?
                                                                                                                                            R.drawable.property_tax :
                                                                                                                                            docName.equalsIgnoreCase("credit card statement") ?
                                                                                                                                                    R.drawable.credit_card_statement :
                                                                                                                                                    docName.equalsIgnoreCase("Insurance policy") ?
                                                                                                                                                            R.drawable.insurance_policy :
                                                                                                                                                            docName.equalsIgnoreCase("Insurance Card") ?
                                                                                                                                                                    R.drawable.insurance_card :
                                                                                                                                                                    docName.equalsIgnoreCase("E Commerce receipt") ?
                                                                                                                                                                            R.drawable.e_commerce_receipt :
                                                                                                                                                                            docName.equalsIgnoreCase("bank letter receipt") ?
                                                                                                                                                                                    R.drawable.bank_letter_receipt :
                                                                                                                                                                                    docName.equalsIgnoreCase("birth certificate") ?
                                                                                                                                                                                            R.drawable.birth_certificate :
                                                                                                                                                                                            docName.equalsIgnoreCase("salary slip") ?
                                                                                                                                                                                                    R.drawable.salary_slip :
                                                                                                                                                                                                    docName.equalsIgnoreCase("Printed Note") ?
                                                                                                                                                                                                            R.drawable.printed_note:
                                                                                                                                                                                                            docName.equalsIgnoreCase("Handwritten Note") ?
                                                                                                                                                                                                                    R.drawable.handwritten_note:
                                                                                                                                                                                                                    docName.equalsIgnoreCase("any") ?
                                                                                                                                                                                                                            R.drawable.any_document:
                                                                            R.drawable.default_document;

            icon.setImageResource(iconId);

            // The plain name is set first; for the any case the line below then overrides it with
            // a string resource, while the icon has already been set to any_document.
            title.setText(docName);


            if (docName.equalsIgnoreCase("any")) {
                title.setText(R.string.anyDocument);
            }

        }

        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        // Giving each position its own type keeps getView's fill-once scheme from showing one
        // key's card at another position.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType, whose types run from 0 to size minus 1. A list view
        // takes no count below 1, so an empty list still reports one type.
        return Math.max(1, documents.size());
    }

    /**
     * Reports non-empty even with zero documents, so a list view never switches to its empty view
     * on account of this adapter.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Returning false makes the list view ask isEnabled for each position, and isEnabled accepts
     * every position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }
}

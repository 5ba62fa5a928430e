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

import app.base.res.ResDrawable;
import app.base.res.ResId;
import app.base.res.ResLayout;
import app.base.res.ResString;
import verify.sdk.core.listeners.ItemClickListener;
import verify.sdk.core.utils.AppUtils;

import java.util.ArrayList;

/**
 * Shows document type cards; a tap reports the type string of that card to the ItemClickListener.
 */
public class DocumentTypeAdapter implements ListAdapter {

    Context context;
    int lastPosition = 0;
    ArrayList<String> documents;
    ItemClickListener listener;
    /**
     * Shared by all cards, so a tap on one card blocks taps on every card until the delay ends.
     */
    private boolean clickEnabled = true;

    public DocumentTypeAdapter(Context c, ArrayList<String> documents, ItemClickListener listener) {
        this.documents = documents;
        context = c;
        this.listener = listener;
    }

    /**
     * This adapter keeps no observers and sends no change notices, so a changed documents list
     * only shows once the adapter is set again.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getCount() {
        return documents.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the document string.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Each position has its own view type, so a recycled convertView was built for this same
     * position. That is why the click listener, icon and title are set only when the view is first
     * inflated.
     */
    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {

        final String document = documents.get(i);
        if (convertView == null) {
            // With a null parent, the root layout parameters from the card XML are not applied.
            convertView = LayoutInflater.from(context).inflate(ResLayout.documentTypeCard, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ignore further taps for half a second after a click
                    if (clickEnabled) {
                        clickEnabled = false;
                        // document was captured when this view was built; this stays correct
                        // because views are never shared between positions.
                        listener.onItemClick(document);

                        // Handler() binds to the looper of the calling thread, here the UI thread,
                        // which also reads clickEnabled.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                clickEnabled = true;
                            }
                        }, 500);
                    }
                }
            });

            final TextView title = convertView.findViewById(ResId.documentTypeName);
            final ImageView icon = (ImageView) convertView.findViewById(ResId.documentTypeIcon);
            // Icons are chosen by the display name, not by the raw type string, so a display text
            // not listed below gets defaultDocument.
            final String docName = AppUtils.getDocumentName(context, document);
            // Matching ignores case, and the first matching name wins.
            int iconId =
                    docName.equalsIgnoreCase("Passport") ?
                            ResDrawable.passport :
                            docName.equalsIgnoreCase("Id Card") ?
                                    ResDrawable.idCard :
                                    docName.equalsIgnoreCase("Driving License") ?
                                            ResDrawable.drivingLicense :
                                            docName.equalsIgnoreCase("Credit or Debit Card") ?
                                                    ResDrawable.creditDebitCard :
                                                    docName.equalsIgnoreCase("Utility Bill") ?
                                                            ResDrawable.utilityBill :
                                                            docName.equalsIgnoreCase("Bank Statement") ?
                                                                    ResDrawable.bankStatement :
                                                                    docName.equalsIgnoreCase("Rent Agreement") ?
                                                                            ResDrawable.rentAgreement :
                                                                            docName.equalsIgnoreCase("Employer Letter") ?
                                                                                    ResDrawable.employerLetter :
                                                                                    docName.equalsIgnoreCase("Insurance Agreement") ?
                                                                                            ResDrawable.insuranceAgreement :
                                                                                            docName.equalsIgnoreCase("Tax Bill") ?
                                                                                                    ResDrawable.taxBill :
                                                                                                    docName.equalsIgnoreCase("Lease Agreement") ?
                                                                                                            ResDrawable.leaseAgreement :
                                                                                                            docName.equalsIgnoreCase("Envelope") ?
                                                                                                                    ResDrawable.envelope :
                                                                                                                    docName.equalsIgnoreCase("Cpr Smart Card Reader Copy") ?
                                                                                                                            ResDrawable.cprSmartCardCopy :
                                                                                                                            docName.equalsIgnoreCase("Permanent Residence Permit") ?
                                                                                                                                    ResDrawable.permanentResidencePermit :
                                                                                                                                    docName.equalsIgnoreCase("Property Tax") ?
                                                                                                                                            ResDrawable.propertyTax :
                                                                                                                                            docName.equalsIgnoreCase("credit card statement") ?
                                                                                                                                                    ResDrawable.creditCardStatement :
                                                                                                                                                    docName.equalsIgnoreCase("Insurance policy") ?
                                                                                                                                                            ResDrawable.insurancePolicy :
                                                                                                                                                            docName.equalsIgnoreCase("Insurance Card") ?
                                                                                                                                                                    ResDrawable.insuranceCard :
                                                                                                                                                                    docName.equalsIgnoreCase("E Commerce receipt") ?
                                                                                                                                                                            ResDrawable.eCommerceReceipt :
                                                                                                                                                                            docName.equalsIgnoreCase("bank letter receipt") ?
                                                                                                                                                                                    ResDrawable.bankLetterReceipt :
                                                                                                                                                                                    docName.equalsIgnoreCase("birth certificate") ?
                                                                                                                                                                                            ResDrawable.birthCertificate :
                                                                                                                                                                                            docName.equalsIgnoreCase("salary slip") ?
                                                                                                                                                                                                    ResDrawable.salarySlip :
                                                                                                                                                                                                    docName.equalsIgnoreCase("Printed Note") ?
                                                                                                                                                                                                            ResDrawable.printedNote:
                                                                                                                                                                                                            docName.equalsIgnoreCase("Handwritten Note") ?
                                                                                                                                                                                                                    ResDrawable.handwrittenNote:
                                                                                                                                                                                                                    docName.equalsIgnoreCase("any") ?
                                                                                                                                                                                                                            ResDrawable.anyDocument:
                                                                            ResDrawable.defaultDocument;

            icon.setImageResource(iconId);

            title.setText(docName);


            // The "any" entry keeps the anyDocument icon but shows the string resource as its
            // title instead of the raw name.
            if (docName.equalsIgnoreCase("any")) {
                title.setText(ResString.anyDocument);
            }

        }

        return convertView;
    }

    @Override
    public int getItemViewType(int i) {
        // One view type per position means recycled views come back only for the same position, at
        // the cost of no reuse between rows.
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Must agree with getItemViewType, whose types run from 0 to size minus 1. A list view
        // takes no count below 1, so an empty list still reports one type.
        return Math.max(1, documents.size());
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when documents has no entries.
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position, which always answers
        // true.
        return false;
    }

    @Override
    public boolean isEnabled(int i) {
        return true;
    }
}

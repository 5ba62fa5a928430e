/*
 * Shows a filterable list of document entries in a RecyclerView, each row pairing a type key from
 * one list with the string at the same index of a parallel list. getFilter matches queries against
 * the full key list and swaps in the matching keys together with their paired strings.
 * onBindViewHolder then reads both current lists by position. A tap hands the paired string to the
 * SelectListener when one was given, otherwise to the ActionListener along with category, label
 * and tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import sdk.R;
import verify.sdk.core.listeners.ActionListener;
import verify.sdk.core.listeners.SelectListener;
import verify.sdk.core.utils.AppUtils;
import verify.sdk.core.utils.Formatter;

import java.util.ArrayList;
import java.util.List;

public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.ItemViewHolder> implements Filterable {

    /**
     * Current keys on screen; each published filter replaces this list, so getItemCount and
     * onBindViewHolder follow the last filter result.
     */
    ArrayList<String> items;
    /**
     * Starts as the same list object as items and is the base every filter searches, so a wider
     * query can bring back rows that a narrower one dropped.
     */
    ArrayList<String> allItems;
    ArrayList<String> filteredValues;
    ArrayList<String> values;
    /**
     * Base for the paired strings; it must hold at least as many entries as allItems, because
     * filtering reads it at every index of that list.
     */
    ArrayList<String> allValues;
    Context context;
    ActionListener fallbackListener;
    SelectListener listener;
    int category;
    String tag;
    String label;

    /**
     * Sets only listener, leaving fallbackListener and tag null, so every tap goes to onSelect.
     */
    public DocumentAdapter(Context context,
                           ArrayList<String> items,
                           ArrayList<String> values,
                           SelectListener listener,
                           int category,
                           String label) {
        this.items = items;
        this.allItems = items;
        this.values = values;
        this.allValues = values;
        this.context = context;
        this.listener = listener;
        this.category = category;
        this.label = label;
    }

    /**
     * Sets only fallbackListener, leaving listener null, so onBindViewHolder routes every tap to
     * onCountrySelected with tag.
     */
    public DocumentAdapter(Context context,
                           ArrayList<String> items,
                           ArrayList<String> values,
                           ActionListener listener,
                           String tag,
                           int category,
                           String label) {
        this.items = items;
        this.allItems = items;
        this.values = values;
        this.allValues = values;
        this.context = context;
        this.fallbackListener = listener;
        this.category = category;
        this.tag = tag;
        this.label = label;
    }

    @NonNull
    @Override
    public DocumentAdapter.ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.document_list_item, viewGroup, false);
        return new DocumentAdapter.ItemViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();
                // Searches the full list rather than items, so each query starts from every entry;
                // an empty query keeps them all, since every string contains the empty string.
                final List<String> list = allItems;

                int count = list.size();
                final ArrayList<String> nlist = new ArrayList<>(count);
                final ArrayList<String> nvalues = new ArrayList<>(count);

                // keep each matching item together with its value at the same index
                String filterableString;
                String filterableValueString;
                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);
                    filterableValueString = allValues.get(i);
                    // Case is ignored by lowering both sides; for example, keys Passport and Id
                    // Card with query ID keep only Id Card, plus the string at its index.
                    if (filterableString.toLowerCase().contains(charString)) {
                        nlist.add(filterableString);
                        nvalues.add(filterableValueString);
                    }
                }

                // Both lists travel in the result, so a filter that runs before this one is
                // published cannot pair these items with its own values.
                filterResults.values = new ArrayList[]{nlist, nvalues};
                filterResults.count = nlist.size();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Index 0 of the array built by performFiltering holds the keys and index 1 holds
                // their paired strings.
                ArrayList<String>[] lists = (ArrayList<String>[]) filterResults.values;
                items = lists[0];
                filteredValues = lists[1];
                // Both current lists switch together so that position lookups in onBindViewHolder
                // stay aligned, while allItems and allValues stay untouched for the next query.
                values = filteredValues;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder viewHolder, int position) {
        String value = items.get(position);
        String fileName = values.get(position);
        // A new listener is set on every bind because holders are reused for other positions; it
        // captures this position's fileName.
        viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (listener != null) {
                    listener.onSelect(fileName);
                } else {
                    fallbackListener.onCountrySelected(category, label, tag, fileName);
                }
            }
        });
        // value is a type key mapped to its display name; fileName is passed to Formatter to build
        // the flag text.
        final String documentType = AppUtils.getDocumentName(context, value);
        final String timestamp = Formatter.flagEmoji(fileName);
        // For example, a flag text "T" and the type "Passport" give "T     Passport", with five
        // spaces between them.
        final String title = timestamp + "     " + documentType;
        viewHolder.title.setText(title);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private RelativeLayout itemLayout;

        public ItemViewHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.documentTitle);
            itemLayout = v.findViewById(R.id.documentItemLayout);
        }
    }
}

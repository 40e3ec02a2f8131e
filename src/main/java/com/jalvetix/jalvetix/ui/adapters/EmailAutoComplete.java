/*
 * Suggests complete email addresses while the user types. Once the text contains "@", the part
 * from the first "@" onward is matched as a case-insensitive prefix against five fixed domains.
 * Each match is offered with the typed local part in front. Android runs performFiltering on a
 * worker thread and publishResults on the UI thread, which swaps in the new suggestions list and
 * refills the adapter. itemsAll keeps its own copy of the domains, so clearing and refilling the
 * adapter's items never changes the set being matched.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class EmailAutoComplete extends ArrayAdapter<String> {

    /**
     * Shared and never modified. Each instance clones it twice, so the adapter's own list and
     * itemsAll are independent copies.
     */
    private static final ArrayList<String> defaultItems = new ArrayList<String>(Arrays.asList("@hotmail.com", "@gmail.com", "@hotmail.es", "@yahoo.es", "@yahoo.com"));
    private final ArrayList<String> itemsAll;
    private ArrayList<String> suggestions;
    private int viewResourceId;

    public EmailAutoComplete(Context context, int viewResourceId) {
        super(context, viewResourceId, (ArrayList<String>) defaultItems.clone());
        this.itemsAll = (ArrayList<String>) defaultItems.clone();
        this.suggestions = new ArrayList<String>();
        this.viewResourceId = viewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(viewResourceId, null);
        }
        // Text comes from suggestions, which publishResults fills with the same strings it adds to
        // the adapter, so a position maps to the same item in both.
        if (position < suggestions.size()) {
            String suggestion = suggestions.get(position);
            if (suggestion != null) {
                // The layout named by viewResourceId must have a TextView as its root, because the
                // whole row is cast to one.
                TextView label = (TextView) v;
                if (label != null) {
                    label.setText(suggestion);
                }
            }
        }
        return v;

    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    /**
     * Custom Filter implementation for custom suggestions we provide.
     */
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // The chosen suggestion is put into the text field as the full address string.
            return (String) resultValue;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                String palabra = constraint.toString();

                if(palabra != null && palabra.indexOf("@") != -1){
                    String desdeArroba = palabra.substring(palabra.indexOf("@"));
                    String antesArroba = "";
                    try{
                        antesArroba = palabra.substring(0, palabra.indexOf("@"));
                    }
                    catch(Exception e){
                        antesArroba="";
                    }
                    // A new list for each pass: the UI thread may still read the last one.
                    ArrayList<String> found = new ArrayList<String>();
                    for (String domain : itemsAll) {
                        if (domain.toLowerCase().startsWith(desdeArroba.toString().toLowerCase())) {
                            found.add(antesArroba + domain);
                        }
                    }

                    filterResults = new FilterResults();
                    filterResults.values = found;
                    filterResults.count = found.size();
                }
                else{
                    // Text without "@" yields an empty result with count 0.
                    filterResults = new FilterResults();
                }

            } else {
                filterResults = new FilterResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<String> filteredList = (ArrayList<String>) results.values;
            // Only a non-empty result replaces the items. With zero matches, such as "ana@x", the
            // adapter keeps its previous suggestions.
            if (results != null && results.count > 0) {
                suggestions = filteredList;
                clear();
                for (String c : filteredList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };
}

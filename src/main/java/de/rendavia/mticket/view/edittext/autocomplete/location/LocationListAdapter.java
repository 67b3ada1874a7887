/*
 * Adapter that draws each BaseLocation as one row showing its complete name. itemToString supplies
 * both the row text and the string that callers such as an item-click handler use for the selected
 * entry.
 */
package de.rendavia.mticket.view.edittext.autocomplete.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.rendavia.mticket.model.location.BaseLocation;
import de.rendavia.mticket.view.edittext.autocomplete.AutocompleteAdapter;
import de.tickeos.mobile.android.R;

import java.util.List;

public class LocationListAdapter extends AutocompleteAdapter<BaseLocation> {

    public LocationListAdapter(Context context, List<BaseLocation> objects) {
        super(context, R.layout.tickeos_autocomplete_location_row, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        // Reusing a recycled row avoids inflating again; a new row is inflated with the parent for
        // layout params but not attached, as the list attaches it.
        if (convertView != null) {
            view = convertView;
        } else {
            view = LayoutInflater.from(getContext()).inflate(R.layout.tickeos_autocomplete_location_row, parent, false);
        }

        TextView tv = (TextView) view.findViewById(R.id.tickeos_autocomplete_location_row_text);
        tv.setText(itemToString(getItem(position)));

        return view;
    }

    @Override
    public String itemToString(BaseLocation object) {
        // Calls getCompleteName directly, so a null item in the list would throw here.
        return object.getCompleteName();
    }

}

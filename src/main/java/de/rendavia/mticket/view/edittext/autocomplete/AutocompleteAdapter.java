package de.rendavia.mticket.view.edittext.autocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * This adapter is used as a drop down list wrapper to return the desired text value on the {@link #itemToString(Object)}
 * and thus adding more polymorphism to the drop down adapter.
 * @param <T> type of the items
 */
public abstract class AutocompleteAdapter<T> extends ArrayAdapter<T> {

    /**
     * Subclasses decide which string an item writes into the field when it is chosen.
     */
    public AutocompleteAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AutocompleteAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public AutocompleteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public AutocompleteAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public AutocompleteAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    public AutocompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    public abstract String itemToString(T object);

}

/*
 * A field type with no view of its own that holds a value, sends it in request blocks except when
 * saving a favourite, and keeps it across the saving and restoring of instance state.
 */
package de.rendavia.mticket.view.viewtypes;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.ViewHolder;

public class ViewTypeOrigin extends ViewType {
    /**
     * The Bundle key carries the class name as a prefix so that it does not clash with other keys.
     */
    private static final String TAG_ORIGIN_VALUE = ViewTypeOrigin.class.getName() + ".TAG_ORIGIN_VALUE";

    public ViewTypeOrigin(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(final LayoutInflater inflater, final BaseLayoutField model) {
        return null;
    }

    @Override
    protected void onViewClick(final ViewHolder viewHolder) {
    }

    @Override
    public void putJsonValue(final JsonObject requestBlock, final boolean ignoreLocalErrors, final boolean forFavourite) {
        // skip when saving as a favourite
        if (!forFavourite) {
            // The origin value is not kept in favourites, so it is sent only on other requests.
            addPropertyToRequestBlock(requestBlock, getValue());
        }
    }

    @Override
    protected void updateView(final ViewHolder viewHolder, final String newValue, final int tag) {
    }

    @Override
    public void restoreInstanceState(final Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        // When the key is missing, the current value stays as it is.
        final String originValue = savedInstanceState.getString(getStateTag(ViewTypeOrigin.class, TAG_ORIGIN_VALUE));
        if (originValue != null) {
            setCurrentValue(originValue);
        }
    }

    @Override
    public void saveInstanceState(final Bundle outState) {
        super.saveInstanceState(outState);

        // A null value is not stored, so a later restore finds no key and leaves the value alone.
        if (getValue() != null) {
            outState.putString(getStateTag(ViewTypeOrigin.class, TAG_ORIGIN_VALUE), getValue());
        }
    }
}

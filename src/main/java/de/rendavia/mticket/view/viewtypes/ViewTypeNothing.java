/*
 * A placeholder field type that has no view, reports an empty value, writes nothing to requests,
 * ignores input, and is left out of the layout block view.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.UnhandledError;
import de.rendavia.mticket.view.viewholder.ViewHolder;

public class ViewTypeNothing extends ViewType {
    public ViewTypeNothing(LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public void forceSetValue(String forcedValue) {

    }

    @Override
    public String getValue() {
        // An empty string rather than null, so callers always receive a non-null value.
        return "";
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField model) {
        return null;
    }

    @Override
    protected void onViewClick(ViewHolder viewHolder) {

    }

    @Override
    public void putJsonValue(JsonObject requestBlock, boolean ignoreLocalErrors, boolean forFavourite) {
    }

    @Override
    public void setValue(String value) {

    }

    @Override
    protected void updateView(ViewHolder viewHolder, String newValue, int tag) {

    }

    @Override
    public boolean shouldBeAddedToLayoutBlockView() {
        return false;
    }

    @Override
    public UnhandledError setError(ValidationError error) {
        // With no view to show it, the error is handed back as unhandled, so the caller can report
        // it elsewhere.
        return new UnhandledError(this, error);
    }
}

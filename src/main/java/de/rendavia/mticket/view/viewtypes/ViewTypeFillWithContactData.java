/*
 * Adds a tappable row with a fixed icon and a fixed label that asks the fragment to open its
 * contact picker. It writes no values into the JSON output.
 */
package de.rendavia.mticket.view.viewtypes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DumbViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

public class ViewTypeFillWithContactData extends ViewType
{

    private ImageView mImgIcon;
    private TextView mLabel;

    public ViewTypeFillWithContactData(LayoutFieldView fieldView)
    {
        super(fieldView);
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater inflater, BaseLayoutField componentInfo)
    {
        // The icon and the label are fixed; nothing is read from the field's content.
        View view = inflater.inflate(R.layout.tickeos_layoutfield_display_icon, getFieldView(), false);

        mImgIcon = (ImageView) view.findViewById(R.id.img_icon);
        mImgIcon.setImageResource(R.drawable.tickeos_ic_fillwithcontactdata);

        mLabel = (TextView) view.findViewById(R.id.tickeos_layout_field_label);
        mLabel.setText(R.string.tickeos_fillwithcontact);

        // The holder only wraps the inflated row, which already has its icon and text.
        return new DumbViewHolder((ViewGroup) view);
    }

    @Override
    protected void onViewClick(ViewHolder viewHolder)
    {
        // Picking the contact and filling the other fields is left to the fragment.
        getFragment().showContactPicker();
    }

    @Override
    public void putJsonValue(JsonObject values, boolean ignoreLocalErrors, boolean saveFavourites)
    {
        // do nothing
    }
}

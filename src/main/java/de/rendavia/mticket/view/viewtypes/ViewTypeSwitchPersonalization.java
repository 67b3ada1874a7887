/*
 * A dialog switch whose checked state means "not personalized": switching it off shows the block's
 * default fields for personal data, and switching it on hides them. setValue reduces the incoming
 * string to true or false and then updates the visibility of those fields. The field list is
 * collected on the first visibility change and reused afterwards. When the switch ends up off and
 * contacts permission is granted, a dialog offers manual entry or picking from the address book.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.PermissionUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.fieldtype.FieldTypeDefault;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.Map;

public class ViewTypeSwitchPersonalization extends ViewTypeDialogSwitch implements
        IViewTypePersonalizationSwitch
{

    /**
     * Holds the default fields of the same block, filled on the first setChildVisibility call;
     * mViewsFound records that this scan has run.
     */
    private final ArrayList<LayoutFieldView> mPersonalizationViews;
    private boolean mViewsFound;
    private static final String TAG = "ViewTypeSwitchPersonalization";

    public ViewTypeSwitchPersonalization(LayoutFieldView fieldView)
    {
        super(fieldView);
        mPersonalizationViews = new ArrayList<>();
        mViewsFound = false;
    }

    @Override
    public boolean isPersonalized()
    {
        // Checked means no personalization, so the result is the inverse of the switch.
        return !isChecked();
    }

    @Override
    public void fillSummary(Map<String, String> summary, boolean onlyFavourites)
    {
    }

    private void setChildVisibility(boolean isChecked)
    {

        // Checked hides the fields and unchecked shows them. Errors are reset either way, so no
        // error text is left on fields that change visibility.
        final int newVisibility = isChecked ? View.GONE : View.VISIBLE;
        if (mViewsFound)
        {
            for (LayoutFieldView personalizationView : mPersonalizationViews)
            {
                personalizationView.setVisibility(newVisibility);
                personalizationView.getViewType().resetError();
            }
        } else
        {
            // first call: collect the default fields of the block as personalization views
            mViewsFound = true;
            // The scan runs only once, so fields added to the block later are never included;
            // fields of other field types are only logged.
            for (LayoutFieldView fieldView : getFieldView().getBlock().getFieldViews())
            {
                if (fieldView.getFieldType() instanceof FieldTypeDefault)
                {
                    fieldView.setVisibility(newVisibility);
                    fieldView.getViewType().resetError();
                    mPersonalizationViews.add(fieldView);
                } else
                {
                    LogCat.w(TAG, "setChildVisibility: viewType=" + fieldView.getViewType());
                }
            }

        }
    }

    @Override
    public void buildDialog(AlertDialog.Builder builder)
    {
        builder.setTitle(null);
        builder.setMessage(getContext().getResources().getString(
                R.string.contact_chooser_title));
        builder.setPositiveButton(R.string.contact_chosser_insert_manually, this);
        builder.setNegativeButton(R.string.contact_chooser_address_book, this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The negative button is the address-book choice: the dialog is closed and the contact
        // picker opened, and the base handler then runs for both buttons.
        if (which == AlertDialog.BUTTON_NEGATIVE)
        {
            dialog.dismiss();
            getFragment().showContactPicker();
        }
        super.onClick(dialog, which);
    }

    @Override
    public void onViewClick(ViewHolder holder)
    {
        super.onViewClick(holder);

        // The chooser is offered only when the switch is off after the base click handling and
        // contacts permission is granted.
        if (!isChecked() && PermissionUtils.hasContactsPermission(getContext()))
        {
            showDialog();
        }

    }

    @Override
    public void setValue(String valueString)
    {
        // "true" and "false" pass through, "{}" becomes true, and any other string becomes false,
        // so the personal fields are shown.
        if (valueString.equals("true") || valueString.equals("false"))
        {
            super.setValue(valueString);
            setChildVisibility(Boolean.parseBoolean(valueString));

        } else if (valueString.equals("{}"))
        {
            // an empty object counts as checked
            super.setValue("true");
            setChildVisibility(true);
        } else
        {
            super.setValue("false");
            setChildVisibility(false);
        }

    }

    @Override
    protected void setInitalState()
    {
        // Starts checked, so the personal fields are hidden until the user switches off; the
        // "checked" content key read by the parent is ignored here.
        getViewHolder().setChecked(true);
    }

    @Override
    public void onViewCreated()
    {
        // The initial state sets the holder directly and bypasses setValue, so the field
        // visibility is applied once the view exists.
        setChildVisibility(isChecked());
    }

}

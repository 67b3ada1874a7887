/*
 * Drives a checkbox that switches a block between anonymous and personalized entry. When checked,
 * the block's default-type fields are hidden; when unchecked, they are shown, and the user may be
 * offered a dialog to fill them from the address book. setValue maps each incoming value to a
 * boolean, toggles those sibling fields, then passes a normalized "true" or "false" to the parent
 * class. The sibling list is gathered on the first visibility change and reused afterwards.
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

public class ViewTypeCheckBoxPersonalization extends ViewTypeDialogCheckbox implements IViewTypePersonalizationSwitch {
    private static final String TAG = "ViewTypeCheckBoxPersonalization";

    /**
     * Fields of the block whose type is FieldTypeDefault, collected once by setChildVisibility.
     */
    private final ArrayList<LayoutFieldView> mPersonalizationViews = new ArrayList<>();
    private boolean mViewsFound = false;

    public ViewTypeCheckBoxPersonalization(LayoutFieldView fieldView) {
        super(fieldView);
    }

    /**
     * true hides the fields (GONE) and false shows them; errors are cleared on each toggled field
     * so a hidden field keeps no error text.
     */
    private void setChildVisibility(final boolean value) {
        final int visibility = value ? View.GONE : View.VISIBLE;

        if (mViewsFound) {
            for (LayoutFieldView field : mPersonalizationViews) {
                field.setVisibility(visibility);
                field.getViewType().resetError();
            }
        } else {
            mViewsFound = true;
            // First pass: only fields of type FieldTypeDefault are toggled and remembered, and any
            // other field is only logged.
            for (LayoutFieldView field : getFieldView().getBlock().getFieldViews()) {
                if (field.getFieldType() instanceof FieldTypeDefault) {
                    field.setVisibility(visibility);
                    field.getViewType().resetError();
                    mPersonalizationViews.add(field);
                } else {
                    LogCat.w(TAG, "setChildVisibility: viewType=" + field.getViewType());
                }
            }
        }
    }

    @Override
    public void buildDialog(AlertDialog.Builder builder) {
        // Drops any title so that only the message is shown.
        builder.setTitle(null);
        builder.setMessage(getContext().getResources().getString(R.string.contact_chooser_title));

        // Both buttons call onClick(DialogInterface, int) below, where only the negative one adds
        // its own handling.
        builder.setPositiveButton(R.string.contact_chosser_insert_manually, this);
        builder.setNegativeButton(R.string.contact_chooser_address_book, this);
    }

    @Override
    public void fillSummary(Map<String, String> map, boolean onlyFavourites) {
        // do nothing
    }

    @Override
    public boolean isPersonalized() {
        // Personalized means unchecked, which is the state where the personal fields are shown.
        return !isChecked();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button closes the dialog and opens the contact picker; the parent handler
        // still runs for every button.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.dismiss();
            getFragment().showContactPicker();
        }
        super.onClick(dialog, which);
    }

    @Override
    public void onViewClick(ViewHolder viewHolder) {
        super.onViewClick(viewHolder);

        // The dialog appears only if the box is unchecked after the parent has handled the click
        // and contacts permission is granted.
        if (!isChecked() && PermissionUtils.hasContactsPermission(getContext())) {
            showDialog();
        }
    }

    @Override
    public void onViewCreated() {
        // Applies the current checked state to the sibling fields once the view exists.
        setChildVisibility(isChecked());
    }

    @Override
    protected void setInitalState() {
        // The box starts checked, so the personal fields are hidden once onViewCreated applies
        // this state.
        getViewHolder().setChecked(true);
    }

    @Override
    public void setValue(String newValue) {
        // newValue must not be null. For example, "true" hides the fields and "false" shows them,
        // "{}" counts as true, and any other string counts as false.
        if (newValue.equals("true") || newValue.equals("false")) {
            setChildVisibility(Boolean.parseBoolean(newValue));
            super.setValue(newValue);
        } else if (newValue.equals("{}")) {
            setChildVisibility(true);
            super.setValue("true");
        } else {
            setChildVisibility(false);
            super.setValue("false");
        }
    }
}

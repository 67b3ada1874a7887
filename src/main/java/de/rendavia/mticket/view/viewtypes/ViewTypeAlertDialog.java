/*
 * Builds an alert dialog titled with the field's label and lets subclasses add its content through
 * buildDialog. Taps outside the dialog do not dismiss it.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.app.Dialog;

import de.rendavia.mticket.view.LayoutFieldView;

public abstract class ViewTypeAlertDialog extends ViewTypeDialog {
    private static final String TAG = "ViewTypeAlertDialog";

    public ViewTypeAlertDialog(final LayoutFieldView fieldView) {
        super(fieldView);
    }

    @Override
    public Dialog createDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The title is set before buildDialog runs, so a subclass can still replace or clear it.
        builder.setTitle(getModel().getLabel());
        buildDialog(builder);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public abstract AlertDialog.Builder buildDialog(AlertDialog.Builder builder);
}

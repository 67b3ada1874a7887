/*
 * Base for switch-style fields that open an alert dialog. Subclasses fill the builder in
 * buildDialog. getDialog creates the dialog on its first call, with the model's label as title,
 * and keeps it for reuse. showDialog displays it and then shows or hides the view with id
 * dialog_error, depending on hasError. Button clicks arrive at onClick, which does nothing here.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

public abstract class ViewTypeDialogSwitch extends ViewTypeSwitch implements DialogInterface.OnClickListener {

    private static final String TAG = "ViewTypeDialogSwitch";

    /** dialog instance of current view */
    private AlertDialog mDialog;

    /**
     * Instantiates a new dialog switch view type.
     * 
     * @param fieldView
     *            the field view
     */
    public ViewTypeDialogSwitch(LayoutFieldView fieldView) {
        super(fieldView);
        LogCat.e(TAG, "constructor");
    }

    /**
     * The title is set before buildDialog, so a subclass can replace it on the builder.
     */
    private AlertDialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(getModel().getLabel());

        buildDialog(builder);

        mDialog = builder.create();

        // A touch outside the dialog does not close it.
        mDialog.setCanceledOnTouchOutside(false);

        return mDialog;
    }

    /**
     * Builds the dialog.
     * 
     * @param builder
     *            the builder
     * 
     */
    protected abstract void buildDialog(AlertDialog.Builder builder);

    /**
     * gets the reference to the associated dialog
     * 
     * @return created alert dialog
     */
    public AlertDialog getDialog() {
        // The dialog is built once; later calls return the same instance, so subclass changes in
        // buildDialog apply only to the first creation.
        if (mDialog == null) {
            mDialog = createDialog();
        }

        return mDialog;
    }

    /**
     * No default behaviour for dialog buttons; subclasses override this as needed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Shows the dialog
     */
    protected void showDialog() {
        getDialog().show();

        // The lookup happens after show() because the dialog's content views exist only once it is
        // created. A layout without this id only logs a warning.
        final TextView errorText = (TextView) getDialog().findViewById(R.id.dialog_error);
        if (errorText != null) {
            if (hasError()) {
                errorText.setText(getError());
                errorText.setVisibility(View.VISIBLE);
            } else {
                errorText.setVisibility(View.GONE);
            }
        } else {
            LogCat.w(TAG, "could not find error text view in dialog");
        }
    }

}

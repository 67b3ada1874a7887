/*
 * Builds and shows a cached alert dialog for a checkbox-style field. The dialog is titled with the
 * model's label and its content comes from subclasses through buildDialog. showDialog fills in or
 * hides the dialog's error text according to the field's current error state. Button clicks reach
 * onClick, which does nothing here, so any handling belongs to subclasses.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

public abstract class ViewTypeDialogCheckbox extends ViewTypeCheckbox implements DialogInterface.OnClickListener {

    private static final String TAG = "ViewTypeDialogCheckbox";
    private AlertDialog mDialog;

    public ViewTypeDialogCheckbox(LayoutFieldView layoutFieldView) {
        super(layoutFieldView);
    }

    protected abstract void buildDialog(AlertDialog.Builder builder);

    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getModel().getLabel());
        buildDialog(builder);
        mDialog = builder.create();
        // Touches outside the dialog do not dismiss it.
        mDialog.setCanceledOnTouchOutside(false);
        return mDialog;
    }

    public AlertDialog getDialog() {
        if (mDialog == null) {
            mDialog = createDialog();
        }
        return mDialog;
    }

    protected void showDialog() {
        getDialog().show();
        TextView errorTextView = (TextView) getDialog().findViewById(R.id.dialog_error);
        if (errorTextView != null) {
            if (hasError()) {
                errorTextView.setText(getError());
                errorTextView.setVisibility(View.VISIBLE);
            } else {
                errorTextView.setVisibility(View.GONE);
            }
        } else {
            // A dialog built without the error view only logs this, and no error is shown.
            LogCat.w(TAG, "could not find error text view in dialog");
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}

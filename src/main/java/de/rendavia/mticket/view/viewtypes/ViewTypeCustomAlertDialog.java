/*
 * Base for dialog fields that edit their value in a subclass-supplied text editor inside an
 * AlertDialog. getDialogView lazily inflates a wrapper, adds the view from createDialogView and
 * wires an error text and an optional description. buildDialog installs that view with set and
 * cancel buttons, both reporting to this object. Validation errors appear in the dialog's error
 * text, and showDialog fills the editor with the current value, focuses it and moves the cursor to
 * the end.
 */
package de.rendavia.mticket.view.viewtypes;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

public abstract class ViewTypeCustomAlertDialog extends ViewTypeAlertDialog {

    /**
     * Created together with mDialogView in getDialogView; both stay null until that first call.
     */
    private TextEditorInterface mClientDialogView;
    private ViewGroup mDialogView;
    private TextView mDialogDesc;
    private TextView mDialogError;

    public ViewTypeCustomAlertDialog(final LayoutFieldView view) {
        super(view);
    }

    @Override
    public AlertDialog.Builder buildDialog(final AlertDialog.Builder builder) {
        builder.setView(getDialogView());
        builder.setPositiveButton(R.string.dialog_set, this);
        builder.setNegativeButton(R.string.dialog_cancel, this);
        return builder;
    }

    public TextEditorInterface getClientDialogView() {
        if (mClientDialogView == null) {
            // Building the wrapper is what creates the editor, so this initialises both.
            getDialogView(); // init dialog view
        }
        return mClientDialogView;
    }

    public View getDialogView() {
        if (mDialogView == null) {
            mDialogView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.custom_dialog_view_wrapper, getFieldView(), false);

            mClientDialogView = createDialogView();
            mDialogView.addView(mClientDialogView.getView());

            mDialogError = (TextView) mDialogView.findViewById(R.id.dialog_error);

            // set description
            final String description = getFieldView().getModel().getDescription();
            // A null or blank description leaves the description view at its layout visibility and
            // mDialogDesc null.
            if (description != null && description.trim().length() > 0) {
                mDialogDesc = (TextView) mDialogView.findViewById(R.id.dialog_desc);
                mDialogDesc.setText(description);
                mDialogDesc.setVisibility(View.VISIBLE);
            }
        }
        return mDialogView;
    }

    @Override
    public void resetError() {
        // mDialogError is null until the dialog view is built; before that only the parent's reset
        // runs.
        if (mDialogError != null) {
            mDialogError.setText(null);
            mDialogError.setVisibility(View.GONE);
        }
        super.resetError();
    }

    protected void setButtonEnabled(final int which, final boolean enabled) {
        // AlertDialog.getButton returns null when no such button exists, hence the check.
        final Button button = getDialog().getButton(which);
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    @Override
    public void setLocalValidationError(final String error) {
        // Before the dialog view exists the error goes only to the parent.
        if (mDialogError != null) {
            mDialogError.setText(error);
            mDialogError.setVisibility(View.VISIBLE);
        }
        super.setLocalValidationError(error);
    }

    @Override
    public void showDialog() {
        super.showDialog();

        if (getValue() != null && !getValue().equals(getDefaultValueFromContent())) {
            mClientDialogView.setText(getValue());
        }

        // mClientDialogView is dereferenced without a check here, so the dialog view must already
        // exist when showDialog runs.
        EosViewUtils.setKeyboardFocus(mClientDialogView.getView());
        final Handler handler = new Handler();
        // A zero-delay post runs the cursor move after the current message, once the text and
        // focus changes have been handled.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                mClientDialogView.setCursorToEnd();
            }
        }, 0);
    }

    @Override
    public AlertDialog getDialog() {
        // Narrows the parent's dialog to AlertDialog, which setButtonEnabled needs for getButton.
        return (AlertDialog) super.getDialog();
    }

    /**
     * Called only on the first getDialogView call; its editor is reused afterwards.
     */
    public abstract TextEditorInterface createDialogView();

    public interface TextEditorInterface {

        View getView();

        String getText();

        void setText(String value);

        void setCursorToEnd();
    }

}

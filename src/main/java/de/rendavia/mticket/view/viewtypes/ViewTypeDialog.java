package de.rendavia.mticket.view.viewtypes;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewholder.DialogViewHolder;
import de.rendavia.mticket.view.viewholder.ViewHolder;
import de.tickeos.mobile.android.R;

/**
 * abstract view type for all types that are based on a dialog for input
 */
public abstract class ViewTypeDialog extends ViewType implements DialogInterface.OnClickListener {

    public static final String TAG = "ViewTypeDialog";
    /**
     * Pseudo button code passed to onClick when the keyboard's next action confirms the dialog; it
     * stores the result, always dismisses even on error, then moves focus on.
     */
    protected static final int KEYBOARD_IME_NEXT = -5;
    private Dialog mDialog;
    /**
     * Set once per instance and not cleared by resetDialog, so a dialog created after a reset
     * keeps the default button handling.
     */
    private boolean hasReplacedButtonListeners = false;

    public ViewTypeDialog(LayoutFieldView layoutFieldView) {
        this(layoutFieldView, true);
    }

    public ViewTypeDialog(LayoutFieldView layoutFieldView, boolean enabled) {
        super(layoutFieldView, enabled);
    }

    /**
     * replace button listeners so we can keep showing dialog even if we have an error for a field
     *
     * @param dialog the dialog whose button listeners are replaced
     */
    private void replaceButtonListeners(Dialog dialog) {
        // The buttons only exist after show(), so this runs from showDialog and only the first
        // time.
        if (!hasReplacedButtonListeners) {
            hasReplacedButtonListeners = true;
            //replace onClick listener for positive/negative Button:
            Button positiveButton = (Button) dialog.findViewById(android.R.id.button1);
            if (positiveButton != null) {
                // The delegates bind mDialog as it is now; the standard handlers would dismiss on
                // every click, these call onClick, which decides whether to dismiss.
                positiveButton.setOnClickListener(new DialogOnClickDelegate(mDialog, this, DialogInterface.BUTTON_POSITIVE));
            }
            Button negativeButton = (Button) dialog.findViewById(android.R.id.button2);
            if (negativeButton != null) {
                negativeButton.setOnClickListener(new DialogOnClickDelegate(mDialog, this, DialogInterface.BUTTON_NEGATIVE));
            }
        }
    }

    /**
     * Allows to access this ViewTypeDialogs dialog, creating it on first access.
     *
     * @return the dialog or null if it could not be created
     */
    public Dialog getDialog() {
        // If createDialog returns null, creation is retried on the next access.
        if (mDialog == null) {
            mDialog = createDialog();
        }
        return mDialog;
    }

    /**
     * Returns null when there is no dialog or it has no positive button, for example before it was
     * first shown.
     */
    public Button getPositiveButton() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Button button = (Button) dialog.findViewById(android.R.id.button1);
            if (button != null) {
                return button;
            }
        }
        return null;
    }

    /**
     * creates the dialog
     *
     * @return the created dialog
     */
    public abstract Dialog createDialog();

    /**
     * gets the dialog result
     *
     * @return the dialog result
     */
    public abstract String getDialogResult();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        //check dialog's positive button and if fieldView has no error
        if (which == Dialog.BUTTON_POSITIVE || which == ViewTypeDialog.KEYBOARD_IME_NEXT) {
            // The result is stored before the error check below, so hasError reflects the value
            // just entered.
            setValue(getDialogResult());
        }
        // Positive keeps the dialog open while the field has an error; negative, neutral and
        // keyboard next always close it.
        if (!hasError() || which == Dialog.BUTTON_NEGATIVE || which == Dialog.BUTTON_NEUTRAL || which == ViewTypeDialog.KEYBOARD_IME_NEXT) {
            //closes dialog
            dialog.dismiss();
            if (which == ViewTypeDialog.KEYBOARD_IME_NEXT) {
                focusNextView();
            }
        }
    }

    @Override
    protected ViewHolder onCreateView(LayoutInflater layoutInflater, BaseLayoutField model) {
        ViewGroup viewGroup = (ViewGroup) layoutInflater.inflate(R.layout.tickeos_layoutfield_default, getFieldView(), false);
        ViewHolder viewHolder = new DialogViewHolder(viewGroup);
        viewHolder.setLabelText(model.getLabel());
        return viewHolder;
    }

    @Override
    protected void onViewClick(ViewHolder viewHolder) {
        showDialog();
    }

    /**
     * resets the dialog
     */
    public void resetDialog() {
        // Only drops the reference; the next getDialog call builds a new dialog, and an open one
        // is not dismissed.
        mDialog = null;
    }

    /**
     * shows the dialog
     */
    public void showDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.show();
            TextView errorTextView = (TextView) dialog.findViewById(R.id.dialog_error);
            if (errorTextView != null) {
                // The error line is hidden on every show so an old message does not reappear.
                errorTextView.setVisibility(View.GONE);
            }
            replaceButtonListeners(dialog);
        } else {
            LogCat.e(ViewTypeDialog.TAG, "showDialog: dialog == null");
        }
    }

    /**
     * Provides a view click listener that forwards the click to the onClick method of a
     * {@link android.content.DialogInterface.OnClickListener} with the given {@link Dialog} and button.
     */
    public static class DialogOnClickDelegate implements View.OnClickListener {

        private final Dialog mDialog;
        private final DialogInterface.OnClickListener mClickListener;
        private final int mWhich;

        public DialogOnClickDelegate(Dialog dialog, DialogInterface.OnClickListener listener, int which) {
            this.mDialog = dialog;
            this.mClickListener = listener;
            this.mWhich = which;
        }

        @Override
        public void onClick(View view) {
            this.mClickListener.onClick(mDialog, mWhich);
        }

    }
}

/*
 * Provides an AlertDialog base with two ways to build a one-button message dialog. The static
 * build and setDefaultButton helpers return an AlertDialog.Builder whose neutral button is
 * labelled with the dialog_set string. The deprecated subclass path keeps the title, message and
 * listener in fields set by its constructors, then applies them in onCreate as a positive button.
 */
package de.rendavia.mticket;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import de.tickeos.mobile.android.R;

/**
 * Custom dialog class. Contains custom predefined buttons builder.
 */
public abstract class CustomDialog extends AlertDialog implements DialogInterface.OnClickListener {
    @Deprecated
    protected CharSequence mTitle = "";

    @Deprecated
    protected CharSequence mMessage = "";

    @Deprecated
    protected DialogInterface.OnClickListener mOnClickListener;


    public static Builder build(final Context context) {
        final Builder builder = new Builder(context);
        // No listener is set, so pressing the button only dismisses the dialog.
        final DialogInterface.OnClickListener onClick = null;
        setDefaultButton(
                builder,
                R.string.dialog_set,
                onClick
        );
        return builder;
    }

    public static Builder setDefaultButton(
            final Builder builder,
            final int text,
            final DialogInterface.OnClickListener onClick
    ) {
        builder.setNeutralButton(text, onClick);
        return builder;
    }

    @Override
    @Deprecated
    protected void onCreate(Bundle savedInstanceState) {
        // The title, message and button are set before super.onCreate so the dialog is created
        // with them in place.
        setTitle(mTitle);
        setMessage(mMessage);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(R.string.dialog_set), mOnClickListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    @Deprecated
    public void onClick(DialogInterface dialog, int which) {
        /* ignore, deprecated */
    }

    @Deprecated
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    /**
     * Resolves both resource IDs to text through the context before delegating.
     */
    @Deprecated
    public CustomDialog(Context context, int titleId, int messageId) {
        this(context, context.getText(titleId), context.getText(messageId));
    }

    @Deprecated
    public CustomDialog(Context context, int titleId, String message) {
        this(context, context.getText(titleId), message);
    }

    /**
     * The title keeps its empty default. The listener defaults to this dialog, whose onClick
     * ignores every click.
     */
    @Deprecated
    public CustomDialog(Context context, String message) {
        super(context);

        mMessage = message;
        mOnClickListener = this;
    }

    @Deprecated
    public CustomDialog(Context context, CharSequence title, CharSequence message) {
        super(context);

        mMessage = message;
        mTitle = title;
        mOnClickListener = this;
    }
}

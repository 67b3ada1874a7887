/*
 * Base for click listeners that run an action on a dialog button: onClick forwards the dialog to
 * execute, and createFromIdentifier maps a string key to a concrete action.
 */
package de.rendavia.mticket.dialog;

import android.content.Context;
import android.content.DialogInterface;

public abstract class DialogAction implements DialogInterface.OnClickListener {

    private final Context mContext;

    public DialogAction(Context context) {
        this.mContext = context;
    }

    public static DialogAction createFromIdentifier(Context context, String identifier) {
        if ("resubmit-registration-mail".equals(identifier)) {
            return new ResubmitMailAction(context);
        }
        // Any unknown identifier, and null, yields null, so callers must check the result before
        // attaching it.
        return null;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        execute(di);
    }

    protected abstract void execute(DialogInterface di);

}

/*
 * Builds an AlertDialog from DialogItem callbacks and chooses its layout by item count. Several
 * items become a selectable list, and one item becomes a message with a single positive button. An
 * empty list leaves the builder with nothing set.
 */
package de.rendavia.mticket.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Utility class for dialog list with dynamic size
 */
public class ListDialogUtils
{
    private static final String TAG = "ListDialogUtils";

    public static AlertDialog.Builder newMaybeList(Context context, final ArrayList<DialogItem> items)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        final int size = items.size();
        if (size > 1) {
            CharSequence[] titles = new CharSequence[size];
            for (int i = 0; i < size; i++) {
                titles[i] = items.get(i).mText;
            }
            builder.setItems(titles, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Forwards the tapped row's index, from 0 to size-1, to the item at that
                    // position.
                    if (which >= 0 && which < items.size()) {
                        items.get(which).onClick(dialog, which);
                    }
                }
            });
        } else if (size == 1) {
            builder.setMessage(items.get(0).getMessage());
            // Here the item itself is the button listener, so its onClick receives
            // DialogInterface.BUTTON_POSITIVE (-1) as which, not a list index.
            builder.setPositiveButton(items.get(0).mText, items.get(0));
        }

        return builder;
    }

    public static abstract class DialogItem implements DialogInterface.OnClickListener
    {
        CharSequence mText;

        public DialogItem(CharSequence text)
        {
            mText = text;
        }

        /**
         * Returns null unless a subclass overrides it, in which case the single-item dialog shows
         * only its button.
         */
        public CharSequence getMessage()
        {
            return null;
        }

        public abstract void onClick(DialogInterface dialog, int which);
    }
}

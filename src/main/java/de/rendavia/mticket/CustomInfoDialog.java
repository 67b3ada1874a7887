/*
 * Supplies an AlertDialog.Builder from the shared CustomDialog setup with the info title preset.
 */
package de.rendavia.mticket;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import de.tickeos.mobile.android.R;

public class CustomInfoDialog {

    private CustomInfoDialog() {}

    public static AlertDialog.Builder build(Context context) {
        return CustomDialog.build(context).setTitle(R.string.info);
    }
}

package de.rendavia.mticket.view.behavior;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.tickeos.mobile.android.R;

/**
 * Asks for confirmation of the revoke action in {@link #onClick(ViewType)}.
 * <p/>
 * A confirmed revoke is stored by {@link #putJsonValue(ViewType, JsonObject, boolean, boolean)}
 *
 */
public class TConnectRevokeBehavior extends ViewTypeBehavior {

    private static final String TAG = "TConnectRevokeBehavior";

    public static final String ACTION_TCONNECT_REVOKE = "tconnect_revoke";

    private static final String VALUE_REVOKE = "revoke";

    /**
     * For revoke action we need to know, if revoke is in progress and so, it can
     * add property <br> to JSONObject in {@link #putJsonValue(ViewType, JsonObject, boolean, boolean)}
     */
    private boolean mRevoking;

    @Override
    public void onClick(final ViewType viewType) {
        LogCat.v(TAG, "onClick(): viewType=" + viewType);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(viewType.getContext());
        builder.setMessage(R.string.tickeos_tconnect_revoke_confirmation);
        builder.setPositiveButton(R.string.dialog_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Set before the field action so the next putJsonValue call sees the flag
                        // and adds the revoke property to the request.
                        mRevoking = true;

                        viewType.getFragment().performFieldAction(
                                TConnectRevokeBehavior.ACTION_TCONNECT_REVOKE, viewType);
                    }
                });

        builder.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancelling clears the flag, so a later request written without a
                        // confirmed revoke carries no revoke property.
                        mRevoking = false;
                    }
                });

        builder.create().show();

    }

    @Override
    public void putJsonValue(final ViewType viewType, final JsonObject json,
                             final boolean ignoreLocalErrors, final boolean forFavourite) {
        LogCat.v(TAG, "putJsonValue(): viewType=" + viewType + " json=" + json
                + " ignoreLocalErrors" + ignoreLocalErrors + " forFavourite=" + forFavourite);

        LogCat.v(TAG, "putJsonValue() mRevoking=" + mRevoking);

        // The flag is consumed once: it is cleared after the property is added, so only the first
        // request written after a confirmation carries it.
        if (mRevoking) {
            viewType.addPropertyToRequestBlock(json, VALUE_REVOKE);
            mRevoking = false;
        }
    }

}

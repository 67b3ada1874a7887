/*
 * Options entry, offered for every backend, that opens the store listing of the running app by its
 * package name.
 */
package de.rendavia.mticket.options.items;

import android.content.Intent;
import android.net.Uri;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;

/**
 * Option entry that opens the store page of the app, e.g. to rate it.
 */
public class PlayStoreOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return true;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // A market URI, so it needs a store app that handles that scheme.
        Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + fragment.getActivity().getPackageName()));
        // If no app handles the scheme, startActivity throws ActivityNotFoundException, which
        // reaches the caller of onAction.
        fragment.startActivity(storeIntent);
    }
}

/*
 * Static helper class that is never instantiated; it builds the settings intent and leaves
 * starting it to the caller.
 */
package de.rendavia.mticket.buyticket.product;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Helpers for the dialogs that ask the user to grant a permission in the system settings.
 */
public final class PermissionRequiredDialog {

    private PermissionRequiredDialog() {
        // no instances
    }

    /**
     * @return an intent that opens the system settings page of this app, where permissions can be
     * granted
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme with this app's own package name selects this app's details page
        // rather than a general settings list.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }
}

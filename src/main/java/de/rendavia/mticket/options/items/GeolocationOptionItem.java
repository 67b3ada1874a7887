/*
 * Shows a checkbox option for finding stations by location, backed by a preference that defaults
 * to true. The row counts as checked only while the preference is true and coarse location
 * permission is granted. Turning it off saves false. Turning it on from API 23 onward without the
 * permission opens a permission dialog instead of enabling it. Otherwise it saves true, refreshes
 * the row and offers the location settings if neither the GPS nor the network provider is on. Both
 * dialogs also send their message text to Tracking as an error event.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.product.PermissionRequiredDialog;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class GeolocationOptionItem extends BaseOptionItem {

    private static final String TAG = "GeolocationOptionItem";

    private boolean mChecked;

    @Override
    public void update() {
        // Both parts must hold: a stored true with the permission revoked shows the row unchecked
        // on the next update.
        mChecked = SharedPrefs.readBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true) && checkLocationPermsission();
    }

    @Override
    public int getCheckboxState() {
        return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
    }


    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureGeolocationStation();
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        if (mChecked) {
            // already enabled, disable it
            SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, false);

            fragment.refreshListItemGroup(this);
        } else {
            // enabled stays false only when the permission is missing on API 23 or later; then
            // nothing is saved here and the dialog listener decides.
            boolean enabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!checkLocationPermsission()) {
                    showPermissionDialog();
                } else {
                    enabled = true;
                }
            } else {
                // Before API 23 permissions are granted at install time, so no runtime check is
                // needed.
                enabled = true;
            }

            if (enabled) {
                SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                fragment.refreshListItemGroup(this);
                // The provider check runs after saving, so the option stays on even if the user
                // dismisses the settings dialog.
                checkGpsEnabled();
            }
        }
    }

    private void checkGpsEnabled() {
        if (!isProviderEnabled()) {
            showGpsDialog();
        }
    }

    /**
     * Only coarse location is checked, matching the single permission requested from the dialog.
     */
    private boolean checkLocationPermsission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either provider is enough: GPS off but network location on still counts as enabled.
     */
    private boolean isProviderEnabled() {
        LocationManager service = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGps = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return enabledGps || enabledWiFi;
    }

    private void showGpsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.dialog_gps_disabled_title)
                .setMessage(R.string.dialog_gps_disabled_msg)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location settings; no result is awaited, and the row is
                        // not checked again here.
                        getContext().startActivity(intent);
                    }
                })
                .show();
        // The message is logged under the "global" category whenever the dialog is shown, whatever
        // the user picks.
        Tracking.getTracker().trackErrorEvent("global", getContext().getString(R.string.dialog_gps_disabled_msg));
    }

    private void showPermissionDialog() {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Settings and Set both store true before any permission exists; because update
                // also needs the permission, the row stays unchecked until it is granted.
                boolean remember = which != DialogInterface.BUTTON_NEGATIVE;

                if (remember) {
                    SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true);
                }

                switch (which) {
                    // settings button
                    case DialogInterface.BUTTON_NEUTRAL:
                        // start app settings activity
                        getContext().startActivity(PermissionRequiredDialog.createAppSettingsIntent(getContext()));
                        break;
                    // set button
                    case DialogInterface.BUTTON_POSITIVE:
                        // The permission request goes through the option fragment, not through
                        // this item's context.
                        getOptionFragment().requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                        break;
                    // Cancel closes the dialog and leaves the preference unchanged.
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.tickeos_title_need_permission_location)
                .setMessage(R.string.tickeos_msg_permission_required_findlocationstation)
                .setNegativeButton(R.string.dialog_cancel, listener)
                .setNeutralButton(R.string.dialog_settings, listener)
                .setPositiveButton(R.string.dialog_set, listener)
                .show();

        Tracking.getTracker().trackErrorEvent("global", getContext().getString(R.string.tickeos_msg_permission_required_findlocationstation));
    }
}

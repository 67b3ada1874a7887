/*
 * Shows a checkbox option that turns biometric confirmation on or off, stored as a boolean
 * preference that defaults to true. update copies the preference into mChecked, and
 * getCheckboxState and onAction both read that cached value, so they reflect the preference only
 * after update has run. The row is offered only for authenticated user/password or authorization
 * sessions, and only when a biometric permission is granted, the backend has the feature and a
 * biometric confirmation has succeeded. Turning it off writes the preference here, while turning
 * it on is handed to the fragment.
 */
package de.rendavia.mticket.options.items;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.biometric.BiometricConfirmationAccessor;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

public class FingerprintOptionItem extends BaseOptionItem {

    /**
     * Cached copy of the preference; it changes only in update, not in onAction.
     */
    private boolean mChecked;

    @Override
    public void update() {
        mChecked = SharedPrefs.readBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, true);
    }

    @Override
    public int getCheckboxState() {
        return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return MobileShopSession.isAuthenticated(getContext())
                && (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION);
    }

    @Override
    @SuppressLint("MissingPermission")
    public boolean isRequiredLicenceActive(Backend backend) {
        boolean permission = false;
        // Below API 23 permission stays false, so the item never counts as licensed there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // API 28 and later check USE_BIOMETRIC, and API 23 to 27 check USE_FINGERPRINT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_BIOMETRIC) == PackageManager.PERMISSION_GRANTED;
            } else {
                permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
            }
        }
        // All three must hold; for example, a granted permission without an earlier successful
        // confirmation still gives false.
        return permission
                && backend.hasFeatureFingerprint()
                && BiometricConfirmationAccessor.isAuthenticationSuccessful(getContext());
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        if (mChecked) {
            // already enabled, disable it
            SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.CHECKBOX_FINGERPRINT_CONFIRMATION, false);

            // The fragment gets this item back after the preference is written, so the row can be
            // redrawn from the new value.
            fragment.refreshListItemGroup(this);
        } else {
            // enabling requires a biometric confirmation first
            fragment.enableFingerprint();
        }
    }
}

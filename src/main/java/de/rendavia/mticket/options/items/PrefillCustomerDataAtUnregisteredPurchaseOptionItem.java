/*
 * Shows a checkbox option that controls prefilling customer data for purchases without
 * registration, stored as a boolean preference that defaults to false. It needs both the anonymous
 * purchase and the prefill features from the backend. Visibility depends on the session's current
 * auth type not being registered, not on the argument passed in. update caches the preference, and
 * onAction flips it based on that cached value.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

public class PrefillCustomerDataAtUnregisteredPurchaseOptionItem extends BaseOptionItem {

    private static final String TAG = "PrefillCustomerDataAtUnregisteredPurchaseOptionItem";

    private boolean mChecked;

    @Override
    public void update() {
        // Unlike the other checkboxes, this one defaults to off when nothing is stored.
        mChecked = SharedPrefs.readBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
    }

    @Override
    public int getCheckboxState() {
        return mChecked ? CHECK_CHECKED : CHECK_UNCHECKED;
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureAnonymousPurchase() && backend.hasFeaturePrefillCustomerDataAtUnregisteredPurchase();
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        if (mChecked) {
            SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false);
            // Switching off also clears the stored field data, so switching on again starts with
            // nothing to prefill.
            SharedPrefs.saveString(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_FIELDS_FOR_PREFILL, null);
        } else {
            SharedPrefs.saveBoolean(getContext(), MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, true);
        }
        // Runs after both branches so the row can show the new state.
        fragment.refreshListItemGroup(this);
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // The authType argument is ignored, and the stored session state decides instead.
        return !MobileShopSession.isCurrentAuthTypeRegistered(getContext());
    }
}

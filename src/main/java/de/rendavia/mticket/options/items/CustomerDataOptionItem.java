/*
 * Option entry that opens CustomerDataFragment for USER_PASSWORD, AUTHORIZATION or TCONNECT users,
 * as long as the backend has the customer data feature.
 */
package de.rendavia.mticket.options.items;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.customerdata.CustomerDataFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class CustomerDataOptionItem extends BaseOptionItem {

    /**
     * Request code given with the target fragment, so results from the data screen come back to
     * the option fragment under 1.
     */
    public final static int REQUEST_CODE_INFO_CHILD = 1;

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return activeBackend.hasFeatureCustomerData();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION ||
                authType == MobileShopAuthType.TCONNECT;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // Only a TickeosActivity host provides the fragment manager used below; otherwise an
        // IllegalStateException is thrown before anything opens.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        Fragment customerDataFragment = new CustomerDataFragment();
        customerDataFragment.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        // Uses the two-argument overload, passing only the fragment and its tag.
        activity.getEosFragmentManager().performFragmentTransaction(customerDataFragment, "CustomerDataFragment");
    }
}

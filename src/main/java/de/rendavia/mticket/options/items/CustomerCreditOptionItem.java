/*
 * Option entry that opens CustomerCreditFragment when the backend offers the customer credit
 * feature.
 */
package de.rendavia.mticket.options.items;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.customercredit.CustomerCreditFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;

public class CustomerCreditOptionItem extends BaseOptionItem {

    /**
     * Request code passed along with the target fragment, so the credit screen's result reaches
     * the option fragment.
     */
    public final static int REQUEST_CODE_INFO_CHILD = 2;

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return activeBackend.hasFeatureCustomerCredit();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // The passed auth type is ignored; visibility depends on whether the current auth type
        // counts as registered, read through the item's context, so setContext must have run.
        return MobileShopSession.isCurrentAuthTypeRegistered(getContext());
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // Only a TickeosActivity host provides the fragment manager used below; otherwise an
        // IllegalStateException is thrown.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        Fragment customerCreditFragment = new CustomerCreditFragment();
        customerCreditFragment.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        activity.getEosFragmentManager().performFragmentTransaction(customerCreditFragment, null, true, "CustomerCreditFragment");
    }
}

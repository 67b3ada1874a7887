/*
 * Offers an option that opens the payment method list. It shows only for user/password,
 * authorization or connect auth types, and only when the backend has the payment manager feature.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.buyticket.payment.PaymentListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class PaymentOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeaturePaymentManager();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return (authType == MobileShopAuthType.USER_PASSWORD
                || authType == MobileShopAuthType.AUTHORIZATION
                || authType == MobileShopAuthType.TCONNECT);
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The host activity must be a TickeosActivity; otherwise, including a null activity, the
        // action throws instead of navigating.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform action without TickeosActivity!");
        }

        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        // Each tap pushes a new PaymentListFragment, tagged with its class name.
        activity.getEosFragmentManager().performFragmentTransaction(
                new PaymentListFragment(true),
                "PaymentListFragment");
    }
}

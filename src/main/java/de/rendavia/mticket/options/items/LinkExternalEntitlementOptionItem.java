/*
 * Offers an option that opens the screen for linking an external entitlement. It shows only when
 * the backend has that feature and the auth type is user/password or authorization.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.linkexternal.LinkExternalEntitlementFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class LinkExternalEntitlementOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureLinkExternalEntitlement();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION);
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The host activity must be a TickeosActivity for its fragment manager; any other host, or
        // none (instanceof is false for null), throws.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform action without TickeosActivity!");
        }

        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        // Each tap pushes a new fragment instance, tagged with its class name.
        activity.getEosFragmentManager().performFragmentTransaction(
                new LinkExternalEntitlementFragment(),
                "LinkExternalEntitlementFragment");
    }
}

/*
 * Offers an option that opens the list of connect clients. It needs both the connect and the
 * native login features, while the login row needs only one of them. It shows only for
 * user/password or authorization auth types.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.tconnect.TConnectClientListFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class TConnectOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureTickeosConnect() && backend.hasFeatureNativeLogin();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION);
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The host must be a TickeosActivity; unlike the other navigation rows, the pushed
        // fragment is given a null tag.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform action without TickeosActivity");
        }

        ((TickeosActivity) fragment.getActivity()).getEosFragmentManager().performFragmentTransaction(
                new TConnectClientListFragment(),
                null);
    }
}

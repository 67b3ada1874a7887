/*
 * Offers an option that opens season ticket management. Only the backend feature controls it,
 * because it is visible for every auth type.
 */
package de.rendavia.mticket.options.items;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class SeasonTicketManagementOptionItem extends BaseOptionItem {

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureSeasonTicketManagement();
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // A non-TickeosActivity or missing host activity throws before any navigation.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform action without TickeosActivity!");
        }

        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        activity.getEosFragmentManager().performFragmentTransaction(
                new SeasonTicketManagementFragment(),
                "SeasonTicketManagementFragment");
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        // Always true, so login state never hides this row.
        return true;
    }
}

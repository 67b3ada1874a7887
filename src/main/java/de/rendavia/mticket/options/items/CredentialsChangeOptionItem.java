/*
 * Option entry that opens CustomerLoginCredentialsFragment for users signed in with USER_PASSWORD
 * or AUTHORIZATION, as long as the backend offers the credentials change feature.
 */
package de.rendavia.mticket.options.items;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.fragment.password.CustomerLoginCredentialsFragment;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;

public class CredentialsChangeOptionItem extends BaseOptionItem {

    /**
     * Request code under which the opened screen reports back to the option fragment, which is set
     * as its target.
     */
    public static final int REQUEST_CODE_INFO_CHILD = 2;

    @Override
    public boolean isRequiredLicenceActive(Backend activeBackend) {
        return activeBackend.hasFeatureChangeCredentials();
    }

    @Override
    public boolean isVisible(MobileShopAuthType authType) {
        return authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION;
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The transaction needs TickeosActivity's fragment manager; any other host activity makes
        // the action throw before anything opens.
        if (!(fragment.getActivity() instanceof TickeosActivity)) {
            throw new IllegalStateException("couldn't perform Action without TickeosActivity");
        }
        TickeosActivity activity = (TickeosActivity) fragment.getActivity();
        Fragment changeCredentialsFragment = new CustomerLoginCredentialsFragment();
        changeCredentialsFragment.setTargetFragment(fragment, REQUEST_CODE_INFO_CHILD);
        activity.getEosFragmentManager().performFragmentTransaction(changeCredentialsFragment, null, true, "CustomerLoginCredentialsFragment");
    }
}

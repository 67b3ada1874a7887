/*
 * Provides the login/logout option, available when the backend offers native login or the connect
 * feature. Both the label and the tap action follow isRegisteredAndAuthenticated: logout when it
 * is true, login otherwise. Both actions go to the option fragment. getInfo builds the subtitle
 * from the signed-in name and a description resource.
 */
package de.rendavia.mticket.options.items;

import android.text.SpannableStringBuilder;

import de.rendavia.mticket.backend.structure.Backend;
import de.rendavia.mticket.options.BaseOptionFragment;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;
import de.tickeos.mobile.android.R;

public class LoginOptionItem extends BaseOptionItem {
    /**
     * Two callbacks, one for each state of the row; onAction calls methods with these names on the
     * option fragment.
     */
    public interface LoginOptionItemListener {
        void loginUser();

        void logoutUser();
    }

    @Override
    public boolean isRequiredLicenceActive(Backend backend) {
        return backend.hasFeatureNativeLogin() || backend.hasFeatureTickeosConnect();
    }

    @Override
    public void onAction(BaseOptionFragment fragment) {
        // The fragment argument is not used, and if getOptionFragment returns null the tap does
        // nothing.
        if (getOptionFragment() != null) {
            if (MobileShopSession.isRegisteredAndAuthenticated(getContext())) {
                getOptionFragment().logoutUser();
            } else {
                getOptionFragment().loginUser();
            }
        }
    }

    @Override
    public String getInfo() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        MobileShopAuthType authType = MobileShopSession.getAuthType(getContext());
        String description = getContext().getString(R.string.tickeos_option_login_description);
        String name = null;

        // Where the name comes from depends on the auth type; any other type leaves name null, so
        // only the description is shown.
        if (MobileShopSession.isAuthenticated(getContext())) {
            if (authType == MobileShopAuthType.USER_PASSWORD || authType == MobileShopAuthType.AUTHORIZATION) {
                name = MobileShopSession.getUsernameOrNull(getContext());
            } else if (authType == MobileShopAuthType.TCONNECT) {
                name = MobileShopSession.getTconnectUsername(getContext());
            }
        }

        if (name != null) {
            builder.append(name);
        }

        // With name N and description D the result is "N\n\nD"; an empty description gives just N,
        // and no name gives just D.
        if (description.length() > 0) {
            if (builder.length() > 0) {
                builder.append("\n\n");
            }

            builder.append(description);
        }

        return builder.toString();
    }

    @Override
    public String getText() {
        return MobileShopSession.isRegisteredAndAuthenticated(getContext()) ? getContext().getString(R.string.logout) : getContext().getString(R.string.login);
    }
}

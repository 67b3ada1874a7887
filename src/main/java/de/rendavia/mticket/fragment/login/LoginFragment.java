/*
 * Login screen that replaces the inherited button area with a single inline login button, turns
 * anonymous purchase off and TConnect on, and tracks whether it is started. After a successful
 * login it either finishes the hosting activity or pops itself off the fragment back stack.
 */
package de.rendavia.mticket.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tickeos.mobile.android.R;

public class LoginFragment extends BaseLoginFragment {

    public static final String TAG = "LoginFragment";

    /**
     * True only between onStart and onStop.
     */
    private boolean mStarted = false;

    private String mUsername;
    private String mPassword;
    private boolean mRememberLogin;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Anonymous purchase stays off for this screen, which is why doAnonymousPurchase below
        // throws if reached.
        setBuyAnonEnabled(false);
        setTConnectEnabled(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // overwrite default button layout
        mButtonContainer.removeAllViews();
        // With attachToRoot true, inflate returns mButtonContainer itself, so the lookup below
        // searches the whole container; clearing the container first keeps the default buttons
        // from showing beside it.
        View buttonLoginRoot = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
        mButtonLogin = buttonLoginRoot.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        // Clicks are routed to this fragment's own click handling, as the inherited login button
        // would be.
        mButtonLogin.setOnClickListener(this);

        return view;
    }

    @Override
    protected void setupNavigation() {
        super.setupNavigation();
        getNavigationController().setHeadline(getString(R.string.headline_login));
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

    @Override
    protected void doAnonymousPurchase() {
        throw new UnsupportedOperationException();
    }

    /**
     * With an empty back stack there is nothing to return to, so the activity is closed; otherwise
     * only this fragment is popped. The rememberLogin flag is not used here.
     */
    @Override
    protected void onLoginSuccessfull(final boolean rememberLogin) {
        // no back stack left: close the activity
        if (mActivity.getEosFragmentManager().getBackStackEntryCount() == 0) {
            // finish activity
            if (isVisible()) {
                // The visibility check keeps a hidden fragment from closing its activity.
                mActivity.finish();
            }
            return;
        }

        // otherwise close this fragment
        mActivity.getEosFragmentManager().popBackStack();

    }

    @Override
    public void onStart() {
        super.onStart();
        mStarted = true;
    }

    @Override
    public void onStop() {
        mStarted = false;
        super.onStop();
    }

}

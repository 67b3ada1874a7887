/*
 * Reuses the login screen as a step where the signed-in user confirms the password. The screen is
 * cut down to a single inline login button, with name change disallowed, register buttons hidden
 * and the stay-logged-in box hidden. A successful login passes RESULT_OK to deliverResult and pops
 * this screen off the back stack. A rejected one shows an error dialog and tracks its message.
 */
package de.rendavia.mticket.options;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.rendavia.mticket.CustomErrorDialog;
import de.rendavia.mticket.fragment.login.BaseLoginFragment;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class PasswordConfirmationFragment extends BaseLoginFragment {

    @Override
    protected void doAnonymousPurchase() {
        // Anonymous purchase has no place on this screen; the anonymous option is disabled in
        // onCreateView.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAuthenticationRequired() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tracking labels for the two buttons are set before the view exists, and auto logout is
        // turned off for this screen.
        setTrackLoginButton(getString(R.string.tickeos_tracking_password_confirmation_button_confirm_password));
        setTrackForgotPasswordButton(getString(R.string.tickeos_tracking_password_confirmation_button_forgot_password));
        setAutoLogout(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base view is built, while the calls after super act on the views it has
        // just created.
        setBuyAnonEnabled(false);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setAllowNameChange(false);
        hideRegisterButtons();
        if (mCheckboxStayLoggedIn != null) {
            mCheckboxStayLoggedIn.setVisibility(View.INVISIBLE);
        }

        // The base button row is emptied and replaced by the inline login button; that new view is
        // stored in mButtonLogin and needs this fragment as its click listener again.
        mButtonContainer.removeAllViews();
        View root = inflater.inflate(R.layout.tickeos_button_login_inline, mButtonContainer, true);
        mButtonLogin = root.findViewById(R.id.btn_login);
        mButtonLogin.setClickable(true);
        mButtonLogin.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onWrongAuth(HttpResponseStatus responseStatus) {
        androidx.appcompat.app.AlertDialog.Builder customErrorDialog = CustomErrorDialog.build(getActivity(), responseStatus);
        customErrorDialog.show();
        Tracking.getTracker().trackErrorEvent("global",
                CustomErrorDialog.getMessage(getActivity(),
                        responseStatus,
                        null).toString());
    }

    @Override
    protected void onLoginSuccessfull(boolean usedMicLogin) {
        deliverResult(Activity.RESULT_OK, null);
        getFragmentManager().popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();
        getNavigationController().setHeadline(R.string.tickeos_title_fingerprint_enable);
    }
}

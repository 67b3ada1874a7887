/*
 * Covers registering a new account, requesting a password reset, and resending the confirmation
 * mail for an unconfirmed account. Each test starts from the login screen opened by loginScreen,
 * after a session reset. After each action the test checks both the screen (login state, dialogs)
 * and the customer state stored by the server.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 26: register, reset a forgotten password, resend the confirmation e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends ShopTestCase {

    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    /**
     * Opens the login screen from a host activity and waits until the login fragment exists, so
     * callers can read its view at once.
     */
    private TickeosActivity loginScreen() {
        Activity host = AccountFlow.host();
        TickeosLibrary.showLoginScreen(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        waitFor(() -> AccountFlow.fragment(activity, "LoginFragment") != null);
        return activity;
    }

    @Test
    public void registrationCreatesTheAccountAndLogsIn() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.Registration");
        TickeosActivity activity = loginScreen();
        AccountFlow.fragment(activity, "LoginFragment").getView().findViewById(R.id.btn_register).performClick();
        // The data form adds its inputs after the fragment exists, so the wait also requires the
        // password input before typing.
        waitFor(() -> AccountFlow.fragment(activity, "CustomerDataFragment") != null
                && AccountFlow.input(AccountFlow.fragment(activity, "CustomerDataFragment").getView(), "password") != null);
        View form = AccountFlow.fragment(activity, "CustomerDataFragment").getView();
        AccountFlow.type(form, "first_name", "Cora");
        AccountFlow.type(form, "last_name", "Lind");
        AccountFlow.type(form, "email", "cora@example.org");
        AccountFlow.type(form, "password", "pass99");
        // The navigation button submits the form; a successful registration logs the new user in
        // without a separate login.
        AccountFlow.clickNavigationButton(activity);
        waitFor(() -> TickeosLibrary.isUserLoggedIn(activity));
        assertEquals("cora@example.org", TickeosLibrary.getUsername(activity));
        // The server must have stored the typed last name in the customer's data.
        assertEquals("Lind", server.customerState("cora@example.org").getAsJsonObject("data").get("last_name").getAsString());
    }

    @Test
    public void forgottenPasswordRequestsTheResetMail() {
        licensed("mobileShop.NativeLogin", "mobileShop.RestorePassword");
        server.addCustomer("dora@example.org", "old");
        TickeosActivity activity = loginScreen();
        View login = AccountFlow.fragment(activity, "LoginFragment").getView();
        ((EditText) login.findViewById(R.id.tv_username)).setText("dora@example.org");
        // The forgotten-password dialog must come prefilled with the username typed on the login
        // form.
        login.findViewById(R.id.btn_forgot_password).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("dora@example.org", ((EditText) ask.findViewById(R.id.forgotpassword_username)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A different latest dialog means the server's answer has replaced the question dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != ask);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("reset the password"));
        // The server records that a reset was requested for dora.
        assertTrue(server.customerState("dora@example.org").getAsJsonObject("data").get("password_reset_requested").getAsBoolean());
    }

    @Test
    public void unconfirmedAccountCanResendTheConfirmationMail() {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("emil@example.org", "pw");
        // The customer has the right password but is unconfirmed, so the login answers with the
        // confirm-first dialog instead of logging in.
        server.setUnconfirmed("emil@example.org");
        TickeosActivity activity = loginScreen();
        View login = AccountFlow.fragment(activity, "LoginFragment").getView();
        ((EditText) login.findViewById(R.id.tv_username)).setText("emil@example.org");
        ((EditText) login.findViewById(R.id.tv_password)).setText("pw");
        login.findViewById(R.id.btn_login).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please confirm your e-mail address first.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button offers to resend the mail.
        Button resend = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Send the e-mail again", resend.getText().toString());
        resend.performClick();

        // The server counts confirmation mails, and one tap must give exactly one; the user still
        // stays logged out.
        waitFor(() -> server.customerState("emil@example.org").get("confirmation_mails").getAsInt() == 1);
        assertFalse(TickeosLibrary.isUserLoggedIn(activity));
    }
}

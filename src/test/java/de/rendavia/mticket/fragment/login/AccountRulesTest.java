/*
 * Checks the guards around the account screens: wrong credentials, empty required fields, and
 * calls that need a licence or a particular login state. The session is reset before each test, so
 * no logged-in user carries over. loginScreen opens the login screen from a host activity, hands
 * the started activity back through a one-element array, and returns the login fragment's view.
 * The tests then fill fields, click, and check dialogs, field errors and the server's request log.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.rendavia.mticket.MissingLicenseException;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** The rules the account jobs rest on: wrong or missing input, logged-out calls, licence gates. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest extends ShopTestCase {

    /**
     * Runs before each test, so a user logged in by one test cannot change the login-state checks
     * of the next.
     */
    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    /**
     * The array lets the caller get the activity as well as the returned view; it needs at least
     * one slot.
     */
    private View loginScreen(TickeosActivity[] holder) {
        Activity host = AccountFlow.host();
        TickeosLibrary.showLoginScreen(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        waitFor(() -> AccountFlow.fragment(activity, "LoginFragment") != null);
        holder[0] = activity;
        return AccountFlow.fragment(activity, "LoginFragment").getView();
    }

    @Test
    public void wrongPasswordIsRefusedWithADialog() {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("ida@example.org", "right");
        TickeosActivity[] activity = new TickeosActivity[1];
        View login = loginScreen(activity);
        ((EditText) login.findViewById(R.id.tv_username)).setText("ida@example.org");
        ((EditText) login.findViewById(R.id.tv_password)).setText("wrong");
        // The server knows ida only with the password "right", so this login must fail.
        login.findViewById(R.id.btn_login).performClick();

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog shows the wrong-authentication text, and the user stays logged out.
        assertEquals(app.getString(R.string.error_wrong_auth), message.getText().toString());
        assertFalse(TickeosLibrary.isUserLoggedIn(activity[0]));
        // The login button must be enabled again after the failure, so the user can retry.
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void emptyPasswordIsMarkedAndNotSent() {
        licensed("mobileShop.NativeLogin");
        TickeosActivity[] activity = new TickeosActivity[1];
        View login = loginScreen(activity);
        ((EditText) login.findViewById(R.id.tv_username)).setText("ida@example.org");
        login.findViewById(R.id.btn_login).performClick();
        // The condition is already met; this call is made only for what waitFor does before it
        // returns.
        waitFor(() -> true);

        // Only the username was typed, so validation marks the password field as required, and no
        // login request may reach the server.
        assertEquals(app.getString(R.string.field_required), ((EditText) login.findViewById(R.id.tv_password)).getError().toString());
        assertFalse(server.requests().stream().anyMatch(r -> r.endpoint().equals("login")));
    }

    @Test
    public void registrationWithAnEmptyRequiredFieldIsNotSent() {
        licensed("mobileShop.NativeLogin", "mobileShop.Registration");
        TickeosActivity[] activity = new TickeosActivity[1];
        // Registration needs both the NativeLogin and the Registration licences; the register
        // button leads to the customer data form.
        loginScreen(activity).findViewById(R.id.btn_register).performClick();
        // The form's inputs are added after the fragment exists, so the wait also requires the
        // password input.
        waitFor(() -> AccountFlow.fragment(activity[0], "CustomerDataFragment") != null
                && AccountFlow.input(AccountFlow.fragment(activity[0], "CustomerDataFragment").getView(), "password") != null);
        View form = AccountFlow.fragment(activity[0], "CustomerDataFragment").getView();
        // No last_name is typed, unlike in a full registration; the test expects the form to stop
        // before any customer/save request, leaving the server with no such customer.
        AccountFlow.type(form, "first_name", "Jan");
        AccountFlow.type(form, "email", "jan@example.org");
        AccountFlow.type(form, "password", "pw1234");
        AccountFlow.clickNavigationButton(activity[0]);
        waitFor(() -> true);

        assertFalse(server.requests().stream().anyMatch(r -> r.endpoint().equals("customer/save")));
        assertNull(server.customerState("jan@example.org"));
    }

    @Test
    public void accountScreensNeedTheirLicenceAndALoggedInUser() throws Exception {
        licensed("mobileShop.NativeLogin");
        Activity host = AccountFlow.host();
        // With only NativeLogin granted, both account screens fail the licence check.
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.showPersonalData(host, true));
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.showLoginData(host, true));

        licensed("mobileShop.NativeLogin", "mobileShop.CustomerData", "mobileShop.LoginData");
        // With the licences granted but no user logged in, the same calls throw
        // IllegalStateException instead.
        assertThrows(IllegalStateException.class, () -> TickeosLibrary.showPersonalData(host, true));
        assertThrows(IllegalStateException.class, () -> TickeosLibrary.showLoginData(host, true));

        server.addCustomer("kai@example.org", "pw");
        AccountFlow.logIn(app, server, "kai@example.org", "pw");
        // Once a user is logged in, asking for the login screen is refused in the same way.
        assertThrows(IllegalStateException.class, () -> TickeosLibrary.showLoginScreen(host, true));
    }

    @Test
    public void withoutNativeLoginOrConnectThereIsNoLoginScreen() {
        // licensed() with no names grants nothing; with neither NativeLogin nor Connect, the login
        // screen is refused.
        licensed();
        assertThrows(MissingLicenseException.class, () -> TickeosLibrary.showLoginScreen(AccountFlow.host(), true));
    }
}

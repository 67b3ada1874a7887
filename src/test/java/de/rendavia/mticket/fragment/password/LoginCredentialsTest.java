/*
 * Logs a customer in, opens the login data screen, changes the username and the password, and
 * submits. The test then checks that the session's current user follows the new username and that
 * the server stored the new password under it.
 */
package de.rendavia.mticket.fragment.password;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 28: change the login credentials. */
@RunWith(RobolectricTestRunner.class)
public class LoginCredentialsTest extends ShopTestCase {

    /**
     * Resets the session, so the logIn below starts from a logged-out state.
     */
    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    @Test
    public void newUsernameAndPasswordAreSavedAndKeptInTheSession() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.LoginData");
        server.addCustomer("gina@example.org", "pw");
        AccountFlow.logIn(app, server, "gina@example.org", "pw");
        Activity host = AccountFlow.host();
        TickeosLibrary.showLoginData(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        // The form's inputs appear after the fragment, so the wait also requires the password
        // input.
        waitFor(() -> AccountFlow.fragment(activity, "CustomerLoginCredentialsFragment") != null
                && AccountFlow.input(AccountFlow.fragment(activity, "CustomerLoginCredentialsFragment").getView(), "password") != null);
        View form = AccountFlow.fragment(activity, "CustomerLoginCredentialsFragment").getView();
        // The form starts prefilled with the current username.
        assertEquals("gina@example.org", AccountFlow.input(form, "username").getText().toString());

        AccountFlow.type(form, "username", "gina2@example.org");
        AccountFlow.type(form, "password", "newpass");
        AccountFlow.clickNavigationButton(activity);
        // The session's current user switches to the new name without a new login, and the
        // server's record under that name holds the new password.
        waitFor(() -> "gina2@example.org".equals(TickeosLibrary.getCurrentUser(activity)));
        assertEquals("newpass", server.customerState("gina2@example.org").get("password").getAsString());
    }
}

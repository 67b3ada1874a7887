/*
 * Tests two ways to log in against the test server. The native test fills the login form, waits
 * for the session to report the user, then logs out and checks the Authorization header of the
 * logout request. The Connect test opens the web login in a WebView and passes the page's redirect
 * to the WebView client. It then checks that the code in that redirect was sent to
 * connect/authorize.
 */
package de.rendavia.mticket.fragment.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 25: log in and out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ShopTestCase {

    /**
     * Clears any session left by another test, so isUserLoggedIn starts false.
     */
    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    @Test
    public void nativeLoginThenLogout() throws Exception {
        licensed("mobileShop.NativeLogin");
        server.addCustomer("anna@example.org", "secret");
        Activity host = AccountFlow.host();
        TickeosLibrary.showLoginScreen(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        waitFor(() -> AccountFlow.fragment(activity, "LoginFragment") != null);
        LoginFragment login = (LoginFragment) AccountFlow.fragment(activity, "LoginFragment");

        ((EditText) login.getView().findViewById(R.id.tv_username)).setText("anna@example.org");
        ((EditText) login.getView().findViewById(R.id.tv_password)).setText("secret");
        login.getView().findViewById(R.id.btn_login).performClick();
        waitFor(() -> TickeosLibrary.isUserLoggedIn(activity));
        assertEquals("anna@example.org", TickeosLibrary.getUsername(activity));
        // A successful native login finishes the login activity.
        assertTrue(activity.isFinishing());

        TickeosLibrary.logoutCurrentUser(activity);
        waitFor(() -> !TickeosLibrary.isUserLoggedIn(activity));
        ShopServer.Request logout = server.requests().stream().filter(r -> r.endpoint().equals("logout")).findFirst().orElse(null);
        assertNotNull(logout);
        // The logout request must carry an Authorization header under the TICKeos scheme with the
        // expected prefix.
        assertTrue(logout.header("Authorization").startsWith("TICKeos ey"));
    }

    @Test
    public void tconnectWebLoginIsAuthorized() throws Exception {
        licensed("mobileShop.Connect");
        server.addCustomer("ben@example.org", "pw1234");
        AccountFlow.syncManifest(app);
        Activity host = AccountFlow.host();
        TickeosLibrary.showLoginScreen(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        waitFor(() -> AccountFlow.fragment(activity, "TConnectBrowserFragment") != null);
        WebView web = AccountFlow.find(AccountFlow.fragment(activity, "TConnectBrowserFragment").getView(), WebView.class);
        // The last URL the WebView loaded is the login page the fragment opened; the test logs in
        // against it below.
        String page = shadowOf(web).getLastLoadedUrl();

        // the user logs in on the page; it sends the browser on to the done location
        String done = AccountFlow.redirectOf(page + "?username=ben%40example.org&password=pw1234");
        // Calling the client's shouldOverrideUrlLoading directly plays the browser's move to the
        // done URL; the login is expected to follow from that alone.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done);
        waitFor(() -> TickeosLibrary.isUserLoggedIn(activity));
        assertEquals("ben@example.org", TickeosLibrary.getUsername(activity));
        // The code in the authorize request body must be the same code that ends the done URL.
        assertTrue(server.requests().stream().anyMatch(r -> r.endpoint().equals("connect/authorize")
                && done.endsWith("code=" + r.json().get("code").getAsString())));
    }
}

/*
 * Logs a customer in, opens the personal data screen through the library entry point from a host
 * activity, checks that the form shows the server's values, and then checks that edits reach the
 * server. The session is reset before the test, so the login starts from no customer.
 */
package de.rendavia.mticket.fragment.customerdata;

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

/** Job 27: view and edit personal data. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataTest extends ShopTestCase {

    @Before
    public void freshSession() {
        // Clears any customer session a previous test left in the library.
        AccountFlow.resetSession();
    }

    @Test
    public void personalDataShowsTheServerValuesAndSavesChanges() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.CustomerData");
        server.addCustomer("finn@example.org", "pw");
        AccountFlow.logIn(app, server, "finn@example.org", "pw");
        Activity host = AccountFlow.host();
        // The library call starts TickeosActivity from the host; follow returns that started
        // activity.
        TickeosLibrary.showPersonalData(host, true);
        TickeosActivity activity = AccountFlow.follow(host);
        // The form loads the customer's data from the server, so the test waits for both the
        // fragment and its email field.
        waitFor(() -> AccountFlow.fragment(activity, "CustomerDataFragment") != null
                && AccountFlow.input(AccountFlow.fragment(activity, "CustomerDataFragment").getView(), "email") != null);
        View form = AccountFlow.fragment(activity, "CustomerDataFragment").getView();
        assertEquals("finn@example.org", AccountFlow.input(form, "email").getText().toString());

        AccountFlow.type(form, "first_name", "Finn");
        AccountFlow.type(form, "last_name", "Berg");
        // The navigation button is what sends the edited fields; no separate save button is used.
        AccountFlow.clickNavigationButton(activity);
        // The server stores the change asynchronously, so the test waits until last_name appears
        // in the customer's data.
        waitFor(() -> server.customerState("finn@example.org").getAsJsonObject("data").has("last_name"));
        assertEquals("Berg", server.customerState("finn@example.org").getAsJsonObject("data").get("last_name").getAsString());
    }
}

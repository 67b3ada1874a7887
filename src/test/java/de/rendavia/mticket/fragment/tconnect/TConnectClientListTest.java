/*
 * Checks that an app which was granted an access token shows up in the services menu's list of
 * connected apps and can be revoked from there. Requesting a token for journey-app through the
 * library creates the grant on the local shop server. The test then opens the list, taps the entry
 * and confirms the dialog. Last, it checks both the server state and the screen.
 */
package de.rendavia.mticket.fragment.tconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryAccessTokenCallback;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 30: the services menu lists the apps the customer allowed, and one is revoked. */
@RunWith(RobolectricTestRunner.class)
public class TConnectClientListTest extends ShopTestCase {

    @Test
    public void listsAnAllowedAppAndRevokesIt() throws Exception {
        licensed("mobileShop.Connect", "mobileShop.NativeLogin");
        server.addCustomer("anna@example.org", "secret");
        TickeosActivity activity = AccountMenuFlow.start();
        AccountMenuFlow.login(app, "anna@example.org", "secret");
        // A one-element array lets the anonymous callback store its outcome. A failure also writes
        // a non-null string, so the wait ends either way instead of hanging.
        String[] token = new String[1];
        TickeosLibrary.requestAccessToken(app, "journey-app", new TickeosLibraryAccessTokenCallback() {
            @Override
            public void onAccessTokenAvailable(String accessToken) {
                token[0] = accessToken;
            }

            @Override
            public void onAccessTokenRequestFailed(int errorCode) {
                token[0] = "failed " + errorCode;
            }
        });
        // The token's value is not asserted; the wait only ensures the grant exists before the
        // list is opened.
        waitFor(() -> token[0] != null);

        AccountMenuFlow.openServices(activity);
        AccountMenuFlow.clickOption(activity, "Connected apps");
        waitFor(() -> AccountMenuFlow.findText(activity.getWindow().getDecorView(), "journey-app") != null);

        AccountMenuFlow.tap(AccountMenuFlow.findText(activity.getWindow().getDecorView(), "journey-app"));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's list of connect clients must empty first and the row must then vanish from
        // the screen, so both the revoke and the refreshed list are covered.
        waitFor(() -> server.customerState("anna@example.org").getAsJsonArray("connect_clients").isEmpty());
        waitFor(() -> AccountMenuFlow.findText(activity.getWindow().getDecorView(), "journey-app") == null);
        // The revoke must be the last request recorded, so no other call followed it.
        assertEquals("connect/revoke", server.requests().get(server.requests().size() - 1).endpoint());
    }
}

/*
 * Manages stored payment methods through the services menu, as a logged-in customer of the
 * ShopServer test server. paymentList licenses native login and the payment manager plus any extra
 * licences. It then waits for the forced logout of the first start, logs in and opens the list.
 * addCard and chooseOption act on that list and on a stored method's screen. Results are checked
 * both on screen and in the server's customer state, which names a card by its last four digits.
 */
package de.rendavia.mticket.buyticket.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 29: manage payment methods from the services menu. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest extends ShopTestCase {

    /**
     * Resets the account session before each test, so a login from an earlier test does not carry
     * over.
     */
    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    private TickeosActivity paymentList(String... licences) throws Exception {
        // The two base licences are always given, and the caller's licences are appended to them.
        List<String> all = new ArrayList<>(List.of("mobileShop.NativeLogin", "mobileShop.PaymentManager"));
        all.addAll(List.of(licences));
        licensed(all.toArray(new String[0]));
        // The server must know the customer before the login below.
        server.addCustomer("hugo@example.org", "pw");
        // The atomic flag is a mutable holder that the anonymous listener can write to.
        AtomicBoolean loggedOut = new AtomicBoolean();
        TickeosLibraryLoginEventListener listener = new TickeosLibraryLoginEventListener() {
            @Override
            public void onUserLoggedIn() {
            }

            @Override
            public void onUserLoggedOut() {
                loggedOut.set(true);
            }
        };
        TickeosLibrary.addLoginEventListener(listener);
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class).setup().get();
        // the first start with this shop ends any session (ServiceUtils.clearDataIfNecessary); then the user logs in
        waitFor(loggedOut::get);
        // The listener is removed before logging in, so it does not outlive paymentList.
        TickeosLibrary.removeLoginEventListener(listener);
        AccountFlow.logIn(app, server, "hugo@example.org", "pw");
        shadowOf(activity).clickMenuItem(R.id.tickeos_main_menu_services);
        waitFor(() -> AccountFlow.fragment(activity, "ServiceOptionFragment") != null);
        AccountFlow.clickRow(AccountFlow.fragment(activity, "ServiceOptionFragment").getView(), "Payment methods");
        // The list fragment appears before its rows, so the wait also requires the Credit card
        // row.
        waitFor(() -> AccountFlow.fragment(activity, "PaymentListFragment") != null
                && AccountFlow.textView(AccountFlow.fragment(activity, "PaymentListFragment").getView(), "Credit card") != null);
        return activity;
    }

    @Test
    public void creditCardIsAddedWithItsParameters() throws Exception {
        TickeosActivity activity = paymentList();
        AccountFlow.clickRow(AccountFlow.fragment(activity, "PaymentListFragment").getView(), "Credit card");
        waitFor(() -> AccountFlow.fragment(activity, "PaymentParameterFragment") != null);
        View form = AccountFlow.fragment(activity, "PaymentParameterFragment").getView();
        AccountFlow.type(form, "card_number", "4111111111111111");
        AccountFlow.type(form, "holder", "Hugo Hase");
        // Leaving the form by the navigation button must store the card, as the list then shows
        // it.
        AccountFlow.clickNavigationButton(activity);

        waitFor(() -> AccountFlow.fragment(activity, "PaymentListFragment") != null
                && AccountFlow.textView(list(activity), "Credit card ending 1111") != null);
        // The server side is checked too, so a card shown only locally would fail.
        JsonArray methods = server.customerState("hugo@example.org").getAsJsonArray("payment_methods");
        assertTrue(methods.toString().contains("Credit card ending 1111"));
    }

    private static View list(TickeosActivity activity) {
        return AccountFlow.fragment(activity, "PaymentListFragment").getView();
    }

    private void addCard(TickeosActivity activity, String number) {
        AccountFlow.clickRow(list(activity), "Credit card");
        waitFor(() -> AccountFlow.fragment(activity, "PaymentParameterFragment") != null);
        View form = AccountFlow.fragment(activity, "PaymentParameterFragment").getView();
        AccountFlow.type(form, "card_number", number);
        AccountFlow.type(form, "holder", "Hugo Hase");
        AccountFlow.clickNavigationButton(activity);
        // The expected name comes from the last four digits; for example, 5500000000000004 gives
        // "Credit card ending 0004".
        String name = "Credit card ending " + number.substring(number.length() - 4);
        waitFor(() -> AccountFlow.fragment(activity, "PaymentListFragment") != null
                && AccountFlow.textView(list(activity), name) != null);
    }

    /** Opens the stored payment from the list and picks the option of its screen's menu, as a user does. */
    private void chooseOption(TickeosActivity activity, String payment, int title) {
        AccountFlow.clickRow(list(activity), payment);
        waitFor(() -> AccountFlow.fragment(activity, "PaymentParameterFragment") != null);
        // The options menu is created and then prepared through the activity's panel callbacks,
        // the way the framework does it, so any visibility set while preparing counts.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = null;
        // The last visible item whose title matches the string resource wins; hidden items are
        // skipped.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
                item = menu.getItem(i);
            }
        }
        assertTrue(activity.getString(title) + " offered", item != null);
        // After the option is chosen, the screen must return to the list with the parameter
        // fragment gone.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        waitFor(() -> AccountFlow.fragment(activity, "PaymentListFragment") != null
                && AccountFlow.fragment(activity, "PaymentParameterFragment") == null);
    }

    /**
     * Finds the stored method by name and returns its customer_default flag. It throws
     * AssertionError when no method has that name.
     */
    private boolean isDefaultOnServer(String name) {
        for (com.google.gson.JsonElement m : server.customerState("hugo@example.org").getAsJsonArray("payment_methods")) {
            if (name.equals(m.getAsJsonObject().get("name").getAsString())) {
                return m.getAsJsonObject().get("customer_default").getAsBoolean();
            }
        }
        throw new AssertionError(name + " not stored");
    }

    @Test
    public void aStoredCardIsMadeDefaultAndRemoved() throws Exception {
        TickeosActivity activity = paymentList("mobileShop.DefaultPaymentSettable");
        addCard(activity, "4111111111111111");
        addCard(activity, "5500000000000004");
        // The first card added becomes the default on its own.
        assertTrue(isDefaultOnServer("Credit card ending 1111"));

        chooseOption(activity, "Credit card ending 0004", R.string.menu_set_default);
        assertTrue(isDefaultOnServer("Credit card ending 0004"));
        waitFor(() -> AccountFlow.texts(list(activity)).contains("[Credit card ending 0004] [Default]"));

        chooseOption(activity, "Credit card ending 1111", R.string.menu_remove);
        assertTrue(server.requests().stream().anyMatch(r -> r.endpoint().equals("payment_method/remove")));
        // After removal, the card is gone from the screen and, on the next line, from the server's
        // stored methods.
        assertNull(AccountFlow.textView(list(activity), "Credit card ending 1111"));
        assertFalse(server.customerState("hugo@example.org").getAsJsonArray("payment_methods").toString()
                .contains("Credit card ending 1111"));
    }
}

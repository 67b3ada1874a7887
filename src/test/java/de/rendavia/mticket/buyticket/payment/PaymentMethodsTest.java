package de.rendavia.mticket.buyticket.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.google.gson.JsonArray;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryLoginEventListener;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 29: manage payment methods from the services menu. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest extends ShopTestCase {

    @Before
    public void freshSession() {
        AccountFlow.resetSession();
    }

    private TickeosActivity paymentList() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.PaymentManager");
        server.addCustomer("hugo@example.org", "pw");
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
        TickeosLibrary.removeLoginEventListener(listener);
        AccountFlow.logIn(app, server, "hugo@example.org", "pw");
        shadowOf(activity).clickMenuItem(R.id.tickeos_main_menu_services);
        waitFor(() -> AccountFlow.fragment(activity, "ServiceOptionFragment") != null);
        AccountFlow.clickRow(AccountFlow.fragment(activity, "ServiceOptionFragment").getView(), "Payment methods");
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
        AccountFlow.clickNavigationButton(activity);

        waitFor(() -> AccountFlow.textView(AccountFlow.fragment(activity, "PaymentListFragment").getView(), "Credit card ending 1111") != null);
        JsonArray methods = server.customerState("hugo@example.org").getAsJsonArray("payment_methods");
        assertTrue(methods.toString().contains("Credit card ending 1111"));
    }
}

/*
 * Robolectric tests for the personal data screen opened the way a host app opens it. showForm logs
 * a customer in on the test server, starts the screen through the library's public call and waits
 * until the form shows the server's values. One test edits two fields and checks that the server
 * stored them. The other leaves the app while the save is running and checks that the window takes
 * touches again afterwards.
 */
package de.rendavia.mticket.fragment.customerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.testutil.AccountFlow;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 27: view and edit personal data. */
@RunWith(RobolectricTestRunner.class)
public class PersonalDataTest extends ShopTestCase {

    @Before
    public void freshSession() {
        // Clears the session before each test so a login from an earlier test does not carry over.
        AccountFlow.resetSession();
    }

    /** The personal data screen as a host app opens it, once the server's values are shown. */
    private ActivityController<TickeosActivity> showForm() throws Exception {
        licensed("mobileShop.NativeLogin", "mobileShop.CustomerData");
        server.addCustomer("finn@example.org", "pw");
        AccountFlow.logIn(app, server, "finn@example.org", "pw");
        Activity host = AccountFlow.host();
        // The library starts an activity from the host; that intent is taken as the next started
        // activity and built as-is, so the screen gets exactly the extras the library set.
        TickeosLibrary.showPersonalData(host, true);
        ActivityController<TickeosActivity> controller = Robolectric.buildActivity(TickeosActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The email field is filled only once the fragment has the customer's data, so waiting on
        // it means the form shows server values.
        waitFor(() -> AccountFlow.fragment(controller.get(), "CustomerDataFragment") != null
                && AccountFlow.input(AccountFlow.fragment(controller.get(), "CustomerDataFragment").getView(), "email") != null);
        return controller;
    }

    @Test
    public void personalDataShowsTheServerValuesAndSavesChanges() throws Exception {
        TickeosActivity activity = showForm().get();
        View form = AccountFlow.fragment(activity, "CustomerDataFragment").getView();
        assertEquals("finn@example.org", AccountFlow.input(form, "email").getText().toString());

        AccountFlow.type(form, "first_name", "Finn");
        AccountFlow.type(form, "last_name", "Berg");
        // The navigation button sends the form; the server's stored data gains last_name only when
        // the save arrives.
        AccountFlow.clickNavigationButton(activity);
        waitFor(() -> server.customerState("finn@example.org").getAsJsonObject("data").has("last_name"));
        assertEquals("Berg", server.customerState("finn@example.org").getAsJsonObject("data").get("last_name").getAsString());
    }

    @Test
    public void leavingTheAppWhileTheChangesAreSavedLeavesTheScreenUsable() throws Exception {
        ActivityController<TickeosActivity> controller = showForm();
        TickeosActivity activity = controller.get();
        View form = AccountFlow.fragment(activity, "CustomerDataFragment").getView();
        AccountFlow.type(form, "first_name", "Finn");
        AccountFlow.type(form, "last_name", "Berg");
        AccountFlow.clickNavigationButton(activity);
        // While the save is running the window is non-touchable, so the form can't be edited
        // mid-request.
        assertTrue(WindowFlagManagerUtil.isWindowFlagsNotTouchable(activity));

        // the home button while the save runs: the screen cancels it; back in the app
        controller.pause().stop();
        // After resuming, the flag must be cleared again, or the screen would stay blocked with no
        // request running; idling the main looper lets work posted during resume run first.
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(WindowFlagManagerUtil.isWindowFlagsNotTouchable(activity));
    }
}

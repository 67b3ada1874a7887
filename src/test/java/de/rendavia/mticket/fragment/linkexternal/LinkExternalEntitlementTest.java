/*
 * Robolectric tests for linking an external entitlement from the services menu of a logged-in
 * customer. openLinkScreenAndType logs in, navigates through the account menu to the link screen
 * and types the number. The tests then send it and check the server request, the success dialog
 * and the queued ticket sync. Other tests interrupt the send by leaving the app, or switch to
 * another screen and come back. editText finds the first visible text field by a depth-first walk
 * of the view tree.
 */
package de.rendavia.mticket.fragment.linkexternal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.helper.WindowFlagManagerUtil;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 31: an entitlement number typed into the services screen is linked and its ticket is synced. */
@RunWith(RobolectricTestRunner.class)
public class LinkExternalEntitlementTest extends ShopTestCase {

    @Test
    public void linksTheEntitlementAndSyncsItsTicket() throws Exception {
        licensed("mobileShop.LinkExternalEntitlement");
        server.addCustomer("ben@example.org", "secret");
        TickeosActivity activity = AccountMenuFlow.start();
        openLinkScreenAndType(activity);
        // Clears pending jobs so that the job checked at the end can only have been queued by this
        // send.
        app.getSystemService(JobScheduler.class).cancelAll();
        // JobIntentService keeps the scheduler of the first test's application in a static map
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // The map is private and static, so reflection is needed; clearing it makes the service
        // enqueue through this test's scheduler.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The send button is found by its visible label, as a user would find it.
        AccountMenuFlow.tap(AccountMenuFlow.findText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_send)));
        // The dialog only appears once the server has answered the link request.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        assertEquals(activity.getString(R.string.external_entitlement_successful_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Takes the first request to the link endpoint and reads the typed number back from its
        // body.
        assertEquals("EXT-1000", server.requests().stream().filter(r -> r.endpoint().equals("customer/external_entitlement/link"))
                .findFirst().get().json().getAsJsonObject("entitlement").get("entitlement_number").getAsString());
        // On the server side the link created exactly one ticket for the customer.
        assertEquals(1, server.ticketsOf("ben@example.org").size());
        // the ticket sync that brings the new ticket is queued (TicketSyncService, job 4444)
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream().anyMatch(j -> j.getId() == 4444));
    }

    /**
     * Depth first, first match wins. Hidden fields are skipped, so only a field the user can see
     * is returned, and null when none is shown.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The services screen's "Link entitlement" of a logged-in customer, with the entitlement number typed in. */
    private void openLinkScreenAndType(TickeosActivity activity) throws Exception {
        // The link option is only offered to a logged-in customer, so login comes before the menu.
        AccountMenuFlow.login(app, "ben@example.org", "secret");
        AccountMenuFlow.openServices(activity);
        AccountMenuFlow.clickOption(activity, "Link entitlement");
        // The field only exists after the option is chosen, so it is waited for rather than looked
        // up at once.
        waitFor(() -> editText(activity.getWindow().getDecorView()) != null);
        EditText number = editText(activity.getWindow().getDecorView());
        // Focus first, then text, as typing would; the clearFocus below then counts as leaving the
        // field.
        number.requestFocus();
        number.setText("EXT-1000");
        // the user leaves the field (Robolectric's window reports no current focus for the screen's own clearFocus)
        number.clearFocus();
    }

    @Test
    public void leavingTheAppWhileTheLinkIsSentLeavesTheScreenUsable() throws Exception {
        licensed("mobileShop.LinkExternalEntitlement");
        server.addCustomer("ben@example.org", "secret");
        // The activity is built here rather than through AccountMenuFlow.start so the test keeps
        // the controller it needs to pause and resume.
        ActivityController<TickeosActivity> controller = Robolectric.buildActivity(TickeosActivity.class).setup();
        TickeosActivity activity = controller.get();
        openLinkScreenAndType(activity);
        View send = AccountMenuFlow.findText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_send));
        AccountMenuFlow.tap(send);
        // Sending blocks touches on the window while the request runs.
        assertTrue(WindowFlagManagerUtil.isWindowFlagsNotTouchable(activity));

        // the home button while the request runs: the screen cancels it; back in the app
        controller.pause().stop();
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // After coming back, both the touch flag and the send button must be restored so the
        // customer can send again.
        assertFalse(WindowFlagManagerUtil.isWindowFlagsNotTouchable(activity));
        assertTrue(AccountMenuFlow.findText(activity.getWindow().getDecorView(), activity.getString(R.string.btn_send))
                .isEnabled());
    }

    @Test
    public void theTypedNumberIsShownAgainAfterAnotherScreen() throws Exception {
        licensed("mobileShop.LinkExternalEntitlement");
        server.addCustomer("ben@example.org", "secret");
        TickeosActivity activity = AccountMenuFlow.start();
        openLinkScreenAndType(activity);

        // Opening services navigates away from the link screen; back returns to it.
        AccountMenuFlow.openServices(activity);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The field is looked up again because the views may be rebuilt on return; a missing field
        // yields null, so the assert fails with a message instead of throwing.
        EditText number = editText(activity.getWindow().getDecorView());
        assertEquals("EXT-1000", number == null ? null : number.getText().toString());
    }
}

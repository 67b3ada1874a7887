package de.rendavia.mticket.fragment.seasonticketmanagement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 34: the season-ticket screen a host app opens lists the customer's stored season ticket. */
@RunWith(RobolectricTestRunner.class)
public class SeasonTicketManagementTest extends ShopTestCase {

    @Test
    public void listsTheStoredSeasonTicketAndLoadsTheStorableProducts() throws Exception {
        licensed("mobileShop.SeasonTicketManagement");
        server.addCustomer("greta@example.org", "secret");
        TickeosActivity host = AccountMenuFlow.start();
        AccountMenuFlow.login(app, "greta@example.org", "secret");
        List<String> saved = new ArrayList<>();
        TickeosLibrary.saveIntoCustomerStorage(app, "season_ticket", "commute-1",
                "{\"identifier\":{\"type\":\"TICKeos\",\"service\":\"tickeos\",\"id\":3},"
                        + "\"season_ticket\":{\"season_ticket_name\":\"My commute\"}}",
                new SaveStorageCallback<StorageItem>() {
                    @Override
                    public void onSaved() {
                        saved.add("saved");
                    }

                    @Override
                    public void onRejected(StorageItem rejected, HttpResponseStatus errorResponse, String errorMessage) {
                        saved.add(errorMessage);
                    }
                });
        waitFor(() -> !saved.isEmpty());
        assertEquals("saved", saved.get(0));

        TickeosLibrary.showSeasonTicketManagementScreen(host, true);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        TickeosActivity activity = Robolectric.buildActivity(TickeosActivity.class, intent).setup().get();
        waitFor(() -> AccountMenuFlow.findText(activity.getWindow().getDecorView(), "My commute") != null);
        waitFor(() -> server.requests().stream().anyMatch(r -> "storable=true".equals(r.query())));
    }
}

/*
 * Robolectric tests of the account calls that a host app makes through TickeosLibrary against the
 * test server of ShopTestCase. Each test grants licences, starts the account menu and, where
 * needed, logs in a customer created on the server. Answers from the asynchronous callbacks go
 * into one list whose size waitFor polls. The checks then cover both the callback values and what
 * the server recorded: stored values, connected clients and requests received.
 */
package de.rendavia.mticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.rendavia.mticket.model.customer.CustomerData;
import de.rendavia.mticket.model.storage.StorageItem;
import de.rendavia.mticket.model.storage.StorageValidatorException;
import de.rendavia.mticket.peer.storage.DeleteStorageCallback;
import de.rendavia.mticket.peer.storage.SaveStorageCallback;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.request.customer.CustomerDataRequestCallback;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;

/** Job 35 (host account API) and the rules the account jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountApiTest extends ShopTestCase {

    @Test
    public void hostAppGetsTokenCustomerDataAndKeepsItsStorage() throws Exception {
        licensed();
        server.addCustomer("emil@example.org", "secret");
        AccountMenuFlow.start();
        AccountMenuFlow.login(app, "emil@example.org", "secret");

        // The token and customer callbacks share one list, so their answers may arrive in either
        // order. The checks therefore search the list by type instead of by index.
        List<Object> results = new ArrayList<>();
        TickeosLibrary.requestAccessToken(app, "host-app", tokenCallback(results));
        TickeosLibrary.requestCustomerData(app, customerCallback(results));
        waitFor(() -> results.size() == 2);
        // The token is only checked to have three dot-separated parts.
        assertTrue(results.stream().anyMatch(r -> r instanceof String && ((String) r).split("\\.").length == 3));
        CustomerData data = (CustomerData) results.stream().filter(r -> r instanceof CustomerData).findFirst().get();
        assertEquals("emil@example.org", data.getEmail());
        assertEquals(server.customerState("emil@example.org").get("customer_code").getAsString(), data.getCustomerCode());

        // Saves two key-value pairs under one storage name. The save answer must be the third
        // entry of results.
        TickeosLibrary.saveIntoCustomerStorage(app, "favourites", Map.of("home", "Main station", "work", "Harbour"),
                saveCallback(results));
        waitFor(() -> results.size() == 3);
        assertEquals("saved", results.get(2));
        String[] read = new String[1];
        // The value read goes into a one-element array because the lambda may only change an
        // effectively final variable.
        TickeosLibrary.getFromCustomerStorage(app, "favourites", "home", item -> read[0] = item.getValue());
        waitFor(() -> read[0] != null);
        assertEquals("Main station", read[0]);

        // After "home" is deleted, the server must still hold the "work" pair under the same
        // storage name.
        TickeosLibrary.deleteFromCustomerStorage(app, "favourites", "home", deleteCallback(results));
        waitFor(() -> results.size() == 4);
        JsonObject stored = server.customerState("emil@example.org").getAsJsonArray("storages").get(0).getAsJsonObject();
        assertEquals("favourites", stored.get("name").getAsString());
        assertEquals("[{\"key\":\"work\",\"value\":\"Harbour\"}]", stored.get("values").toString());
        // The token request must have recorded the client id passed to requestAccessToken with
        // this customer on the server.
        assertTrue(server.customerState("emil@example.org").getAsJsonArray("connect_clients").toString().contains("host-app"));
    }

    @Test
    public void loggedOutCallsAreRefusedWithoutAsking() {
        licensed();
        AccountMenuFlow.start();
        List<Object> results = new ArrayList<>();
        TickeosLibrary.requestAccessToken(app, "host-app", tokenCallback(results));
        TickeosLibrary.requestCustomerData(app, customerCallback(results));
        waitFor(() -> results.size() == 2);
        assertTrue(results.contains(-2));
        assertTrue(results.contains(401));
        assertTrue(server.requests().stream().noneMatch(r -> r.endpoint().startsWith("connect/")
                || r.endpoint().startsWith("customer/")));
    }

    @Test
    public void storageNamesKeysAndValuesAreCheckedBeforeAnythingIsSaved() throws Exception {
        licensed();
        server.addCustomer("fynn@example.org", "secret");
        AccountMenuFlow.start();
        AccountMenuFlow.login(app, "fynn@example.org", "secret");
        List<Object> results = new ArrayList<>();
        // Each triple breaks one rule: a two-character name, a key with a space, or a value of
        // 1025 characters. The validator must throw synchronously, so the callback never runs and
        // the server sees no storage request.
        for (String[] bad : new String[][] {{"ab", "key", "v"}, {"notes", "a b", "v"}, {"notes", "key", "x".repeat(1025)}}) {
            try {
                TickeosLibrary.saveIntoCustomerStorage(app, bad[0], bad[1], bad[2], itemSaveCallback(results));
                fail("accepted " + bad[0] + "/" + bad[1]);
            } catch (StorageValidatorException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        assertTrue(results.isEmpty());
        assertTrue(server.requests().stream().noneMatch(r -> r.endpoint().startsWith("customer/storages")));
    }

    @Test
    public void seasonTicketScreenNeedsItsLicence() {
        licensed();
        TickeosActivity host = AccountMenuFlow.start();
        try {
            TickeosLibrary.showSeasonTicketManagementScreen(host, true);
            fail("opened without the SeasonTicketManagement licence");
        } catch (MissingLicenseException expected) {
            // A failed licence check must not start any activity.
            assertFalse(org.robolectric.Shadows.shadowOf(host).getNextStartedActivity() != null);
        }
    }

    /**
     * Success adds the token string, and failure adds the code boxed as an Integer, which is what
     * results.contains(-2) matches.
     */
    private static TickeosLibraryAccessTokenCallback tokenCallback(List<Object> results) {
        return new TickeosLibraryAccessTokenCallback() {
            @Override
            public void onAccessTokenAvailable(String accessToken) {
                results.add(accessToken);
            }

            @Override
            public void onAccessTokenRequestFailed(int errorCode) {
                results.add(errorCode);
            }
        };
    }

    /**
     * Errors are reduced to the HTTP status code, e.g. 401 when logged out.
     */
    private static CustomerDataRequestCallback customerCallback(List<Object> results) {
        return new CustomerDataRequestCallback() {
            @Override
            public void onSuccess(CustomerData customerData) {
                results.add(customerData);
            }

            @Override
            public void onError(HttpResponseStatus status) {
                results.add(status.getStatusCode());
            }
        };
    }

    /**
     * Callback for saving a whole map; its rejections arrive as a list of items.
     */
    private static SaveStorageCallback<List<StorageItem>> saveCallback(List<Object> results) {
        return new SaveStorageCallback<List<StorageItem>>() {
            @Override
            public void onSaved() {
                results.add("saved");
            }

            @Override
            public void onRejected(List<StorageItem> rejected, HttpResponseStatus errorResponse, String errorMessage) {
                results.add("rejected " + errorMessage);
            }
        };
    }

    /**
     * Single-item callback; in the validation test it must never be called.
     */
    private static SaveStorageCallback<StorageItem> itemSaveCallback(List<Object> results) {
        return new SaveStorageCallback<StorageItem>() {
            @Override
            public void onSaved() {
                results.add("saved");
            }

            @Override
            public void onRejected(StorageItem rejected, HttpResponseStatus errorResponse, String errorMessage) {
                results.add("rejected " + errorMessage);
            }
        };
    }

    /**
     * Both outcomes add a string, so the fourth entry only proves that some delete answer arrived.
     */
    private static DeleteStorageCallback deleteCallback(List<Object> results) {
        return new DeleteStorageCallback() {
            @Override
            public void onDeleted(int numberOfDeletedEntities) {
                results.add("deleted " + numberOfDeletedEntities);
            }

            @Override
            public void onError(HttpResponseStatus errorResponse) {
                results.add("delete error " + errorResponse.getStatusCode());
            }
        };
    }
}

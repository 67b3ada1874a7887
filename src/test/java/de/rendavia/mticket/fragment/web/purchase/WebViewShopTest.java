/*
 * Checks a backend configured with a web-view product list. Installed with the
 * optionExtraWebViewProductListRoute webshop, it makes the product list screen load the web shop
 * page. The test registers a purchase listener and opens the product list from a host activity,
 * then checks the loaded URL. It then hands the web view client a success URL and expects exactly
 * one successful purchase report. The listener is removed in finally so that it does not stay
 * registered with the library for later tests.
 */
package de.rendavia.mticket.fragment.web.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.testutil.BuyFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.rendavia.mticket.testutil.TestBackend;
import de.tickeos.mobile.android.R;
import shopserver.ShopServer;

/** Job 6: a backend with a web-view shop shows it and notices the shop's success URL. */
@RunWith(RobolectricTestRunner.class)
public class WebViewShopTest extends ShopTestCase {

    @Test
    public void theWebShopLoadsItsProductListAndReportsTheSuccessUrl() {
        JsonObject backend = JsonParser.parseString(TestBackend.json(server.port(), ShopServer.DEFAULT_CLIENT_NAME,
                ShopServer.DEFAULT_API_KEY)).getAsJsonObject();
        backend.addProperty("optionExtraWebViewProductListRoute", "webshop");
        TestBackend.install(app, backend.toString());
        // A list records each report, so both a missing report and a repeated one fail the final
        // equality check.
        List<Boolean> finished = new ArrayList<>();
        TickeosLibraryPurchaseEventListener listener = new TickeosLibraryPurchaseEventListener() {
            public void onPurchaseFinished(boolean successful, boolean downloaded) {
                finished.add(successful);
            }

            public void onPurchaseInterrupted() {
            }
        };
        TickeosLibrary.addPurchaseEventListener(listener);
        try {
            Activity host = BuyFlow.host();
            TickeosLibrary.showProductListScreen(host, true);
            TickeosActivity activity = BuyFlow.openStarted(host);
            waitFor(() -> activity.getEosFragmentManager().getFragment("BrowserPurchaseFragment") != null);
            WebView web = activity.findViewById(R.id.tickeos_webview);
            waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
            // The URL is checked by prefix, localhost followed by the configured route and
            // product_list, so any query parameters may follow it.
            assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("http://localhost/webshop/product_list"));

            // the shop's page ends on its success URL, as the WebView reports it
            shadowOf(web).getWebViewClient().onPageStarted(web,
                    "http://localhost/webshop/purchase_success?purchase_id=P1&customer_code=C1", null);
            // Handing the success URL to onPageStarted, as the web view would on navigation, is
            // what must end this wait with a report whose successful flag is true.
            waitFor(() -> !finished.isEmpty());
            assertEquals(List.of(true), finished);
        } finally {
            TickeosLibrary.removePurchaseEventListener(listener);
        }
    }
}

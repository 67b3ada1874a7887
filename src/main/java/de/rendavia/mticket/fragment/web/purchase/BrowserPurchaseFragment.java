/*
 * Runs a ticket purchase inside a web view and closes itself when the purchase ends. Each request
 * carries a Device-Identifier header. It is the secure ticketing technical client id when that
 * feature is active, or a hashed device id otherwise. A PurchaseWebViewClient, created once,
 * reports cancel and success back to this fragment. The options menu offers a cancel action that
 * takes the same path. On success the fragment stops ticket sync, delivers RESULT_OK, clears
 * cookies, notifies library listeners and pops itself. On cancel it clears cookies and pops
 * without a result.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.web.BaseWebFragment;
import de.rendavia.mticket.helper.DeviceId;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.network.MaintenanceCookieStore;
import de.rendavia.mticket.network.TickeosCookieManager;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;
import de.rendavia.mticket.services.sync.tickets.TicketSyncService;
import de.tickeos.mobile.android.R;

import java.util.Map;
import java.util.Objects;

public class BrowserPurchaseFragment extends BaseWebFragment implements PurchaseWebViewClient.OnPurchaseWebviewEventListener {

    public static final String TAG = "BrowserPurchaseFragment";

    private PurchaseWebViewClient mWebViewClient;

    public BrowserPurchaseFragment() {
    }

    public BrowserPurchaseFragment(final String initialUrl, final String title) {
        super(initialUrl, title);
        Objects.requireNonNull(initialUrl, "url");
        // Zoom is always turned off for the purchase page.
        this.initArguments().putBoolean(ZOOM_ENABLED, false);
    }

    @Override
    protected Map<String, String> getAdditionalHttpHeaders() {
        // Starts from the base class headers and adds the device identifier to them.
        Map<String, String> headers = super.getAdditionalHttpHeaders();
        String deviceIdentifier;
        if (BackendManager.getActiveBackend().hasFeatureSecureTicketing()) {
            SecureTicketingAccessor secureTicketingAccessor = SecureTicketingAccessor.getInstance(this.getContext());
            // Before secure ticketing has finished initializing, the header value is null.
            deviceIdentifier = secureTicketingAccessor.isInitDone() ? secureTicketingAccessor.getTechnicalClientId() : null;
        } else {
            deviceIdentifier = DeviceId.getHashedDeviceId(this.getContext());
        }

        headers.put("Device-Identifier", deviceIdentifier);
        LogCat.v(TAG, "getAdditionalHttpHeaders() headers=" + headers);
        return headers;
    }

    @Override
    public boolean isAuthenticationRequired() {
        // The purchase page opens without requiring authentication in the app.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the cancel action appears.
        this.setHasOptionsMenu(true);
    }

    @Override
    protected WebViewClient getWebViewClient() {
        if (this.mWebViewClient == null) {
            // Created once and reused; the lambda pops this fragment when the client asks to
            // dismiss the web view.
            this.mWebViewClient = new PurchaseWebViewClient(this.getActivity(), this,
                    () -> this.getEosFragmentManager().popBackStack());
            this.mWebViewClient.setOnErrorListener(this);
        }
        return this.mWebViewClient;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(R.menu.browser_purchase, menu);

        // Removes the info entry from the menu while the purchase page is shown.
        menu.removeItem(R.id.tickeos_main_menu_info);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_cancel) {
            // The menu cancel runs the same path as a cancel reported by the web client.
            this.onPurchaseCanceled();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (this.mWebViewClient != null) {
            // Releases the client's resources before the base fragment is destroyed.
            this.mWebViewClient.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPurchaseCanceled() {
        // Clears the cookies of the TickeosCookieManager backed by MaintenanceCookieStore before
        // closing, so the next purchase starts without them.
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).deleteAllCookies();
        this.getEosFragmentManager().popBackStack();
    }

    /**
     * A login during the purchase needs no action here.
     */
    @Override
    public void onLoginSuccess() {
    }

    @Override
    public void onPurchaseSuccess(final String purchaseId) {
        // Ticket sync is stopped and the result is delivered before cookies are cleared and
        // listeners are notified; the fragment is popped last.
        TicketSyncService.stop(this.mActivity);
        this.deliverResult(Activity.RESULT_OK, null);
        TickeosCookieManager.getInstance(MaintenanceCookieStore.getInstance()).deleteAllCookies();
        TickeosLibraryInternal.notifyListenerPurchaseFinished(true, false);
        this.getEosFragmentManager().popBackStack();
    }

    @Override
    public boolean onBackPressed() {
        // The back key steps back in the web view history, and the return value of goBackInWebview
        // decides whether the press is consumed.
        return goBackInWebview();
    }
}

/*
 * Routes callbacks from three listener interfaces to static methods `a` on specific fragment
 * classes, using the fragment and int type fixed at construction. Each callback casts the stored
 * fragment to the class it expects, so the caller must pair each listener use with a matching
 * fragment, or a ClassCastException follows. Only dismissWebViewFragment reads type. The
 * manifest-sync and storage callbacks always target ProductListFragment and
 * SeasonTicketManagementFragment.
 */
package de.rendavia.mticket.buyticket.productlist;

import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.fragment.seasonticketmanagement.SeasonTicketManagementFragment;
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener;
import de.rendavia.mticket.fragment.web.information.ViewInformationFragment;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.fragment.web.purchase.BrowserPurchaseFragment;
import de.rendavia.mticket.fragment.web.tconnect.TConnectBrowserFragment;
import de.rendavia.mticket.model.storage.Storage;
import de.rendavia.mticket.peer.storage.GetStorageCallback;

public final class FragmentCallbackDispatcher
    implements ManifestSyncServiceGate.ManifestSyncServiceGateResultListener,
               GetStorageCallback,
               DismissWebViewFragmentListener
{
    /**
     * Selects the target of dismissWebViewFragment only: 2, 3 and 4 pick their own fragment class,
     * and 0, 1 or any other value fall to the TConnectBrowserFragment branch.
     */
    public final int type;
    public final Object fragment;

    public FragmentCallbackDispatcher(BaseFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    @Override
    public void onManifestSyncServiceTimedOut(boolean timeout) {
        // Valid only when the stored fragment is a ProductListFragment; the timeout flag is passed
        // through unchanged.
        ProductListFragment.a((ProductListFragment) this.fragment, timeout);
    }

    @Override
    public void onLoaded(Object obj) {
        // The loaded object is cast to Storage, so a callback delivering any other type throws
        // here.
        SeasonTicketManagementFragment.a((SeasonTicketManagementFragment) this.fragment, (Storage) obj);
    }

    @Override
    public void dismissWebViewFragment() {
        // Example: type 3 casts to BrowserInteractionFragment, while type 1 or 7 reaches the
        // default branch and casts to TConnectBrowserFragment.
        switch (this.type) {
            case 0:
            default:
                TConnectBrowserFragment.a((TConnectBrowserFragment) this.fragment);
                break;
            case 2:
                ViewInformationFragment.a((ViewInformationFragment) this.fragment);
                break;
            case 3:
                BrowserInteractionFragment.a((BrowserInteractionFragment) this.fragment);
                break;
            case 4:
                BrowserPurchaseFragment.a((BrowserPurchaseFragment) this.fragment);
                break;
        }
    }
}

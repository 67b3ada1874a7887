/*
 * Shows a confirmation dialog after a purchase and then starts ticket syncing or a template
 * download, acting as one shared purchase and download listener. getInstance keeps a single static
 * instance built from the first context, and updateActivity later swaps in a new weakly held
 * context. onStart registers the handler with the library, and onStop unregisters it and dismisses
 * any open dialog, so these calls should be paired. The dialog is also dismissed once all ticket
 * downloads finish.
 */
package de.rendavia.mticket.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import de.rendavia.mticket.TickeosLibrary;
import de.rendavia.mticket.TickeosLibraryPurchaseEventListener;
import de.rendavia.mticket.TickeosLibraryTicketDownloadEventListener;
import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.tickeos.mobile.android.R;

import java.lang.ref.WeakReference;

public final class PurchaseFinishedHandler implements TickeosLibraryPurchaseEventListener, TickeosLibraryTicketDownloadEventListener {

    /**
     * Created on the first getInstance call; later calls ignore their context argument, so
     * updateActivity is needed to point it at a new screen.
     */
    private static PurchaseFinishedHandler sInstance = null;
    /**
     * Held weakly so the shared instance does not keep a finished activity alive; get() may return
     * null once that context is collected.
     */
    private WeakReference<Context> mWeakContext;
    private AlertDialog mPurchaseDialog;

    private PurchaseFinishedHandler(Context context) {
        this.mWeakContext = new WeakReference<>(context);
    }

    private void dismissPurchaseFinishedDialog() {
        if ((mPurchaseDialog != null) && mPurchaseDialog.isShowing()) {
            mPurchaseDialog.dismiss();
        }
    }

    public static PurchaseFinishedHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PurchaseFinishedHandler(context);
        }
        return sInstance;
    }

    @SuppressLint("InflateParams")
    private void showPurchaseFinishedDialog(boolean isLastPurchaseTransaction, boolean isBalancePurchase) {
        Context context = mWeakContext.get();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(context.getResources().getString(R.string.dialog_purchase_Confirmation_title));

        // special dialog for credit purchase
        if (!isLastPurchaseTransaction && isBalancePurchase) {
            // The credit message appears only for a balance purchase that is not the last
            // transaction; for example, last=true with balance=true gets the normal message.
            dialogBuilder.setMessage(context.getResources().getString(R.string.dialog_credit_purchase_Confirmation_message));
        } else {
            dialogBuilder.setMessage(context.getResources().getString(R.string.dialog_purchase_Confirmation_message));
        }
        dialogBuilder.setIcon(R.drawable.tickeos_ic_badge_check_mask);
        dialogBuilder.setPositiveButton("ok", (dialog, which) -> dialog.dismiss());

        mPurchaseDialog = dialogBuilder.create();

        // The context is cast to Activity, so it must be one; the dialog is built but not shown if
        // that activity is finishing.
        if (!((Activity) context).isFinishing()) {
            mPurchaseDialog.show();
        }
    }

    @Override
    public void onAllTicketDownloadsFinished() {
        dismissPurchaseFinishedDialog();
    }

    @Override
    public void onTicketDownloadFinished(String ticketId) {
    }

    @Override
    public void onTicketDownloadFailed(String ticketId, int errorCode) {
    }

    @Override
    public void onTicketDownloadStarted(String ticketId) {
    }

    @Override
    public void onPurchaseFinished(boolean isLastPurchaseTransaction, boolean isBalancePurchase) {
        if (!BackendManager.getActiveBackend().hasFeatureHidePurchaseFinishedDialog()) {
            showPurchaseFinishedDialog(isLastPurchaseTransaction, isBalancePurchase);
        }
        // Web-view backends resync tickets through the internal library call, and other backends
        // download ticket templates instead.
        if (BackendManager.getActiveBackend().usesWebViewProductList()) {
            // if we have a web view use following workflow
            TickeosLibraryInternal.syncTickets(mWeakContext.get(), true, false, true);
        } else {
            // or follow the predefined standard process
            TickeosLibrary.downloadTicketTemplates(mWeakContext.get());
        }
    }

    @Override
    public void onPurchaseInterrupted() {
        TickeosLibraryInternal.syncTickets(mWeakContext.get(), true, false, true);
    }

    public void onStart() {
        TickeosLibrary.addPurchaseEventListener(this);
        TickeosLibrary.addTicketDownloadEventListener(this);
    }

    public void onStop() {
        TickeosLibrary.removePurchaseEventListener(this);
        TickeosLibrary.removeTicketDownloadEventListener(this);
        dismissPurchaseFinishedDialog();
    }

    public void updateActivity(Context context) {
        this.mWeakContext = new WeakReference<>(context);
    }

}

/*
 * Decides how a failed purchase request is handled: onErrorOccured either shows a non-cancelable
 * retry dialog or passes the status on to the listener. Choosing retry marks the handler as
 * retrying, clears the stored purchase confirmation and runs the retry through the listener,
 * delayed until the backend's retry delay has passed since the original request began. Once in
 * retry mode, any later error shows the retry dialog again, whatever its status.
 */
package de.rendavia.mticket.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.HttpResponseStatus;
import de.rendavia.mticket.session.MobileShopSession;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class PurchaseErrorHandler {

    private static final String TAG = "PurchaseErrorHandler";
    private final Context mContext;
    private final CartContextProvider mCartContextProvider;
    private final PurchaseErrorHandlerEventListener mListener;
    private AlertDialog mDialog;
    /**
     * Set on the first retry and never cleared here, so it stays true for this handler's lifetime.
     */
    private boolean mIsRetry = false;

    public PurchaseErrorHandler(@NonNull final Context context, @NonNull CartContextProvider cartContextProvider,
                                @NonNull PurchaseErrorHandlerEventListener listener) {
        this.mContext = context;
        this.mCartContextProvider = cartContextProvider;
        this.mListener = listener;
    }

    private void retryPurchase(@NonNull final BuyRequestBody buyRequestBody) {
        LogCat.i(TAG, "retryPurchase()");
        mIsRetry = true;
        mListener.onPrePurchaseRetry();

        long startedAt = buyRequestBody.getBuyRequestStartedTime();
        MobileShopSession.setPurchaseConfirmation(mContext, false);

        // Retries right away if the delay has already passed since the request started; for
        // example, started at 10000, delay 5000 and now 16000 runs at once.
        if (System.currentTimeMillis() > startedAt + BackendManager.getActiveBackend().getDelayForPurchaseRetry()) {
            mListener.onExecutePurchaseRetry(mCartContextProvider, buyRequestBody);
        } else {
            // Remaining wait; for example, started at 10000, delay 5000 and now 12000 gives 3000
            // ms before the retry.
            long waitingTime = startedAt + BackendManager.getActiveBackend().getDelayForPurchaseRetry() - System.currentTimeMillis();
            // new Handler() binds to the calling thread's looper, so this needs a thread that has
            // one, here the main thread that delivers the dialog click.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onExecutePurchaseRetry(mCartContextProvider, buyRequestBody);
                }
            }, waitingTime);
        }
    }

    private void showRetryDialog(@NonNull final BuyRequestBody buyRequestBody) {

        String title = mContext.getString(R.string.error_network_unreachable_title);
        String message = mContext.getString(R.string.error_network_buy_timeout);

        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.error_network_buy_timeout_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                retryPurchase(buyRequestBody);
            }
        });
        alert.setNegativeButton(R.string.error_network_buy_timeout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListener.onPurchaseCanceled();
            }
        });
        // Not cancelable, so the user must pick retry or cancel, and the back key cannot dismiss
        // it.
        alert.setCancelable(false);
        mDialog = alert.show();

        Tracking.getTracker().trackErrorEvent("global", message);

    }

    /**
     * True only while the last shown retry dialog is on screen, and false before any dialog
     * exists.
     */
    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * buyRequestBody may be null on the unhandled-error path, but every retry path needs it for
     * the dialog buttons and the delay.
     */
    public void onErrorOccured(@NonNull final HttpResponseStatus status, final BuyRequestBody buyRequestBody) {

        if (mListener != null) {
            mListener.onStartingErrorHandling();
        }
        // special handling of errornous server answers or retries
        if (mIsRetry) {
            showRetryDialog(buyRequestBody);
        } else {
            final int statusCode = status.getStatusCode();
            // Only a missing HTTP response, a socket timeout and an internal server error are
            // offered for retry; all others go to onUnhandledError.
            if ((statusCode == HttpResponseStatus.NETWORK_NO_HTTP_RESPONSE)
                    || (statusCode == HttpResponseStatus.NETWORK_SOCKET_TIMEOUT)
                    || (statusCode == HttpResponseStatus.INTERNAL_SERVER_ERROR)) {
                showRetryDialog(buyRequestBody);
            } else {
                if (mListener != null) {
                    mListener.onUnhandledError(status);
                }
            }
        }
    }


}

/*
 * Callbacks from PurchaseErrorHandler for the start of error handling, unhandled statuses, the
 * retry's prepare and execute steps, and user cancellation; onPrePurchaseRetry always fires before
 * onExecutePurchaseRetry.
 */
package de.rendavia.mticket.fragment;

import androidx.annotation.NonNull;

import de.rendavia.mticket.fragment.context.CartContextProvider;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.request.HttpResponseStatus;

public interface PurchaseErrorHandlerEventListener {

    void onStartingErrorHandling();

    void onUnhandledError(final HttpResponseStatus status);

    void onPrePurchaseRetry();

    void onExecutePurchaseRetry(@NonNull final CartContextProvider cartContextProvider,
                                @NonNull final BuyRequestBody buyRequestBody);

    void onPurchaseCanceled();

}

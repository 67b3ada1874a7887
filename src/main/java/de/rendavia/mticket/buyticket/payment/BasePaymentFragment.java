/*
 * Holds the shared payment-method workflow for the ticket purchase fragments: it sends add, remove
 * and set-default requests, shows the resulting dialogs and resolves payment logos. Only one
 * request is tracked at a time in mCurrentRequest; starting another cancels the previous one,
 * onStop cancels it, and RequestHandlerExtension clears it when that same handler finishes. An add
 * response may carry browser data, in which case the request body is packed into extras and the
 * user is sent to an external or in-app browser. The result comes back through onActivityResult
 * under REQUEST_BROWSER_PAYMENT_ADD, and the stored body is sent again as a new add request. Logos
 * looked up by resource identifier are cached per fragment and dropped once a download replaces
 * one of them.
 */
package de.rendavia.mticket.buyticket.payment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import de.rendavia.mticket.BaseCartFragment;
import de.rendavia.mticket.BaseFragment;
import de.rendavia.mticket.CustomInfoDialog;
import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.TickeosLibraryResourceDownloadListener;
import de.rendavia.mticket.cache.UrlDrawableCache;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.customtabs.CustomtabsAccessor;
import de.rendavia.mticket.fragment.web.interaction.BrowserInteractionFragment;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.model.BrowserData;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.payment.PaymentMethodAddRequestBody;
import de.rendavia.mticket.model.payment.PaymentMethodAddResponse;
import de.rendavia.mticket.model.payment.PaymentMethodRemoveResponse;
import de.rendavia.mticket.model.payment.PaymentMethodSetDefaultResponse;
import de.rendavia.mticket.model.resource.Resource;
import de.rendavia.mticket.request.BaseHttpRequest;
import de.rendavia.mticket.request.RequestHandler;
import de.rendavia.mticket.request.RequestResultErrorCallback;
import de.rendavia.mticket.request.payment.PaymentMethodAddRequest;
import de.rendavia.mticket.request.payment.PaymentMethodRemoveRequest;
import de.rendavia.mticket.request.payment.PaymentMethodSetDefaultRequest;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Base class for payment fragments.
 */
public abstract class BasePaymentFragment extends BaseCartFragment implements TickeosLibraryResourceDownloadListener {

    private static final String TAG = "BasePaymentFragment";

    /**
     * Argument key for the standalone flag; onCreate reads it into mCalledStandalone.
     */
    private static final String ARG_STANDALONE = BasePaymentFragment.class.getName() + ".STANDALONE";
    /**
     * Extras key under which handleBrowserData stores the add-request body, so onActivityResult
     * can send it again after the browser round-trip.
     */
    private static final String EXTRA_PAYMENT_ADD_BODY = BasePaymentFragment.class.getName()
            + ".PAYMENT_ADD_BODY";

    private static final int REQUEST_BROWSER_PAYMENT_ADD = 30;

    /**
     * Public and one above REQUEST_BROWSER_PAYMENT_ADD, so codes from here up don't collide with
     * the code that onActivityResult intercepts here.
     */
    public static final int REQUEST_FIRST_SUB = 31;

    /**
     * Logos resolved from bundled resources, keyed by resource identifier; URL-loaded logos are
     * not stored here.
     */
    private final Map<String, Drawable> mLogoResources = new ArrayMap<>();
    /**
     * The single in-flight request; set by executeAsCurrentRequest and reset to null by
     * RequestHandlerExtension.doCleanup.
     */
    private RequestHandler<?> mCurrentRequest;
    /**
     * Set when a downloaded resource matches a cached logo, so the cache is only cleared after a
     * download batch that touched it.
     */
    private boolean mResourcesChanged = false;

    private boolean mCalledStandalone;

    public BasePaymentFragment() {
    }

    protected BasePaymentFragment(boolean standalone) {
        // Stored as an argument rather than a field so the flag survives fragment re-creation; the
        // no-arg constructor leaves it unset, and getBoolean then gives false.
        initArguments().putBoolean(ARG_STANDALONE, standalone);
    }

    /**
     * Hook that runs only when the current request finishes; overriding classes can reset progress
     * UI here.
     */
    protected void cleanupRequest() {
    }

    protected <T> RequestHandler<T> executeAsCurrentRequest(RequestHandlerExtension<T> requestHandler,
            BaseHttpRequest<T> request) {
        // Cancels any running request first, so at most one payment request is live at a time and
        // a stale response can't be handled after a newer one.
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }
        // Returns the handler, not the stored execute result, so callers keep the object they
        // built.
        mCurrentRequest = requestHandler.execute(request);
        return requestHandler;
    }

    protected void executePaymentAddRequest(final PaymentMethodAddRequestBody requestBody) {
        final PaymentMethodAddRequest request = new PaymentMethodAddRequest(getActivity(), requestBody);
        // The fragment is passed as error callback, so failed requests are reported through it; a
        // successful response goes to handlePaymentAddInfo together with the original body, which
        // is needed if the reply asks for a browser step.
        executeAsCurrentRequest(new RequestHandlerExtension<PaymentMethodAddResponse>(this) {
            @Override
            protected void handleResponse(final PaymentMethodAddResponse response) {
                handlePaymentAddInfo(requestBody, response);
            }
        }, request);
    }

    protected void executePaymentRemoveRequest(final Payment payment) {
        final PaymentMethodRemoveRequest request = new PaymentMethodRemoveRequest(getActivity(), payment);
        executeAsCurrentRequest(new RequestHandlerExtension<PaymentMethodRemoveResponse>(this) {
            @Override
            protected void handleResponse(final PaymentMethodRemoveResponse response) {
                handlePaymentRemoveInfo(response);
            }
        }, request);
    }

    protected void executePaymentSetAsDefaultRequest(final Payment payment) {
        final PaymentMethodSetDefaultRequest request = new PaymentMethodSetDefaultRequest(getActivity(), payment);
        executeAsCurrentRequest(new RequestHandlerExtension<PaymentMethodSetDefaultResponse>(this) {
            @Override
            protected void handleResponse(final PaymentMethodSetDefaultResponse response) {
                handlePaymentSetDefaultInfo(response);
            }
        }, request);
    }

    protected Drawable getLogoByUrl(final String url) {
        return UrlDrawableCache.getDefault().getDrawableOrLoad(url);
    }

    /**
     * Resolves a logo in three steps: the per-fragment cache or bundled drawable by identifier,
     * then the shared URL drawable cache, then a generic unknown-payment drawable, so the result
     * is never null.
     */
    @SuppressWarnings("ConstantConditions")
    protected Drawable getPaymentLogoDrawable(final Payment payment) {
        Drawable paymentLogo = null;
        String logoResourceId = payment.getLogoResourceIdentifier();
        // TextUtils.isGraphic rejects empty or whitespace-only identifiers, so those skip straight
        // to the URL lookup.
        if (logoResourceId != null && TextUtils.isGraphic(logoResourceId)) {
            if (mLogoResources.containsKey(logoResourceId)) {
                return mLogoResources.get(logoResourceId);
            } else {
                // Only non-null drawables are cached, so a missing identifier is looked up again
                // on each call.
                paymentLogo = TickeosLibraryInternal.getDrawableByIdentifier(getContext(), logoResourceId);
                if (paymentLogo != null) {
                    mLogoResources.put(logoResourceId, paymentLogo);
                }
            }
        }
        // if no res id is available or res is not in apk
        if (paymentLogo == null && payment.getLogoUrl() != null && TextUtils.isGraphic(payment.getLogoUrl())) {
            paymentLogo = getLogoByUrl(payment.getLogoUrl());
        }
        // still no logo? then apply a generic one
        if (paymentLogo == null) {
            return getResources().getDrawable(R.drawable.payment_logo_unknown);
        } else {
            return paymentLogo;
        }
    }

    /**
     * The request body always travels in the extras, because both browser paths end in
     * onActivityResult, which needs it to resend the add request.
     */
    protected void handleBrowserData(final BrowserData browserData, final PaymentMethodAddRequestBody requestBody) {
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_PAYMENT_ADD_BODY, requestBody);

        // Type "browser" opens an external custom tab; any other type is shown in an in-app
        // BrowserInteractionFragment.
        if ("browser".equals(browserData.getType())) {
            if (browserData.getPaypalToken() != null) {
                MagnesAccessor.init(getContext(), browserData.getPaypalToken());
            }

            Uri doneUri = requestBody.getPaymentDoneUri();
            // The done URI is registered with the activity only when present, so the activity can
            // route the browser's return back to this fragment with REQUEST_BROWSER_PAYMENT_ADD
            // and the extras.
            if (doneUri != null) {
                mActivity.putBrowserData(doneUri, this, REQUEST_BROWSER_PAYMENT_ADD, extras);
            }

            CustomtabsAccessor.startBrowser(getActivity(), Uri.parse(browserData.getRedirectUrl()));
        } else {
            // The activity builds a redirect URL tied to this fragment, the request code and the
            // body, which the in-app fragment loads first.
            Uri redirectUrl = mActivity.generateRedirectUrl(browserData, this, REQUEST_BROWSER_PAYMENT_ADD, requestBody);
            String headline = getString(R.string.headline_payment_list);
            BrowserInteractionFragment paymentAdditionFragment = new BrowserInteractionFragment(
                    redirectUrl.toString(),
                    browserData.getDoneUrl(),
                    browserData.getCancelUrl(),
                    headline, true);
            // Extras go under BaseFragment.EXTRA_EXTRAS, which onActivityResult checks when
            // TickeosActivity.EXTRA_DATA is absent.
            paymentAdditionFragment.initArguments().putParcelable(BaseFragment.EXTRA_EXTRAS, extras);

            // Making this fragment the target sends the in-app browser's result to
            // onActivityResult here.
            paymentAdditionFragment.setTargetFragment(this, REQUEST_BROWSER_PAYMENT_ADD);
            mActivity.getEosFragmentManager().performFragmentTransaction(
                    paymentAdditionFragment, "BrowserInteractionFragment");
        }
    }

    /**
     * handles a {@link PaymentMethodAddResponse}
     *
     * @param response      The response to be handled.
     * @param requestBody   The request-data of the corresponding request, needed if the payment
     *                      has to be completed in a browser.
     * @return <b>true</b>, if the response has been handled and can be discarded, <b>false</b> otherwise
     */

    protected boolean handlePaymentAddInfo(final PaymentMethodAddRequestBody requestBody,
                              final PaymentMethodAddResponse response) {
        // A null response returns false, like the browser case, so the caller treats it as not
        // handled.
        if (response !=  null) {
            if (response.hasBrowserData()) {
                handleBrowserData(response.getBrowserData(), requestBody);
                return false;
            } else {
                Payment addedPayment = response.getPaymentMethod();
                // Counts stored entries in the returned list; for example, with one stored and two
                // unstored payments the count is 1, and outside standalone mode the added payment
                // becomes the cart payment and the summary opens.
                int storedPaymentsCount = 0;
                List<Payment> paymentList = response.getPaymentList();
                for (Payment payment : paymentList) {
                    if (payment.isStored()) {
                        storedPaymentsCount++;
                    }
                }

                // if a single stored payment is available, set it as current payment
                if (storedPaymentsCount == 1 && !mCalledStandalone) {
                    // It is the added payment from the response that is set, not the entry counted
                    // in the list.
                    getCartContextProvider().getCartContext().setPayment(response.getPaymentMethod());

                    showSummaryFragment();
                }

                // show confirmation-dialog
                showPaymentAddedDialog(addedPayment);

                return true;
            }
        }
        return false;
    }

    protected void handlePaymentRemoveInfo(final PaymentMethodRemoveResponse response) {
        // A response without a payment method shows nothing.
        if (response != null && response.getPaymentMethod() != null) {
            final Payment removedPayment = response.getPaymentMethod();
            CustomInfoDialog
                    .build(mActivity)
                    .setTitle(R.string.menu_remove)
                    .setMessage(getString(R.string.info_payment_method_removed, removedPayment.getName()))
                    .show();
        }
    }

    protected void handlePaymentSetDefaultInfo(final PaymentMethodSetDefaultResponse response) {
        if (response != null && response.getPaymentMethod() != null) {
            final Payment defaultPayment = response.getPaymentMethod();

            CustomInfoDialog
                    .build(mActivity)
                    .setTitle(getText(R.string.menu_set_default))
                    .setMessage(getString(R.string.info_payment_method_set_default, defaultPayment.getName()))
                    .show();
        }
    }

    protected boolean isCalledStandalone() {
        return mCalledStandalone;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to the superclass, so subclasses and the cart base keep their own
        // results.
        if (requestCode == REQUEST_BROWSER_PAYMENT_ADD) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // Unregisters the done URI that handleBrowserData put into the activity, so it
                    // can't be matched again.
                    mActivity.removeDoneUri(data);
                    // The external browser path returns extras under TickeosActivity.EXTRA_DATA
                    // and the in-app fragment under EXTRA_EXTRAS, so both keys are tried in that
                    // order.
                    Bundle resultExtras = data.getParcelableExtra(TickeosActivity.EXTRA_DATA);
                    if (resultExtras == null) {
                        resultExtras = data.getParcelableExtra(EXTRA_EXTRAS);
                    }

                    if (resultExtras != null) {
                        final PaymentMethodAddRequestBody body
                                = resultExtras.getParcelable(EXTRA_PAYMENT_ADD_BODY);
                        if (body != null) {
                            // Sends the original body again, so the server can complete the
                            // addition; that response may in turn ask for another browser step.
                            executePaymentAddRequest(body);
                        } else {
                            LogCat.e(TAG, "onActivityResult body == null");
                        }
                    } else {
                        LogCat.e(TAG, "onActivityResult extras == null");
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    LogCat.e(TAG, "onActivityResult: Activity.ResultCanceled");
                default:
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        // Assumes arguments were set, as the protected constructor does via initArguments.
        mCalledStandalone = args.getBoolean(ARG_STANDALONE);
    }

    @Override
    public void onResourceDownloadFinished(boolean success) {
        // only drop the cached logos if resources have changed
        if (mResourcesChanged) {
            mResourcesChanged = false;

            mLogoResources.clear();
        }
    }

    @Override
    public void onResourceDownloaded(final Resource resource, final File file) {
        // if an already loaded resource has been updated, recreate loaded resources
        if (mLogoResources.containsKey(resource.getIdentifier())) {
            mResourcesChanged = true;
        }
    }

    @Override
    public void onStop() {
        // Cancelling here keeps a response from reaching a stopped fragment; doCleanup then resets
        // the field if the handler reports cleanup.
        if (mCurrentRequest != null) {
            mCurrentRequest.cancel();
        }

        super.onStop();
    }

    protected void showPaymentAddedDialog(final Payment addedPayment) {
        String message = String.format(getResources().getString(R.string.info_payment_method_added), addedPayment.getName());
        // The hint is appended only when non-empty, so a payment with a null or "" hint gets just
        // the base message.
        if (addedPayment.getHintText() != null && addedPayment.getHintText().length() > 0) {
            message = new StringBuilder(message)
                    .append(" ")
                    .append(String.format(getResources().getString(R.string.info_payment_method_added_details), addedPayment.getHintText()))
                    .toString();
        }

        // The event name is resolved up front and the payment id is captured, so the listener
        // tracks success only once the user dismisses the dialog.
        final String trackEvent = getString(R.string.tickeos_tracking_payment_button_payment_added_success);
        CustomInfoDialog
                .build(mActivity)
                .setMessage(message)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        Tracking.getTracker().trackButtonEvent(trackEvent, addedPayment.getId());
                    }
                })
                .show();
    }

    /**
     * Inner class so it can reach mCurrentRequest; every request started by this fragment uses it
     * so cleanup stays in step with the tracked request.
     */
    protected abstract class RequestHandlerExtension<T> extends RequestHandler<T> {

        protected RequestHandlerExtension(RequestResultErrorCallback errorCallback) {
            super(errorCallback);
        }

        @Override
        protected void doCleanup() {
            super.doCleanup();
            // Only the handler still stored as current clears the field, so a cancelled earlier
            // handler finishing late doesn't wipe a newer request or trigger cleanupRequest.
            if (this == mCurrentRequest) {
                mCurrentRequest = null;
                cleanupRequest();
            }
        }
    }
}

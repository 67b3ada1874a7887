/*
 * Watches each page load in a WebView and turns three backend-defined URLs into events. Reaching
 * the login-success URL logs the session in from data parsed out of that URL. Reaching the
 * purchase-success URL reports the purchase id, and reaching the cancel URL reports cancellation.
 * All three target URLs are read from the active backend on every page start. Each is compared
 * with the loading URL through UriHelper.isSameLocation after both pass through
 * UriHelper.getPunyCodeUri. Results go to the OnPurchaseWebviewEventListener given at
 * construction, and destroy clears that listener and the context, so it belongs at the end of the
 * client's use.
 */
package de.rendavia.mticket.fragment.web.purchase;

import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.common.UriHelper;
import de.rendavia.mticket.fragment.web.DismissWebViewFragmentListener;
import de.rendavia.mticket.fragment.web.EosWebViewClient;
import de.rendavia.mticket.model.login.Authorization;
import de.rendavia.mticket.session.MobileShopSession;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebView client for handling purchases
 */
public class PurchaseWebViewClient extends EosWebViewClient {

    public static String TAG = PurchaseWebViewClient.class.getSimpleName();

    /**
     * Callbacks raised from onPageStarted when a page load begins at one of the backend's target
     * URLs.
     */
    public interface OnPurchaseWebviewEventListener {

        void onLoginSuccess();

        void onPurchaseSuccess(String purchaseId);

        void onPurchaseCanceled();

    }

    private Context mContext;

    private OnPurchaseWebviewEventListener mListener;
    /**
     * Once set, the purchase-success branch is skipped for later loads of that URL. It is set
     * right after PurchaseDoneUrlParser is constructed, so if construction throws, the flag stays
     * false and the catch still reports success with an empty id.
     */
    private boolean doneUrlAlreadyCalled = false;

    public PurchaseWebViewClient(Context context, OnPurchaseWebviewEventListener listener, DismissWebViewFragmentListener dismissListener) {
        super(context, dismissListener);
        mContext = context;
        mListener = listener;
    }

    public void destroy() {
        mListener = null;
        mContext = null;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The loading URL and the three targets all go through the same punycode conversion, so
        // isSameLocation compares values of the same form.
        URI uri = UriHelper.getPunyCodeUri(url);
        URI authUri = UriHelper.getPunyCodeUri(BackendManager.getActiveBackend()
            .getWebViewLoginSuccessUrl());
        URI purchaseSuccessUri = UriHelper.getPunyCodeUri(BackendManager.getActiveBackend()
            .getWebViewPurchaseSuccessUrl());
        URI purchaseCancelUri = UriHelper.getPunyCodeUri(BackendManager.getActiveBackend()
            .getWebViewPurchaseCancelUrl());

        // Login branch: each parsing failure below prints or logs and returns without notifying
        // the listener, so the page keeps loading and the session is left untouched.
        if (UriHelper.isSameLocation(uri, authUri)) {
            LoginDoneUrlParser p = null;
            try {
                p = new LoginDoneUrlParser(url);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                return;
            }

            List<Authorization> authorization = new ArrayList<Authorization>();

            try {
                authorization = p.getAuthorizations();
            } catch (LoginDoneUrlParser.AuthorizationNotFoundInUrlException e1) {
                e1.printStackTrace();
                return;
            }

            // getAuthorizations can still hand back null without throwing; that case is treated as
            // a failed login too.
            if (authorization == null) {
                LogCat.e(TAG, "onPageStarted:auth_url authorization: null");
                return;
            }

            String username = "";

            try {
                username = p.getUsername();
            } catch (LoginDoneUrlParser.UsernameNotFoundInUrlException e) {
                e.printStackTrace();
                return;
            }

            boolean stayLoggedIn = p.getRememberLogin();

            // log the session in
            MobileShopSession.login(mContext, username, authorization, stayLoggedIn);
            // skip the purchase confirmation step, if the backend has this feature
            if (BackendManager.getActiveBackend().hasFeatureSkipPurchaseConfirmation()) {
                MobileShopSession.setPurchaseConfirmation(mContext, true);
            }
            // Raised only after MobileShopSession.login has run, so the listener sees the new
            // session state.
            mListener.onLoginSuccess();
        } else if (!doneUrlAlreadyCalled && UriHelper.isSameLocation(uri, purchaseSuccessUri)) {
            try {
                PurchaseDoneUrlParser p = new PurchaseDoneUrlParser(url);
                doneUrlAlreadyCalled = true;
                String purchaseId = p.getPurchaseId();
                p.getCustomerCode();
                mListener.onPurchaseSuccess(purchaseId);
            }
            catch (Exception e) {
                // Any exception from parsing or from the first listener call ends here, and
                // success is still reported, with an empty purchase id.
                LogCat.v(TAG, e.getMessage());
                mListener.onPurchaseSuccess("");
            }
        } else if (UriHelper.isSameLocation(uri, purchaseCancelUri)) {
            // Cancel has no guard flag, so each load of the cancel URL raises it again.
            mListener.onPurchaseCanceled();
        }
    }
}

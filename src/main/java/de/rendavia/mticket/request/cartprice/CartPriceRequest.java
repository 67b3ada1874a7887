package de.rendavia.mticket.request.cartprice;

import android.content.Context;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.GsonUtils;
import de.rendavia.mticket.common.ServiceUtils;
import de.rendavia.mticket.exception.AuthRequiredException;
import de.rendavia.mticket.model.cartprice.CartPriceRequestBody;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.model.cartprice.Voucher;
import de.rendavia.mticket.request.BaseHttpResponse;
import de.rendavia.mticket.request.TickeosPostRequest;
import de.rendavia.mticket.session.MobileShopAuthType;
import de.rendavia.mticket.session.MobileShopSession;

/**
 * Cart price request.
 *
 */
public class CartPriceRequest extends TickeosPostRequest<CartPriceResponse> {

    /**
     * Do not send authenticated requests if user is anonymous
     */
    public static final int AUTH_NONE = -1;
    /**
     * Authentication is not required to see the price
     */
    public static final int AUTH_OPTIONAL = 0;
    /**
     * If the cart price gets an unauthenticated request, the backend wants to give a 401.
     * So we send authenticated requests and if we don't have any auth credentials, we can act right away.
     */
    public static final int AUTH_REQUIRED = 1;
    /**
     * If the cart price gets an unauthenticated request, but we are anonymous,
     * the price should be loaded anonymously too.
     */
    public static final int AUTH_ANON = 2;
    /**
     * The login process needs the price.
     */
    public static final int AUTH_LOGIN = 3;
    /**
     * The price is required during tConnect authentication.
     */
    public static final int AUTH_TCONNECT = 4;
    private static final String TAG = "CartPriceRequest";
    private final CartPriceRequestBody mRequestBody;
    private int mAuthType;

    private CartPriceRequest(Context context, CartPriceRequestBody requestBody, int authType) {
        super(context, BackendManager.getActiveBackend().getCartPriceUrl(), GsonUtils.getGson().toJson(requestBody));
        mAuthType = authType;
        mRequestBody = requestBody;
    }

    /**
     * Mutates the given body in place and returns the same instance.
     */
    private static CartPriceRequestBody checkProductTimeInCart(CartPriceRequestBody requestBody) {
        requestBody.checkAndRemoveForgottenProducts();
        return requestBody;
    }

    /**
     * Upgrades AUTH_NONE to AUTH_REQUIRED if any voucher needs a login; every other auth type is
     * returned unchanged.
     */
    private static int checkVoucherAuthStatus(CartPriceRequestBody requestBody, int authType) {
        if (requestBody.getCart().hasVoucher()) {
            for (Voucher voucher : requestBody.getCart().getVouchers()) {
                if (voucher.getRequiresLogin() && authType == AUTH_NONE) {
                    // Voucher needs a login but none was requested
                    authType = AUTH_REQUIRED;
                    break;
                }
            }
        }
        return authType;
    }

    /**
     * Returns the cart price request
     *
     * @param context     Context
     * @param requestBody requestBody
     * @param authType    Authentication Type
     * @return CartPriceRequest
     */
    public static CartPriceRequest getInstance(Context context, CartPriceRequestBody requestBody, int authType) {
        // The auth check runs on the body before forgotten products are removed, so vouchers are
        // judged on the cart as passed in.
        int newAuthType = checkVoucherAuthStatus(requestBody, authType);
        CartPriceRequestBody newRequestBody = checkProductTimeInCart(requestBody);
        // The constructor serializes newRequestBody, so the product cleanup must happen before
        // this call.
        return new CartPriceRequest(context, newRequestBody, newAuthType);
    }

    @Override
    protected void addAuthenticationHeader() throws AuthRequiredException {
        // AUTH_ANON always sends the anonymous header, even when the session is registered.
        if (mAuthType == AUTH_ANON) {
            addAnonymousHeader();
        } else if (MobileShopSession.getAuthType(getContext()) == MobileShopAuthType.ANONYMOUS
                && "active_ask".equals(ServiceUtils.getAnonymousType(getContext()))
                && !mRequestBody.getCart().isAnonymousConfirmed()) {
            // An anonymous session in "active_ask" mode must first confirm the cart; until then no
            // header is added and the caller gets AuthRequiredException.
            throw new AuthRequiredException("Anonymous confirmation required");
        } else {
            super.addAuthenticationHeader();
        }
    }

    @Override
    protected boolean isAuthenticationRequired() {
        // AUTH_NONE and any unknown value fall to the default branch.
        switch (mAuthType) {
            case AUTH_OPTIONAL:
                switch (MobileShopSession.getAuthType(getContext())) {
                    case ANONYMOUS:
                        // In "active_ask" mode an anonymous session does not authenticate on its
                        // own; any other anonymous mode always does.
                        return !"active_ask".equals(ServiceUtils.getAnonymousType(getContext()));
                }
                // For non-anonymous sessions the price is loaded authenticated only when a session
                // exists.
                return MobileShopSession.isAuthenticated(getContext());
            case AUTH_ANON:
            case AUTH_LOGIN:
            case AUTH_TCONNECT:
            case AUTH_REQUIRED:
                return true;
            default:
                // Even AUTH_NONE authenticates when the session demands dynamic content.
                if (MobileShopSession.isDynamicContentRequired(getContext())) {
                    return true;
                } else {
                    return false;
                }
        }
    }

    @Override
    protected CartPriceResponse createResponseObject(BaseHttpResponse response) {
        return GsonUtils.getGson().fromJson(response.getBody(), CartPriceResponse.class);
    }

}

/*
 * Decides whether quick buy may be offered by running a fixed chain of checks: the quick-buy
 * feature, login state, cart contents, voucher and account fields. The checks share one instance
 * flag that starts true. Each check can only keep that flag or clear it, so once it is false it
 * stays false for the rest of the chain. The flag is never reset, which means a reused instance
 * would keep an earlier false. QuickCheckoutPaymentMethodManager avoids this by creating a new
 * validator for each call.
 */
package de.rendavia.mticket.buyticket.payment;

import androidx.annotation.NonNull;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.model.cartprice.Cart;
import de.rendavia.mticket.model.cartprice.CartPriceResponse;
import de.rendavia.mticket.session.MobileShopAuthType;

class QuickBuyValidator {

    private boolean isQuickBuyAvailable = true;

    /**
     * An empty cart passes. A cart with more than one product fails. A cart with exactly one
     * product passes only if that product is the one being quick-bought; for example, a cart
     * holding only "A" fails when the identifier is "B".
     */
    private boolean validateCartContent(Cart cart, String productIdentifier) {
        int amountOfItems = cart.getProducts().size();
        return amountOfItems > 0 ?
                amountOfItems > 1 ? false : isGuidAlreadyInCart(cart, productIdentifier) :
                true;
    }

    private void validateHasAccountFields(@NonNull CartPriceResponse cartPriceResponse) {
        isQuickBuyAvailable = isQuickBuyAvailable ? !cartPriceResponse.hasAccountFields() : false;
    }

    private void validateHasVoucher(Cart cart) {
        isQuickBuyAvailable = isQuickBuyAvailable ? !cart.hasVoucher() : false;
    }

    private boolean isGuidAlreadyInCart(Cart cart, String productIdentifier) {
        return cart.getProduct(productIdentifier) != null;
    }

    private void validateLicenseCart(Cart cart, String productToPerformQuickCheckout) {
        if (isQuickBuyAvailable) {
            if (BackendManager.getActiveBackend().hasFeatureShoppingCart()) {
                isQuickBuyAvailable = validateCartContent(cart, productToPerformQuickCheckout);
            } else {
                isQuickBuyAvailable = true;
            }
        }
    }

    private void validateLicenseQuickCheckout() {
        isQuickBuyAvailable = isQuickBuyAvailable ? BackendManager.getActiveBackend().hasFeatureQuickBuy() : false;
    }

    private void validateLoggedIn(MobileShopAuthType authType, boolean anonymousPurchasePreferEserviceLogin, String startupLoginMode) {
        // Authorized users pass. Anyone else fails unless anonymous purchase is preferred, the
        // backend supports it and the startup login mode is not "none". startupLoginMode is only
        // dereferenced once the earlier conditions are met.
        if (isQuickBuyAvailable && authType != MobileShopAuthType.AUTHORIZATION
                && (!anonymousPurchasePreferEserviceLogin || !BackendManager.getActiveBackend().hasFeatureAnonymousPurchase() || startupLoginMode.equals("none"))) {
            isQuickBuyAvailable = false;
        }
    }

    boolean isQuickBuyAvailable(MobileShopAuthType authType, boolean anonymousPurchasePreferEserviceLogin,
                                String productToPerformQuickCheckout, @NonNull CartPriceResponse cartPriceResponse, String startupLoginMode) {
        // The order matters only in that each check reads the flag left by the previous ones. Both
        // cart checks read cartPriceResponse.getCart().
        validateLicenseQuickCheckout();
        validateLoggedIn(authType, anonymousPurchasePreferEserviceLogin, startupLoginMode);
        validateLicenseCart(cartPriceResponse.getCart(), productToPerformQuickCheckout);
        validateHasVoucher(cartPriceResponse.getCart());
        validateHasAccountFields(cartPriceResponse);

        return isQuickBuyAvailable;
    }
}

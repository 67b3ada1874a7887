/*
 * Holds the product from a contingent registration reply; the field has no setter, so only
 * deserialization fills it, and getProduct returns null until then.
 */
package de.rendavia.mticket.model.contingent;

import de.rendavia.mticket.model.cartprice.CartProduct;

/**
 * Answer to a contingent registration: the product with the contingent params the server
 * assigned, which are copied into the cart product.
 */
public class ContingentRegistrationResponse {
    private CartProduct product;

    public CartProduct getProduct() {
        return product;
    }
}

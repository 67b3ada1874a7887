/*
 * A plain holder that pairs a CartProduct with a string identifier, set and read only through its
 * getters and setters, with no checks on either value.
 */
package de.rendavia.mticket.model.product;

import de.rendavia.mticket.model.cartprice.CartProduct;

public class ProductPreset {

    private CartProduct cartProduct;
    private String identifier;

    public CartProduct getCartProduct() {
        return cartProduct;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setCartProduct(final CartProduct product) {
        cartProduct = product;
    }

    public void setIdentifier(final String id) {
        identifier = id;
    }
}

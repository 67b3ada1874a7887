package de.rendavia.mticket.model.product;

/**
 * This class is technology agnostic if it's a {@link JsonProductIdentifierTickeos} or a
 * {@link ProductIdentifier} object.
 * This is just a general identification which can be provided for a {@link BaseProduct}
 * and a {@link de.rendavia.mticket.model.cartprice.CartProduct}.
 */
public interface StandardProductIdentification {
    /**
     * May return any ProductIdentifier subtype, TICKeos or external.
     */
    ProductIdentifier getProductIdentifier();
}

/*
 * Supplies a CartContext, clears it, and says whether it is shared.
 */
package de.rendavia.mticket.fragment.context;

public interface CartContextProvider {

    void clearCartContext();

    CartContext getCartContext();

    boolean isGlobal();
}

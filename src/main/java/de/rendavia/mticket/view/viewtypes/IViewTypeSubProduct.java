/*
 * Exposes the product a sub-product view type has chosen and its nested field handler.
 */
package de.rendavia.mticket.view.viewtypes;

import de.rendavia.mticket.model.product.ProductIdentifier;
import de.rendavia.mticket.view.FieldHandler;

public interface IViewTypeSubProduct {
    ProductIdentifier getChosenProductIdentifier();

    FieldHandler getSubFieldHandler();
}

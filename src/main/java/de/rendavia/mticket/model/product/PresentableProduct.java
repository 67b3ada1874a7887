package de.rendavia.mticket.model.product;

import java.util.List;

/**
 * A product that can be shown and bought, exposing its identifier, a matching name and its input
 * layout.
 */
public interface PresentableProduct extends StandardProductIdentification {

    /**
     * Returns the name which can be used to match this product against another CartProduct object.
     */
    String getTicketMatchingName();

    /**
     * Returns the layout blocks with the required input fields to buy this product.
     */
    List<BaseLayoutBlock> getLayoutBlocks();
}

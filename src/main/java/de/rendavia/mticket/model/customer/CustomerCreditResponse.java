/*
 * Wraps the layout blocks of a credit reply; the list is whatever the JSON held, and it may be
 * null.
 */
package de.rendavia.mticket.model.customer;

import de.rendavia.mticket.model.product.BaseLayoutBlock;

import java.util.List;

/**
 * The customer's credit balance as layout blocks to display.
 */
public class CustomerCreditResponse {
    private List<BaseLayoutBlock> layout_blocks;

    public CustomerCreditResponse() {
    }

    public List<BaseLayoutBlock> getLayoutBlocks() {
        return layout_blocks;
    }
}

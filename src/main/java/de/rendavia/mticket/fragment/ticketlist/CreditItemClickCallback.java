/*
 * Callback that passes a clicked credit row's product to its handler.
 */
package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.model.product.BaseProduct;

interface CreditItemClickCallback {
    public void onClick(BaseProduct product);
}

/*
 * Lets the ticket list host show the product, external product and receipt screens that a row's
 * option items create.
 */
package de.rendavia.mticket.fragment.ticketlist;

import de.rendavia.mticket.buyticket.product.ExternalProductFragment;
import de.rendavia.mticket.buyticket.product.ProductFragment;
import de.rendavia.mticket.fragment.receipt.ReceiptFragment;

public interface TicketViewHolderCallback {
    void showProductFragment(ProductFragment fragment);

    void showExternalProductFragment(ExternalProductFragment fragment);

    void showReceiptFragment(ReceiptFragment fragment);
}

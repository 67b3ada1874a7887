/*
 * Groups a list of payments into categories for display, by whether each is stored.
 * categorizePayments filters the list and adds each payment to the first category whose name
 * matches, creating the category if none does. Categories keep the order in which their first
 * payment appeared.
 */
package de.rendavia.mticket.buyticket.payment;

import android.content.Context;

import de.rendavia.mticket.model.payment.Payment;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class PaymentCategorieCreator {

    private static final String TAG = "PaymentCategorieCreator";

    private PaymentCategorieCreator() {
        // nothing to do
    }

    /**
     * Matching is done by the localized name from getCategoryName, so a payment lands in an
     * existing category only when the names are equal.
     */
    private static void addPaymentToCategory(final Context context, final List<PaymentCategory> categories, final Payment payment) {
        String categoryName = getCategoryName(context, payment);
        boolean used = false;
        // check if there's already the required categorie
        for (PaymentCategory cat : categories) {
            if (cat.getCategorieName().equals(categoryName)) {
                used = true;
                cat.addPayment(payment);
                break;
            }
        }

        // no categorie was found corresponding to the current payment -> so new one must be added
        if (used == false) {
            PaymentCategory newCategorie = new PaymentCategory(categoryName);
            newCategorie.addPayment(payment);
            categories.add(newCategorie);
        }
    }

    /**
     * A payment is kept if unstored ones are wanted, or if it is storable standalone or already
     * stored; for example, [unstored A, stored B, unstored C] with showUnstoredPayments true gives
     * [possible: A, C] and [stored: B]. A null list or null entries yield no categories for them,
     * so the result may be empty but is never null.
     */
    public static ArrayList<PaymentCategory> categorizePayments(Context context, final boolean showUnstoredPayments, List<Payment> paymentList) {
        ArrayList<PaymentCategory> categories = new ArrayList<>();

        //if there are Payments at all, go through them
        if (paymentList != null) {
            for (Payment payment : paymentList) {
                if (payment != null && (showUnstoredPayments || payment.isStorableStandalone() || payment.isStored())) {
                    PaymentCategorieCreator.addPaymentToCategory(context, categories, payment);
                }
            }
        }

        return categories;
    }

    private static String getCategoryName(Context context, final Payment payment) {
        if (payment.isStored()) {
            return context.getString(R.string.stored_payments);
        } else {
            return context.getString(R.string.possible_payments);
        }
    }
}

/*
 * Handles a click on a credit product. When the credit is purchasable and a product is given, it
 * opens the product screen tagged with origin "credit". Otherwise it either launches the
 * configured journey planner or shows a dialog explaining why the credit cannot be bought, and
 * records that message as an error event.
 */
package de.rendavia.mticket.buyticket.product;

import androidx.appcompat.app.AlertDialog;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.internal.TickeosLibraryInternal;
import de.rendavia.mticket.model.product.BaseProduct;
import de.rendavia.mticket.tracking.Tracking;
import de.tickeos.mobile.android.R;

public class CreditClickedHandler {

    private static final String TAG = "CreditClickedHandler";

    private CreditClickedHandler() {
    }

    /**
     * The product screen opens only when the credit is purchasable and a product is given;
     * otherwise a message explains why it is not purchasable.
     */
    public static void onCreditClicked(boolean purchasable, BaseProduct baseProduct, TickeosActivity activity) {
        if (baseProduct != null && purchasable) {
            final ProductFragment productFragment = new ProductFragment(baseProduct.getProductIdentifier(), null);
            productFragment.initArguments().putString("origin", "credit");
            activity.getEosFragmentManager().performFragmentTransaction(productFragment, "ProductFragment");
        } else {
            // A product that is purchasable via the timetable gets a more specific message. The
            // generic message covers every other case, including a null product.
            int stringResourceId = R.string.tickeos_credit_notpurchasable_msg;

            if (baseProduct != null && baseProduct.isPurchasableViaTimetable()) {
                stringResourceId = R.string.tickeos_credit_notpurchasable_timetable_msg;
            }

            // open the journey planner instead of showing a message, if one is configured
            if (baseProduct != null && baseProduct.isPurchasableViaTimetable()
                    && TickeosLibraryInternal.getJourneyPlannerIntent() != null) {
                TickeosLibraryInternal.startJourneyPlannerActivity(activity,
                        TickeosLibraryInternal.getJourneyPlannerIntent());
                // Here -1 marks that the journey planner has replaced the message, so no dialog is
                // shown and no error is tracked.
                stringResourceId = -1;
            } 
			
            if (stringResourceId != -1) {
                new AlertDialog.Builder(activity)
                        .setMessage(stringResourceId)
                        .setNeutralButton(R.string.dialog_set, null)
                        .show();
                // The tracked text is the same string resource that the dialog shows, resolved
                // through the application context.
                Tracking.getTracker().trackErrorEvent("global",
                        activity.getApplicationContext().getString(stringResourceId));
            }
        }
    }
}

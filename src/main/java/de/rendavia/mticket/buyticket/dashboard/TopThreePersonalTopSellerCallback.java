/*
 * Receives the top three personal top-seller entries loaded by a background task.
 */
package de.rendavia.mticket.buyticket.dashboard;

import de.rendavia.mticket.model.product.BasePersonalTopSeller;

import java.util.List;

public interface TopThreePersonalTopSellerCallback {
    void onTopThreePersonalTopSellerCallback(List<BasePersonalTopSeller> basePersonalTopSellerList);
}

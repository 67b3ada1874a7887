/*
 * Receives the credit list loaded by a background database task.
 */
package de.rendavia.mticket.buyticket.dashboard;

import de.rendavia.mticket.model.credit.CreditInfo;

import java.util.List;

public interface CreditsLoadedCallback {
    void onCreditsLoaded(List<CreditInfo> creditInfoList);
}

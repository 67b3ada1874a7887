/*
 * Receives the current nearest beacon during inspection, and a notice once every beacon has
 * expired.
 */
package de.rendavia.mticket.beacon;

public interface BeaconTicketInspectionListener {

    void onTicketInspectionInProgress(BeaconScanResult beaconScanResult);

    void onTicketInspectionFinished();
}

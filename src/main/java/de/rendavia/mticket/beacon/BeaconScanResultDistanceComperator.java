/*
 * Orders beacon scan results by ascending estimated distance, so sorting puts the nearest first;
 * equal distances compare as equal.
 */
package de.rendavia.mticket.beacon;

import java.util.Comparator;

public class BeaconScanResultDistanceComperator implements Comparator<BeaconScanResult> {

    @Override
    public int compare(BeaconScanResult lhs, BeaconScanResult rhs) {
        if (lhs.getDistance() < rhs.getDistance()) {
            return -1;
        }
        else if (lhs.getDistance() > rhs.getDistance()) {
            return 1;
        }
        return 0;
    }
}

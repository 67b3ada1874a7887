/*
 * Declares a fragment's log tag and scan-result key, both built from the class name, and marks it
 * as needing no authentication.
 */
package de.rendavia.mticket.barcodescanner;

import de.rendavia.mticket.BaseFragment;

public class BarcodeScannerFragment extends BaseFragment {

    public static final String TAG = BarcodeScannerFragment.class.getSimpleName();

    public static final String KEY_SCAN_RESULT = BarcodeScannerFragment.class.getName() + ".SCAN_RESULT";

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }

}

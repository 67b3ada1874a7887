package de.rendavia.mticket.buyticket.product;

import android.app.Activity;

/**
 * Supplied by the host app to handle products that are sold outside the library (filter
 * strings). Registered with {@code TickeosLibrary.addExternalProductReceiver}.
 */
public interface ExternalProductReceiver {

    /**
     * @param activity the activity the product was selected in
     * @param path     the filter string of the product
     * @param service  the service the filter string belongs to
     * @return true if the receiver has handled the product
     */
    boolean onProductSelected(Activity activity, String path, String service);
}

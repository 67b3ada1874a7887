package de.rendavia.mticket.barcodescanner;

import android.graphics.Bitmap;

/**
 * Class to provide dummy barcode generation on devices where barcode generation cannot be used.
 *
 */
public class BarcodeGeneratorAccessor {

    private static final String TAG = BarcodeGeneratorAccessor.class.getSimpleName();

    private BarcodeGeneratorAccessor() {
    }

    public static Bitmap getAztecBarcodeBitmap(byte[] barcodeData) {
        // Always a blank 300x300 ARGB_8888 bitmap; barcodeData is ignored, so no barcode content
        // is ever drawn.
        return Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    }
}

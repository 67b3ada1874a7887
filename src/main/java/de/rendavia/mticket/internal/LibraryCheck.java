/*
 * Reports which optional third-party libraries are present at runtime, as a text summary with a
 * check mark and version, or a cross, for each library. A library counts as present if one known
 * class can be loaded by name. Version strings come from accessor classes for each library. The
 * LIBRARIES map links display names to these probe class names and sets both the order and the
 * content of the summary.
 */
package de.rendavia.mticket.internal;

import android.content.Context;

import de.rendavia.mticket.cardio.CardIoAccessor;
import de.rendavia.mticket.magnes.MagnesAccessor;
import de.rendavia.mticket.matomo.MatomoAccessor;
import de.rendavia.mticket.secureticketing.SecureTicketingAccessor;

import java.util.LinkedHashMap;
import java.util.Map;

public class LibraryCheck {

    public static final Map<String, String> LIBRARIES;

    public static final String MATOMO = "Matomo";
    public static final String MATOMO_CLASS = "org.matomo.sdk.Matomo";

    public static final String CARDIO = "card.io";
    public static final String CARDIO_CLASS = "io.card.payment.CardIOActivity";

    public static final String PAYPAL_MAGNES = "Paypal Magnes";
    public static final String PAYPAL_MAGNES_CLASS = "com.paypal.android.lib.riskcomponent.RiskComponent";

    public static final String BARCODE_SCANNER = "Barcode Scanner";
    public static final String BARCODE_SCANNER_CLASS = "com.journeyapps.barcodescanner.CameraPreview";

    public static final String SECURE_TICKETING = "Secure Ticketing";
    public static final String SECURE_TICKETING_CLASS = "com.gide.android.smt.SmtController";

    public static final String GOOGLE_PAY = "Google Pay";
    public static final String GOOGLE_PAY_CLASS = "com.google.android.gms.wallet.PaymentDataRequest";

    static {
        // LinkedHashMap keeps insertion order, so getLibraryInfo lists the libraries in the order
        // of the puts below.
        LIBRARIES = new LinkedHashMap<>();
        LIBRARIES.put(MATOMO, MATOMO_CLASS);
        LIBRARIES.put(CARDIO, CARDIO_CLASS);
        LIBRARIES.put(PAYPAL_MAGNES, PAYPAL_MAGNES_CLASS);
        LIBRARIES.put(BARCODE_SCANNER, BARCODE_SCANNER_CLASS);
        LIBRARIES.put(SECURE_TICKETING, SECURE_TICKETING_CLASS);
        LIBRARIES.put(GOOGLE_PAY, GOOGLE_PAY_CLASS);
    }

    /**
     * Class.forName loads and initializes the class. A missing class or failed linkage returns
     * false, but other errors, such as a failing static initializer, propagate.
     */
    public static boolean isEnabled(String clsName) {
        try {
            Class.forName(clsName);
            return true;
        } catch (ClassNotFoundException | UnsatisfiedLinkError | NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Every entry starts with a newline, so a non-empty result begins with one, for example
     * "\nMatomo ✔ <version>\ncard.io ❌".
     */
    public static String getLibraryInfo(Context context) {
        StringBuilder libraryInfo = new StringBuilder();
        for (Map.Entry<String, String> entry : LIBRARIES.entrySet()) {
            libraryInfo.append("\n")
                    .append(entry.getKey()).append(" ");

            // getVersion is looked up by display name, not by class name.
            if (LibraryCheck.isEnabled(entry.getValue())) {
                libraryInfo.append("\u2714").append(" ")
                        .append(LibraryCheck.getVersion(context, entry.getKey()));
            } else {
                libraryInfo.append("\u274c"); // error icon emoji
            }
        }
        return libraryInfo.toString();
    }

    /**
     * Barcode Scanner and Google Pay have no branch here, so they get "" and their summary line
     * ends with the check mark and a trailing space.
     */
    public static String getVersion(Context context, String libraryName) {
        if (MATOMO.equals(libraryName)) {
            return MatomoAccessor.getLibVersion();
        }

        if (CARDIO.equals(libraryName)) {
            return CardIoAccessor.getLibVersion();
        }

        if (PAYPAL_MAGNES.equals(libraryName)) {
            return MagnesAccessor.getLibVersion();
        }

        if (SECURE_TICKETING.equals(libraryName)) {
            // Only Secure Ticketing needs the context, to get its accessor instance; the other
            // versions are read statically.
            return SecureTicketingAccessor.getInstance(context).getLibVersion();
        }

        return "";
    }
}

/*
 * Offers the biometric confirmation entry points without doing any biometric work: the constructor
 * keeps nothing, and both authentication checks report false.
 */
package de.rendavia.mticket.biometric;

import android.content.Context;

import androidx.annotation.NonNull;

import de.rendavia.mticket.fragment.login.purchase.PurchaseConfirmationLoginFragment;

public class BiometricConfirmationAccessor {

    public BiometricConfirmationAccessor(@NonNull final Context context, @NonNull final PurchaseConfirmationLoginFragment purchaseConfirmationLoginFragment) {

    }

    public void showBiometricPrompt() {
        // Any call to show the prompt fails at once with an unchecked exception, so callers must
        // not reach it.
        throw new RuntimeException("License mobileShop.BiometricConfirmation not activated");
    }

    public static boolean isAuthenticationSuccessful(@NonNull final Context context) {
        return false;
    }

    public boolean isAuthenticationSuccessful() {
        return false;
    }

}

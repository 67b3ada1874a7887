/*
 * Stands in for a card scanner: it reports itself inactive and without permissions, so callers
 * that check first never start a scan. The start, dialog and result methods have no effect.
 */
package de.rendavia.mticket.cardio;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import de.rendavia.mticket.view.FieldHandler;

/**
 * Access to the card.io credit card scanner. card.io is not part of this build, so the scanner is
 * never activated and every method returns a fixed value or does nothing.
 */
public class CardIoAccessor {

    @SuppressWarnings("unused")
    private static final String TAG = CardIoAccessor.class.getSimpleName();

    private CardIoAccessor() {
    }

    public static boolean isActivated() {
        return false;
    }

    public static String getLibVersion() {
        return "";
    }

    /**
     * Starts no activity, so no result for requestCode ever arrives.
     */
    public static void startCardIo(Fragment fragment, int requestCode) {
    }

    /**
     * Always false, so no scan is ever started.
     */
    public static boolean requiredPermissionsGranted(Fragment fragment, int requestCode, boolean requestPermissions) {
        return false;
    }

    public static void showPermissionRationaleDialog(Activity activity, int requestCode) {
    }

    /**
     * Leaves the field handler untouched, so no card data is ever filled in from here.
     */
    public static void handleResult(Intent data, FieldHandler fieldHandler) {
    }

}

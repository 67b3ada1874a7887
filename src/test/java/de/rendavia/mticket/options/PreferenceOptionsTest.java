/*
 * Opens the services menu through AccountMenuFlow with chosen licences and permissions. It checks
 * that the preference rows show their state and write it to SharedPrefs when clicked. checkbox
 * finds a row by its label text and climbs to the ancestor holding the info_checkbox, so a test
 * can read the checked state before and after the clicks.
 */
package de.rendavia.mticket.options;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.rendavia.mticket.TickeosActivity;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.rendavia.mticket.testutil.AccountMenuFlow;
import de.rendavia.mticket.testutil.ShopTestCase;
import de.tickeos.mobile.android.R;

/** Job 33: the preference rows of the services menu store what they show. */
@RunWith(RobolectricTestRunner.class)
public class PreferenceOptionsTest extends ShopTestCase {

    @Test
    public void geolocationAndGuestPrefillAreToggled() {
        licensed("mobileShop.StationLocator", "mobileShop.GuestCheckout", "mobileShop.PrefillCustomerDataGuestCheckout");
        // With coarse location granted the location row starts checked, while the guest prefill
        // row starts unchecked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TickeosActivity activity = AccountMenuFlow.openServices(AccountMenuFlow.start());
        assertTrue(checkbox(activity, R.string.tickeos_option_location).isChecked());
        assertFalse(checkbox(activity, R.string.prefill_customer_data_at_unregistered_purchase_summary_title).isChecked());

        // Each click on a row toggles its checkbox and the preference behind it.
        AccountMenuFlow.clickOption(activity, activity.getString(R.string.tickeos_option_location));
        AccountMenuFlow.clickOption(activity, activity.getString(R.string.prefill_customer_data_at_unregistered_purchase_summary_title));

        // The defaults passed are the opposite of the expected values (true for location, false
        // for prefill), so each assertion passes only if the click really wrote the preference.
        assertFalse(SharedPrefs.readBoolean(app, MobileShopPrefKey.CHECKBOX_STATION_GEOLOCATION, true));
        assertTrue(SharedPrefs.readBoolean(app, MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false));
        // The checkboxes are read again after the clicks, so the screen must show the stored
        // values and not only keep them in SharedPrefs.
        assertFalse(checkbox(activity, R.string.tickeos_option_location).isChecked());
        assertTrue(checkbox(activity, R.string.prefill_customer_data_at_unregistered_purchase_summary_title).isChecked());
    }

    @Test
    public void biometricConfirmationIsNotOfferedWithoutABiometricLibrary() throws Exception {
        licensed("mobileShop.BiometricConfirmation", "mobileShop.StationLocator");
        // Both permissions are granted, so a missing biometric row cannot be put down to a missing
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.USE_BIOMETRIC, Manifest.permission.ACCESS_COARSE_LOCATION);
        TickeosActivity activity = AccountMenuFlow.openServices(AccountMenuFlow.start());
        View shown = activity.getWindow().getDecorView();
        // The location row being present shows the menu was drawn, so the absent biometric row
        // below is not just an empty screen.
        assertNotNull(AccountMenuFlow.findText(shown, activity.getString(R.string.tickeos_option_location)));
        assertNull(AccountMenuFlow.findText(shown, activity.getString(R.string.tickeos_option_biometric)));
    }

    private static CompoundButton checkbox(TickeosActivity activity, int text) {
        View row = AccountMenuFlow.findText(activity.getWindow().getDecorView(), activity.getString(text));
        // Climbs from the label until the subtree holds the info_checkbox; it expects such an
        // ancestor to exist and would throw at the top of the tree otherwise.
        while (row.findViewById(R.id.info_checkbox) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.info_checkbox);
    }
}

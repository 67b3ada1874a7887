/*
 * Copies settings from an older preferences file into the current SharedPrefs store, then deletes
 * it. doPrefUpgrade works only when the "mTicketPreferences" XML file exists under the app's
 * shared_prefs folder. It reads every stored entry through getOldReadableInstance and matches each
 * key against a PrefLabel key. Each match is written to a MobileShopPrefKey with the same value
 * type. Afterwards the old file and the "TickeosPreferences" file are deleted, so later calls find
 * nothing and do no work.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;

import java.io.File;
import java.util.Map;

/**
 * Class to migrate old data to the new SharedPreferences behaviour.
 */
public class SharedPrefsUpgrade {

	private static final String TAG = "SharedPrefsUpgrade";

	/**
	 * old PREF FILE
	 */
	private static final String OLD_SHARED_PREF_FILE = "mTicketPreferences";
	/**
	 * This file is never read here; it is only deleted, and only when the newer legacy file was
	 * found as well.
	 */
	private static final String VERY_OLD_SHARED_PREF_FILE = "TickeosPreferences";

	/**
	 * Maps each legacy label to the key string it had in the old file. Labels without a branch in
	 * doPrefUpgrade are not copied, for example CUSTOMER_LOGGED_IN, the COLLAPSED_* groups and
	 * PURCHASE_IN_PROGRESS. Their values are lost when the file is deleted.
	 */
	public enum PrefLabel {
		CUSTOMER_LANGUAGE("language"),
		TICKEOS_INSTANCE("tickeos_instance"),
		CUSTOMER_LOGIN_TIMESTAMP("login_timestamp"),
		CUSTOMER_LOGGED_IN("logged_in"),
		CUSTOMER_STAY_LOGGED_IN("stay_logged_in"),
		CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN("confirm_stay_logged_in"),
		CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN("confirm_logged_in"),
		CUSTOMER_USERNAME("username"),
		CUSTOMER_PASSWORD("password"),
		CUSTOMER_PURCHASE_CONFIRM_USERNAME("confirm_username"),
		CUSTOMER_PURCHASE_CONFIRM_PASSWORD("confirm_password"),
		LAST_TICKET_SYNC("last_ticket_sync"),
		LAST_PRODUCT_SYNC("last_product_sync"),
		LAST_MANIFEST_SYNC("last_manifest_sync"),
		SERVER_TIME_OFFSET("server_time_offset"),
		LAST_ACTIVE_TAB("last_active_tab"),
		LAST_ACTIVE_PRODUCT_TAB("last_active_product_tab"),
		KEEP_INVALID_TICKETS_SEC("keep_invalid_tickets_in_seconds"),
		KEEP_CURRENT_TICKETS_SEC("keep_current_tickets_in_seconds"),
		COLLAPSED_SERVICE_GROUPS("collapsed_service_groups"),
		COLLAPSED_INFO_GROUPS("collapsed_info_groups"),
		COLLAPSED_PAYMENT_GROUPS("collapsed_payment_groups"),
		COLLAPSED_PRODUCT_GROUPS("collapsed_product_groups"),
		SHOW_VALIDITY_HINT("show_validity_hint"),
		PURCHASE_IN_PROGRESS("purchase_in_progress"),
		ANONYMOUS_TYPE("anonymous_type"),
		DEFAULT_PAYMENT_METHOD_SETTABLE("default_payment_method_settable");

		String key;

		PrefLabel(String key) {

			this.key = key;
		}
	}

	private SharedPrefsUpgrade() {

	}

	/**
	 * A null or missing file is ignored. A failed delete is only logged, so the legacy file stays
	 * on disk and the next doPrefUpgrade call migrates its values again.
	 */
	private static void deleteFile(File file) {

		if (file != null && file.exists()) {

			boolean success = file.delete();

			if (!success) {
				LogCat.e(TAG, "Failed to delete old SharedPreferences File.");
			}
		}
	}

	/**
	 * Migrates possible deprecated data from old Shared Preferences to new shared Preferences
	 */

	public static void doPrefUpgrade(@NonNull final Context context) {

		// The raw file on disk is checked, not a SharedPreferences instance, so the migration runs
		// only when legacy data was actually written.
		final File old_shared_pref = getFile(context, "/shared_prefs/", OLD_SHARED_PREF_FILE + ".xml");

		if (existsFile(old_shared_pref)) {

			LogCat.e(TAG, "PrefUpgradeRequired " + old_shared_pref.getPath() + " found");

			SharedPreferences sharedPreferences = getOldReadableInstance(context);

			// Every entry is tested against every branch through separate if statements. The casts
			// expect the type the old code stored. A value stored with a different type throws
			// ClassCastException, which ends the migration before any file is deleted.
			for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {

				final String label = entry.getKey();
				LogCat.v(TAG, "upgrade Label: " + label);

				//upgrade sharedPref values

				if (label.equals(PrefLabel.ANONYMOUS_TYPE.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.ANONYMOUS_TYPE, (String) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_LANGUAGE.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_LANGUAGE, (String) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_LOGIN_TIMESTAMP.key)) {

					SharedPrefs.saveLong(context, MobileShopPrefKey.CUSTOMER_LOGIN_TIMESTAMP, (Long) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_PASSWORD.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_PASSWORD, (String) entry.getValue());
				}

				// The legacy confirm labels go to keys with different names: "confirm_logged_in"
				// becomes CUSTOMER_CONFIRMED_PURCHASE and "confirm_stay_logged_in" becomes
				// CHECKBOX_CONFIRM_PURCHASE.
				if (label.equals(PrefLabel.CUSTOMER_PURCHASE_CONFIRM_LOGGED_IN.key)) {

					SharedPrefs.saveBoolean(context, MobileShopPrefKey.CUSTOMER_CONFIRMED_PURCHASE, (Boolean) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_PURCHASE_CONFIRM_STAY_LOGGED_IN.key)) {

					SharedPrefs.saveBoolean(context, MobileShopPrefKey.CHECKBOX_CONFIRM_PURCHASE, (Boolean) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_STAY_LOGGED_IN.key)) {

					SharedPrefs.saveBoolean(context, MobileShopPrefKey.CHECKBOX_LOGIN, (Boolean) entry.getValue());
				}

				if (label.equals(PrefLabel.CUSTOMER_USERNAME.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.CUSTOMER_USERNAME, (String) entry.getValue());
				}

				if (label.equals(PrefLabel.DEFAULT_PAYMENT_METHOD_SETTABLE.key)) {

					SharedPrefs.saveBoolean(context, MobileShopPrefKey.DEFAULT_PAYMENT_METHOD_SETTABLE, (Boolean) entry.getValue());
				}

				if (label.equals(PrefLabel.KEEP_CURRENT_TICKETS_SEC.key)) {

					SharedPrefs.saveInteger(context, MobileShopPrefKey.KEEP_CURRENT_TICKETS_SEC, (Integer) entry.getValue());
				}

				if (label.equals(PrefLabel.KEEP_INVALID_TICKETS_SEC.key)) {

					SharedPrefs.saveInteger(context, MobileShopPrefKey.KEEP_INVALID_TICKETS_SEC, (Integer) entry.getValue());
				}

				if (label.equals(PrefLabel.LAST_ACTIVE_TAB.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.LAST_ACTIVE_TAB, (String) entry.getValue());
				}

				if (label.equals(PrefLabel.LAST_ACTIVE_PRODUCT_TAB.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.LAST_ACTIVE_PRODUCT_TAB, (String) entry.getValue());
				}

				if (label.equals(PrefLabel.LAST_MANIFEST_SYNC.key)) {

					SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
				}

				// The legacy product sync time is also written to LAST_MANIFEST_SYNC. getAll()
				// returns a map with no guaranteed order, so if both "last_manifest_sync" and
				// "last_product_sync" exist, the entry handled last decides the stored value.
				if (label.equals(PrefLabel.LAST_PRODUCT_SYNC.key)) {

					SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_MANIFEST_SYNC, (Long) entry.getValue());
				}

				if (label.equals(PrefLabel.LAST_TICKET_SYNC.key)) {

					SharedPrefs.saveLong(context, MobileShopPrefKey.LAST_TICKET_SYNC, (Long) entry.getValue());
				}

				if (label.equals(PrefLabel.SERVER_TIME_OFFSET.key)) {

					SharedPrefs.saveLong(context, MobileShopPrefKey.SERVER_TIME_OFFSET, (Long) entry.getValue());
				}

				if (label.equals(PrefLabel.SHOW_VALIDITY_HINT.key)) {

					SharedPrefs.saveBoolean(context, MobileShopPrefKey.SHOW_VALIDITY_HINT, (Boolean) entry.getValue());
				}

				if (label.equals(PrefLabel.TICKEOS_INSTANCE.key)) {

					SharedPrefs.saveString(context, MobileShopPrefKey.TICKEOS_INSTANCE, (String) entry.getValue());
				}

			}

			//if finished delete currentFile
			deleteFile(old_shared_pref);

			// The older file is deleted only inside this branch, so it is removed only when the
			// mTicketPreferences file also existed.
			final File very_old_shared_pref = getFile(context, "/shared_prefs/", VERY_OLD_SHARED_PREF_FILE + ".xml");
			deleteFile(very_old_shared_pref);
		}
	}

	private static boolean existsFile(File f) {

		return f != null && f.exists();
	}

	private static File getFile(Context context, String path, String filename) {

		// The path is plain string concatenation of the app path, the folder and the file name, so
		// the folder argument needs its surrounding slashes.
		final String file_path = DeviceUtils.getAppPath(context) + path + filename;

		return new File(file_path);
	}

	/**
	 * Returns the old SharedPreferences instance.
	 *
	 * @return the old SharedPreferences instance
	 */
	private static SharedPreferences getOldReadableInstance(@NonNull Context context) {

		// The name is passed without ".xml" because Android adds that extension when it stores a
		// preferences file, so this opens the same file that getFile checked.
		return context.getSharedPreferences(OLD_SHARED_PREF_FILE, Context.MODE_PRIVATE);
	}


}

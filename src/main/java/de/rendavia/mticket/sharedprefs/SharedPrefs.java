/*
 * Stores app settings in one private SharedPreferences file, encrypting each value as a string
 * under its preference key and decrypting it on read. The typed save and read methods convert to
 * and from strings and go through saveString and readString, which handle the crypto and a null
 * context. Instances are used only to register or remove change listeners on the same file.
 */
package de.rendavia.mticket.sharedprefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.crypto.Crypto;
import de.rendavia.mticket.crypto.PrefsCryptoKey;

public class SharedPrefs {

    private static final int MODE = Context.MODE_PRIVATE;

    private static final String TAG = "SharedPrefs";

    /**
     * Name of the preferences file that every accessor opens; changing it makes values stored
     * earlier unreachable.
     */
    private static String mFilename = "mTicketPrefs";

    public static boolean contains(Context context, MobileShopPrefKey key) {
        return context != null && getReadableInstance(context).contains(key.getKey());
    }

    /**
     * The crypto key is built from the context and the preference key name, so a value can only be
     * decrypted under the same key name it was encrypted with.
     */
    private static String decrypt(Context ctx, String input, String key) {
        return Crypto.decrypt(input, new PrefsCryptoKey(ctx, key));
    }

    private static String encrypt(Context ctx, String input, String key) {
        return Crypto.encrypt(input, new PrefsCryptoKey(ctx, key));
    }

    @NonNull
    private static SharedPreferences getReadableInstance(@NonNull Context context) {
        return context.getSharedPreferences(mFilename, MODE);
    }

    @NonNull
    private static SharedPreferences.Editor getWritableInstance(@NonNull Context context) {
        return getReadableInstance(context).edit();
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so a value saved from a null
     * Boolean, stored as "null", reads back as false.
     */
    public static boolean readBoolean(Context context, MobileShopPrefKey key, boolean defaultValue) {
        return Boolean.parseBoolean(readString(context, key, String.valueOf(defaultValue)));
    }

    public static Float readFloat(Context context, MobileShopPrefKey key, float defaultValue) {
        Float resultValue;
        final String stringValue = readString(context, key, String.valueOf(defaultValue));
        try {
            // Stored text that is not a float, such as "null" from saving a null Float, falls back
            // to defaultValue instead of throwing.
            resultValue = Float.valueOf(stringValue);
        } catch (NumberFormatException e) {
            resultValue = defaultValue;
        }
        return resultValue;
    }

    public static Integer readInteger(Context context, MobileShopPrefKey key, int defaultValue) {
        Integer resultValue;
        final String stringValue = readString(context, key, String.valueOf(defaultValue));
        try {
            // Example: with defaultValue 5 and no stored entry, readString returns "5" and this
            // yields 5; a stored "abc" throws here and also yields 5.
            resultValue = Integer.valueOf(stringValue);
        } catch (NumberFormatException e) {
            resultValue = defaultValue;
        }
        return resultValue;
    }

    public static Long readLong(Context context, MobileShopPrefKey key, long defaultValue) {
        return Long.valueOf(readString(context, key, String.valueOf(defaultValue)));
    }

    public static String readString(Context context, MobileShopPrefKey key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }

        final String storedValue = getReadableInstance(context).getString(key.getKey(), defaultValue);
        // For a missing key getString returns defaultValue itself, which is handed back here
        // without being decrypted; a null default gives null.
        if (storedValue == null || storedValue.equals(defaultValue)) {
            return defaultValue;
        }

        return decrypt(context, storedValue, key.getKey());
    }

    public static void removeValue(Context context, MobileShopPrefKey key) {
        if (context != null) {
            // commit writes synchronously on the calling thread, and its success result is
            // ignored.
            getWritableInstance(context).remove(key.getKey()).commit();
        } else {
            LogCat.e(TAG, "removeValue called with context == null");
        }
    }

    /**
     * Every typed save stores String.valueOf(value), so a null argument is stored as the encrypted
     * text "null".
     */
    public static void saveBoolean(Context context, MobileShopPrefKey key, Boolean value) {
        saveString(context, key, String.valueOf(value));
    }

    public static void saveFloat(Context context, MobileShopPrefKey key, Float value) {
        saveString(context, key, String.valueOf(value));
    }

    public static void saveInteger(Context context, MobileShopPrefKey key, Integer value) {
        saveString(context, key, String.valueOf(value));
    }

    public static void saveLong(Context context, MobileShopPrefKey key, Long value) {
        saveString(context, key, String.valueOf(value));
    }

    public static void saveString(Context context, MobileShopPrefKey key, String value) {
        if (context != null) {

            // Only the value is encrypted; the preference key stays plain so it can be looked up
            // and removed.
            final String encryptedValue = encrypt(context, value, key.getKey());

            getWritableInstance(context).putString(key.getKey(), encryptedValue).commit();
        } else {
            LogCat.e(TAG, "saveString called with context == null");
        }
    }

    /**
     * Listeners get the plain key name, but the stored value is ciphertext, so reading it through
     * readString gives the plain value.
     */
    public void removeChangedListener(
            @NonNull Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getReadableInstance(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void setChangedListener(@NonNull Context context,
                                   SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getReadableInstance(context).registerOnSharedPreferenceChangeListener(listener);
    }
}

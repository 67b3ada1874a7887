/*
 * Keeps one lazily created instance that supplies client ids derived from the hashed device id. It
 * also turns Base64-encoded ticket tokens into Aztec barcode bitmaps. Initialisation finishes
 * inside the constructor, so isInitDone is true from the first getInstance call on. Init-done
 * listeners can be added and removed.
 */
package de.rendavia.mticket.secureticketing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import androidx.annotation.Nullable;

import de.rendavia.mticket.barcodescanner.BarcodeGeneratorAccessor;
import de.rendavia.mticket.helper.DeviceId;

import java.util.concurrent.CopyOnWriteArrayList;

public class SecureTicketingAccessor {
    private static final String TAG = "SecureTicketingAccessor";
    private static SecureTicketingAccessor sInstance;

    /**
     * A copy-on-write list lets listeners be added or removed while the list is being iterated,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<SecureTicketingInitDoneListener> mInitDoneListeners = new CopyOnWriteArrayList<>();

    @Nullable
    private String mTechnicalClientId;

    @Nullable
    private String mClientId;

    private boolean mIsInitDone;

    private SecureTicketingAccessor(Context context) {
        mClientId = DeviceId.getHashedDeviceId(context);
        // The technical id is the same hashed device id as the client id.
        mTechnicalClientId = mClientId;
        mIsInitDone = true;
    }

    /**
     * Only the context of the first call is used; later calls return the same instance whatever
     * context they pass.
     */
    public static SecureTicketingAccessor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecureTicketingAccessor(context);
        }
        return sInstance;
    }

    /**
     * Adds a {@link SecureTicketingInitDoneListener}
     *
     * @param listener instance
     * @return True (as specified by {@link List#add})
     */
    public boolean addInitDoneListener(SecureTicketingInitDoneListener listener) {
        if (listener == null) {
            // Null is rejected here instead of being stored in the list.
            throw new IllegalArgumentException("listener can not be null");
        }

        return mInitDoneListeners.add(listener);
    }

    /**
     * @return gets the hashed clientId
     */
    @Nullable
    public String getClientId() {
        return mClientId;
    }

    public byte[] getDynamicTicket(String encodedTicket) {
        // Uses the default Base64 flags; input that is not valid Base64 makes the Android decoder
        // throw IllegalArgumentException.
        return Base64.decode(encodedTicket, Base64.DEFAULT);

    }

    public Bitmap getDynamicTicketBitmap(String token) {
        // The decoded token bytes are used directly as the Aztec barcode content.
        byte[] bytes = getDynamicTicket(token);
        return BarcodeGeneratorAccessor.getAztecBarcodeBitmap(bytes);
    }

    /**
     * @return gets the technical clientId
     */
    @Nullable
    public String getTechnicalClientId() {
        return mTechnicalClientId;
    }

    public boolean isInitDone() {
        return mIsInitDone;
    }

    /**
     * Removes a {@link SecureTicketingInitDoneListener}
     *
     * @param listener instance
     * @return True (as specified by {@link List#remove})
     */
    public boolean removeInitDoneListener(SecureTicketingInitDoneListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener can not be null");
        }

        return mInitDoneListeners.remove(listener);
    }

    public String getLibVersion() {
        return "✘";
    }

    public void onInternetAvailable() {
    }

    /**
     * An interface to notify the done init process.
     */
    public interface SecureTicketingInitDoneListener {
        void onSecureTicketingInitDone();
    }
}

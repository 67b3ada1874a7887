/*
 * Both methods are inverses for the same CryptoKey, and each turns a failure into null after
 * logging the exception type and message. Callers must store the whole Base64 string, because the
 * IV at its start is needed to decrypt.
 */
package de.rendavia.mticket.crypto;

import android.util.Base64;

import de.rendavia.mticket.common.LogCat;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts strings for storage at rest: AES/CBC with PKCS5 padding and a random IV, keyed by the
 * SHA-256 of the {@link CryptoKey} bytes. The result is the Base64 of IV followed by ciphertext.
 */
public final class Crypto
{
    private static final String TAG = "Crypto";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "AES";
    /**
     * The AES block size; both methods rely on the first 16 decoded bytes being the IV.
     */
    private static final int IV_LENGTH = 16;

    private Crypto()
    {
    }

    private static SecretKeySpec getSecretKey(CryptoKey key) throws GeneralSecurityException
    {
        // SHA-256 always yields 32 bytes, so a key of any length becomes a 256-bit AES key.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getKey());
        return new SecretKeySpec(digest, KEY_ALGORITHM);
    }

    /**
     * @return the encrypted value, or null for a null input or on a crypto failure.
     */
    public static String encrypt(String input, CryptoKey key)
    {
        if (input == null)
        {
            return null;
        }
        try
        {
            final byte[] iv = new byte[IV_LENGTH];
            // A fresh IV on every call makes the same input encrypt differently each time, so
            // stored values cannot be compared by their ciphertext.
            new SecureRandom().nextBytes(iv);

            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(key), new IvParameterSpec(iv));
            final byte[] encrypted = cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

            final byte[] output = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, output, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, output, IV_LENGTH, encrypted.length);
            // Example: "abc" pads to one 16-byte block, giving 32 bytes with the IV and 44 Base64
            // characters; NO_WRAP keeps the result on one line, and decrypt decodes with the same
            // flag.
            return Base64.encodeToString(output, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            LogCat.e(TAG, e.getClass().getSimpleName() + " in encrypt(): " + e.getMessage());
        }
        return null;
    }

    /**
     * @return the decrypted value, or null for a null input or a value that cannot be decrypted
     * with this key.
     */
    public static String decrypt(String input, CryptoKey key)
    {
        if (input == null)
        {
            return null;
        }
        try
        {
            final byte[] data = Base64.decode(input, Base64.NO_WRAP);
            // At least one block must follow the IV; shorter data cannot hold a ciphertext.
            if (data.length <= IV_LENGTH)
            {
                return null;
            }

            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(key),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            // Decrypts from offset 16, so the IV bytes need not be copied out of the data.
            final byte[] decrypted = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            LogCat.e(TAG, e.getClass().getSimpleName() + " in decrypt(): " + e.getMessage());
        }
        return null;
    }
}

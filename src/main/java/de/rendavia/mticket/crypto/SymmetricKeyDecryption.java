/*
 * Decrypts AES-CBC data without padding and supplies the AES keys for it, one from the active
 * backend's API key and one from a constant string. decrypt reports any cipher error by printing
 * the stack trace and returning null, so callers must check for null. gunzip turns gzip-compressed
 * bytes into a string independently of the cipher code, and the class keeps no state.
 */
package de.rendavia.mticket.crypto;

import de.rendavia.mticket.backend.BackendManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides methods for decrypting encrypted data, which have encrypted with an symmetric key.
 */
public final class SymmetricKeyDecryption
{
    private static final String TAG = "SymmetricKeyDecryption";
    private static final String CIPHER_TRANSFORAMTION = "AES/CBC/NoPadding";
    private static final String KEY_ALGORITHM = "AES";


    /**
     * Decrypts the given data.
     * <p/>
     * <b>Hint:</b> No exception will be thrown, the stack trace is printed instead.
     *
     * @param inputData data to decrypt
     * @param key       key for decryption
     * @return decrypted data or <tt>null</tt> on exception.
     */
    public static byte[] decrypt(final byte[] inputData, final Key key)
    {
        try
        {
            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORAMTION);

            /* get block size for initialization vector */
            final byte[] iv = new byte[cipher.getBlockSize()];

            /* init properly for decryption */
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

            // With NoPadding the output is exactly as long as the input; input whose length is not
            // a multiple of 16 raises IllegalBlockSizeException, which ends in a null return.
            return cipher.doFinal(inputData);
        }
        catch (final NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (final NoSuchPaddingException e)
        {
            e.printStackTrace();
        }
        catch (final InvalidKeyException e)
        {
            e.printStackTrace();
        }
        catch (final IllegalBlockSizeException e)
        {
            e.printStackTrace();
        }
        catch (final BadPaddingException e)
        {
            e.printStackTrace();
        }
        catch (final InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * @return AES {@link SecretKeySpec} by secret key.
     */
    public static Key getAESKey()
    {
        final byte[] initialKeyBytes = BackendManager.getActiveBackend().getAPIKey().getBytes();

        /* create correct array of key bytes with correct size */
        final byte[] correctKeyBytes;
        // The byte length of the API key in the default charset picks the AES variant: e.g. 20
        // bytes are zero-padded to 24 (AES-192), 40 bytes are cut to their first 32 (AES-256), and
        // anything up to 16 becomes AES-128.
        if (initialKeyBytes.length <= 16)
            correctKeyBytes = Arrays.copyOf(initialKeyBytes, 16);
        else
            if (initialKeyBytes.length <= 24)
                correctKeyBytes = Arrays.copyOf(initialKeyBytes, 24);
            else
                correctKeyBytes = Arrays.copyOf(initialKeyBytes, 32);

        return new SecretKeySpec(correctKeyBytes, KEY_ALGORITHM);
    }


    public static Key getAESKeyForLicensesFile() throws UnsupportedEncodingException
    {
        final String RAW_KEY_DATA = "PLACEHOLDER_LICENSES_FILE_KEY";

        final byte[] rawKey = RAW_KEY_DATA.getBytes("UTF-8");
        byte[] cleanedUpEncodedKey = new byte[16];
        // Only the first 16 UTF-8 bytes are used, so this is always an AES-128 key; arraycopy
        // throws IndexOutOfBoundsException if the string encodes to fewer than 16 bytes.
        System.arraycopy(rawKey, 0, cleanedUpEncodedKey, 0, 16);

        Key aesKey = new SecretKeySpec(cleanedUpEncodedKey, 0, 16, "AES");
        cleanedUpEncodedKey = aesKey.getEncoded();
        return new SecretKeySpec(cleanedUpEncodedKey, "AES");
    }


    public static String gunzip(final byte[] bytes) throws IOException
    {
        final StringBuilder outStr = new StringBuilder();
        final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();

        final ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        GZIPInputStream zip = null;
        final byte[] tempBytes = new byte[32];
        int read = 0;
        try
        {
            // Input is read in 32-byte chunks into outBytes and decoded once at the end with the
            // default charset, so multi-byte characters split across chunks stay intact.
            zip = new GZIPInputStream(bis, tempBytes.length);
            while ((read = zip.read(tempBytes)) != -1)
                outBytes.write(tempBytes, 0, read);
            outStr.append(new String(outBytes.toByteArray()));
        }
        finally
        {
            // Close failures are only printed, while read errors such as non-gzip input still
            // propagate as IOException after the streams are closed.
            try
            {
                if (zip != null)
                {
                    zip.close();
                }
                bis.close();
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        return outStr.toString();
    }
}

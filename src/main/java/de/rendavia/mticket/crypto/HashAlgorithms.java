/*
 * Turns strings into hex-encoded SHA-1 digests and HMAC-SHA1 or HMAC-SHA512 values. Each method
 * encodes its inputs with the platform default charset, runs the JCA MessageDigest or Mac, and
 * passes the raw bytes to ConvertUtils for hex conversion. The caught exceptions are logged
 * through LogCat and become an empty string rather than a thrown error, so callers must treat an
 * empty result as failure. There is no shared state, and the private constructor keeps the class
 * from being instantiated.
 */
package de.rendavia.mticket.crypto;

import de.rendavia.mticket.common.ConvertUtils;
import de.rendavia.mticket.common.LogCat;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HashAlgorithms
{
    private static final String TAG = "HashAlgorithms";

    private HashAlgorithms()
    {}


    /**
     * Key and content use the platform default charset, so the same text can give a different MAC
     * where the default differs. Unlike getHmacSha512, null is not replaced here: getBytes throws
     * NullPointerException, which no catch block handles. An empty key makes SecretKeySpec throw
     * IllegalArgumentException, which is logged and yields an empty string.
     */
    public static String getHmacSha1(String content, String key)
    {
        String retValue = "";
        try
        {
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(content.getBytes());
            retValue = ConvertUtils.convertByteArrayToHexString(rawHmac);
        }
        catch (IllegalArgumentException e)
        {
            LogCat.e(TAG, "IllegalArgumentException in getHmacSha1(): " + e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            LogCat.e(TAG, "NoSuchAlgorithmException in getHmacSha1(): " + e.getMessage());
        }
        catch (InvalidKeyException e)
        {
            LogCat.e(TAG, "InvalidKeyException in getHmacSha1(): " + e.getMessage());
        }
        catch (IllegalStateException e)
        {
            LogCat.e(TAG, "IllegalStateException in getHmacSha1(): " + e.getMessage());
        }

        return retValue;
    }

    /**
     * <p>
     * Encodes the given <tt>content</tt> with the {@link Mac} (Message Authentication Code) interface. The content will be hashed using <tt>SHA-512</tt> and
     * the given <tt>key</tt>.
     * <p>
     * The resulting value will be returned as <tt>hex</tt> (Base<tt>16</tt>) encoded {@link String}.
     * <p>
     * <b>Hint:</b>In the case of an error <tt>empty</tt> {@link String} will be returned and an exception will be logged.
     * <p>
     * <b>Hint:</b>If <tt>null</tt> is given for either <tt>content</tt> or <tt>key</tt>, it will be replaced by <tt>empty</tt> {@link String}.
     * 
     * @param content
     *            content to encode.
     * @param key
     *            key to use for encoding.
     * @return <tt>hex</tt> (Base<tt>16</tt>) encoded value.
     */
    public static String getHmacSha512(final String content, final String key)
    {
        String retValue = "";

        final String innerContent = content != null ? content : "";
        // Because null becomes empty, a null key ends up as zero key bytes, which SecretKeySpec
        // rejects with IllegalArgumentException; that case is logged and returns an empty string,
        // not a MAC.
        final String innerKey = key != null ? key : "";

        try
        {
            /* get bytes from key and init cryptographic key with algorithm */
            final byte[] keyBytes = innerKey.getBytes();
            final SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA512");

            /* init MAC with key */
            final Mac mac = Mac.getInstance(signingKey.getAlgorithm());
            mac.init(signingKey);

            /* finally create message digest */
            final byte[] rawHmac = mac.doFinal(innerContent.getBytes());
            /* convert byte array to hex string */
            retValue = ConvertUtils.convertByteArrayToHexString(rawHmac);
        }
        catch (final IllegalArgumentException e)
        {
            LogCat.e(TAG, "IllegalArgumentException in getHmacSha512(): " + e.getMessage());
        }
        catch (final NoSuchAlgorithmException e)
        {
            LogCat.e(TAG, "NoSuchAlgorithmException in getHmacSha512(): " + e.getMessage());
        }
        catch (final InvalidKeyException e)
        {
            LogCat.e(TAG, "InvalidKeyException in getHmacSha512(): " + e.getMessage());
        }
        catch (final IllegalStateException e)
        {
            LogCat.e(TAG, "IllegalStateException in getHmacSha512(): " + e.getMessage());
        }

        return retValue;
    }

    /**
     * A null value throws NullPointerException, which is not caught; only a missing SHA-1 provider
     * is logged and turned into an empty string.
     */
    public static String getSha1(String value)
    {
        String retValue = "";
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(value.getBytes());
            retValue = ConvertUtils.convertByteArrayToHexString(digest.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            LogCat.e(TAG, "NoSuchAlgorithmException in getSha1(): " + e.getMessage());
        }

        return retValue;
    }
}

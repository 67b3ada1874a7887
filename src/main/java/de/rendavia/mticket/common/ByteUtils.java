/*
 * Converts between byte arrays and hexadecimal text at two characters per byte; ConvertUtils
 * delegates its hex conversion here.
 */
package de.rendavia.mticket.common;

public class ByteUtils
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * private constructor to prevent object creation of this utility class
     */
    private ByteUtils()
    {
    }

    /**
     * @return two lower case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String bytesToHex(byte[] bytes)
    {
        final char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // The shift sign-extends negative bytes and the mask keeps only the high nibble:
            // (byte) 0xff gives 15 and so 'f'.
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    /**
     * Parses pairs of hex digits in either case, e.g. "0AFF" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexToBytes(String hex)
    {
        // Integer division drops an odd last character, e.g. "abc" gives one byte, taken from
        // "ab".
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }
}

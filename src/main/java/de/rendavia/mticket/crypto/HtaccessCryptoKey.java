/*
 * Derives key bytes from a storage entry's protocol, port, host and realm plus a fixed salt, each
 * folded through a mirror XOR into one growing byte list that getKey copies into an array.
 */
package de.rendavia.mticket.crypto;

import de.rendavia.mticket.model.manifest.SimpleHtaccessStorageEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HtaccessCryptoKey implements CryptoKey
{
    private static final byte[] SALT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private List<Byte> bytes = new ArrayList<Byte>();


    public HtaccessCryptoKey(SimpleHtaccessStorageEntry data)
    {
        if (data != null)
        {
            addByteArray(data.getProtocol().getBytes());
            // The cast keeps only the low 8 bits of the port, e.g. 443 becomes 0xBB, so ports that
            // differ by a multiple of 256 add the same byte.
            bytes.add((byte) data.getPort());
            addByteArray(data.getHost().getBytes());
            addByteArray(data.getRealm().getBytes());
        }

        addByteArray(SALT);
    }


    private void addByteArray(byte[] byteArray)
    {
        // Each output byte is the input byte XORed with its mirror from the other end, so each
        // appended run reads the same both ways and, for odd lengths, its middle byte is always 0.
        int reverseIndex = byteArray.length - 1;
        for (int i = 0; i < byteArray.length; i++, reverseIndex--)
        {
            byte b = (byte) (byteArray[i] ^ byteArray[reverseIndex]);
            byte b2 = (byte) (b & 0xFF);
            bytes.add(b2);
        }
    }


    @Override
    public byte[] getKey()
    {
        byte[] arr = new byte[bytes.size()];
        int i = 0;
        for (Byte b : bytes)
        {
            arr[i++] = b.byteValue();
        }

        return arr;
    }
}

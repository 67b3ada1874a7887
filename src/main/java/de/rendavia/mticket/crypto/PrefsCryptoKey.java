/*
 * Builds a device-bound key from a preferences key name and the DeviceId unique id, each
 * mirror-XORed into a byte list together with a fixed salt. getKey then expands that list into an
 * array twice its length.
 */
package de.rendavia.mticket.crypto;

import android.content.Context;

import de.rendavia.mticket.helper.DeviceId;

import java.util.ArrayList;
import java.util.List;

/**
 * CryptoKey-implementation for shared preferences.
 */
public class PrefsCryptoKey implements CryptoKey
{
    private static final byte[] SALT = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private Context mContext;

    private List<Byte> bitList = new ArrayList<Byte>();


    public PrefsCryptoKey(Context context, String prefsKey)
    {
        mContext = context;

        // A null prefsKey throws NullPointerException here; mContext is read only by the next
        // line, which mixes in the device id.
        addByteArray(prefsKey.getBytes());
        addByteArray(DeviceId.getUniqueId(mContext).getBytes());
        addByteArray(SALT);
    }


    private void addByteArray(byte[] byteArray)
    {
        int reverseIndex = byteArray.length - 1;
        for (int i = 0; i < byteArray.length; i++, reverseIndex--)
        {
            byte b = (byte) (byteArray[i] ^ byteArray[reverseIndex]);
            byte b2 = (byte) (b & 0xFF);
            bitList.add(b2);
        }
    }


    @Override
    public byte[] getKey()
    {
        // Example with list [a, b, c]: the loop writes a,c then b,b then c,a, giving [a, c, b, b,
        // c, a], a palindrome of length 2n.
        byte[] returnArray = new byte[bitList.size() * 2];
        int reverseIndex = bitList.size() - 1;
        // each step writes two bytes: one from the front and one from the back of the list
        for (int i = 0, j = 0; i < returnArray.length; i++, j++, reverseIndex--)
        {
            returnArray[i++] = bitList.get(j);
            returnArray[i] = bitList.get(reverseIndex);
        }
        return returnArray;
    }
}

/*
 * Contract for objects that hand raw key bytes to crypto routines.
 */
package de.rendavia.mticket.crypto;

public interface CryptoKey
{
    /**
     * @return a byte array for crypto functions.
     */
    byte[] getKey();
}

/*
 * Checked exception for an invalid signature, carrying a message.
 */
package de.rendavia.mticket.exception;

public class InvalidSignatureException extends Exception {

    private static final long serialVersionUID = -4685245693115968184L;

    public InvalidSignatureException(String s) {
        super(s);
    }

}

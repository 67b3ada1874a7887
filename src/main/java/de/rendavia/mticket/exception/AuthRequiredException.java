/*
 * Checked exception signalling that a request needs authentication.
 */
package de.rendavia.mticket.exception;

public class AuthRequiredException extends Exception {

    private static final long serialVersionUID = -7935138217297068279L;

    public AuthRequiredException(String message) {
        super(message);
    }

}

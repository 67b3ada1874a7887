/*
 * Holds one authorization from the login reply; only its header is read.
 */
package de.rendavia.mticket.model.login;

/**
 * One authorization granted at login, sent with later requests as its header.
 */
public class Authorization {
    private AuthorizationHeader header;

    public AuthorizationHeader getHeader() {
        return header;
    }
}

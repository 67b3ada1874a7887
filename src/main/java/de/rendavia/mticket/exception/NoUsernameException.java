/*
 * Login-data exception for a missing username, carrying no message.
 */
package de.rendavia.mticket.exception;

public class NoUsernameException extends NoLoginDataException {

    private static final long serialVersionUID = -3739429221561725986L;

}

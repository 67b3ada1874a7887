/*
 * Login-data exception for a missing password, carrying no message.
 */
package de.rendavia.mticket.exception;

public class NoPasswordException extends NoLoginDataException {

    private static final long serialVersionUID = -2549145854793796093L;

}

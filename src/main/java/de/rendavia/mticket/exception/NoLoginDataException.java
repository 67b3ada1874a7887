package de.rendavia.mticket.exception;

/**
 * Base class for all NoXXXException.
 */
public class NoLoginDataException extends Exception {

    private static final long serialVersionUID = 6974360915365832222L;

}

package de.rendavia.mticket.backend.structure;

/**
 * Exception class that can be thrown when trying to parse a port number
 */
public class PortFormatException extends Exception {
    /**
     *
     * @param message The message to throw
     */
    public PortFormatException(String message) {
        // A checked exception, so callers of Port.create must handle or declare it.
        super(message);
    }
}

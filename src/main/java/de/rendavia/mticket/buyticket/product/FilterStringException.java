/*
 * Unchecked exception that carries only a message, so callers need not declare or catch it.
 */
package de.rendavia.mticket.buyticket.product;

/**
 * Thrown when a product with a filter string cannot be handed to an {@link ExternalProductReceiver}.
 */
public class FilterStringException extends RuntimeException {
    public FilterStringException(final String message) {
        super(message);
    }
}

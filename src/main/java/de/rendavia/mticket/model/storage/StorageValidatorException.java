/*
 * Checked exception that carries only a message, so callers of the validation must catch or
 * declare it.
 */
package de.rendavia.mticket.model.storage;

/**
 * Thrown when a storage name, key or value breaks the rules checked by StorageValidator; the
 * message says which rule.
 */
public class StorageValidatorException extends Exception {

    public StorageValidatorException(String message) {
        super(message);
    }

}

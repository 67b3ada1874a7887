/*
 * Unchecked exception telling the caller that a named feature is disabled and cannot be used.
 */
package de.rendavia.mticket;

public class MissingLicenseException extends RuntimeException {
    public MissingLicenseException(final String featureName) {
        super("The Feature \"" + featureName + "\" is disabled. Please contact us, if you expected different behavior.");
    }
}

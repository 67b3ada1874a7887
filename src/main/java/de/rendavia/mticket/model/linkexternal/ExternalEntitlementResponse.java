/*
 * Holds validation errors from a response; hasErrors treats a null list the same as an empty one.
 */
package de.rendavia.mticket.model.linkexternal;

import de.rendavia.mticket.model.price.ValidationError;

import java.util.List;

public class ExternalEntitlementResponse {
    private List<ValidationError> errors;

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean hasErrors() {
        return errors != null && errors.size() > 0;
    }
}

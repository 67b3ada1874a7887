/*
 * Wraps the server's answer to a customer data save. The has-methods tell the UI what to show:
 * field errors, a suggestion to pick from, or a message. hasOnlySuggestionError combines the first
 * two. When it returns true, the customer is offered the suggestion options instead of being asked
 * to fix individual fields.
 */
package de.rendavia.mticket.model.customer;

import android.text.TextUtils;

import de.rendavia.mticket.model.price.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of saving customer data: field errors, an optional suggestion the customer can pick from
 * (for example corrected address data), an optional message and the resulting credentials. The
 * errors list starts empty rather than null.
 */
public class CustomerDataSaveResponse {
    private String message;
    /**
     * Deserialization may replace this list with the JSON value, so hasErrors still checks it for
     * null.
     */
    private List<ValidationError> errors = new ArrayList<>();
    private Suggestion suggestions;
    private String username;
    private String password;

    public CustomerDataSaveResponse() {
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public String getPassword() {
        return password;
    }

    public Suggestion getSuggestions() {
        return suggestions;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * Needs at least one printable character, so a null, empty or whitespace-only message counts
     * as absent.
     */
    public boolean hasMessage() {
        return message != null && TextUtils.isGraphic(message);
    }

    public boolean hasSuggestions() {
        // A suggestion that has a null or empty options list counts as no suggestion.
        return suggestions != null && suggestions.getOptions() != null && !suggestions.getOptions().isEmpty();
    }

    /**
     * True when a suggestion is offered and no error points at a field, so the errors are answered
     * by picking a suggestion rather than by correcting fields.
     */
    public boolean hasOnlySuggestionError() {
        if (!hasSuggestions()) {
            return false;
        }
        // Example: a suggestion plus two global errors gives true, and a suggestion with no errors
        // at all also gives true. A single error tied to a field gives false.
        for (ValidationError error : errors) {
            if (!error.isGlobalError()) {
                return false;
            }
        }
        return true;
    }
}

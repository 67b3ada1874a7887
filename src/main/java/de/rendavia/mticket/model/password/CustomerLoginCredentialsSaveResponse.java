/*
 * Carries the result of saving login credentials: validation errors, an optional message,
 * username, password and a next action. The has-methods let callers test for usable values before
 * they read them.
 */
package de.rendavia.mticket.model.password;

import android.text.TextUtils;

import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.model.product.category_tree.app_models.NextAction;

import java.util.ArrayList;
import java.util.List;

public class CustomerLoginCredentialsSaveResponse {
    private String message;
    /**
     * Starts as an empty list, so getErrors returns a list even on the no-argument constructor.
     */
    private List<ValidationError> errors = new ArrayList<>();
    private String username;
    private String password;
    private NextAction next_action;

    public CustomerLoginCredentialsSaveResponse() {
    }

    /**
     * Copies the given errors into the field's own list; a null list leaves it empty.
     */
    public CustomerLoginCredentialsSaveResponse(final String message, final List<ValidationError> errors) {
        if (errors != null) {
            this.errors.addAll(errors);
        }
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public NextAction getNextAction() {
        return next_action;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * True only when at least one error is present; an empty list counts as no errors.
     */
    public boolean hasErrors() {
        return errors != null && !errors.isEmpty();
    }

    /**
     * TextUtils.isGraphic needs at least one visible character, so an empty or whitespace-only
     * message such as "  " counts as absent. hasPassword and hasUsername apply the same test.
     */
    public boolean hasMessage() {
        return message != null && TextUtils.isGraphic(message);
    }

    public boolean hasPassword() {
        return password != null && TextUtils.isGraphic(password);
    }

    public boolean hasUsername() {
        return username != null && TextUtils.isGraphic(username);
    }

    public void setNextAction(final NextAction next_action) {
        this.next_action = next_action;
    }

    public void setUsername(final String username) {
        this.username = username;
    }
}

/*
 * Read-only holder for one field's content, deserialized from JSON with Gson. It has no setters,
 * so every value comes from deserialization. The JSON key "default" maps to defaultValue, since
 * default is a Java keyword.
 */
package de.rendavia.mticket.model.product;

import android.widget.AutoCompleteTextView;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Container class for fields contents for the JSON-based {@link de.rendavia.mticket.model.ticket.action.TicketAction} and Serverticket.
 * See documentation for fields explanations.
 */
public class BaseContent {
    @SerializedName("default")
    private String defaultValue;
    private String type;
    private ArrayList<AutoCompleteTextView.Validator> validators;

    private String ticket_role;
    private String keyboard_type;

    private String value;

    private boolean hidden;
    private boolean readOnly;

    public BaseContent() {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getKeyboardType() {
        return keyboard_type;
    }

    public String getTicketRole() {
        return ticket_role;
    }

    public String getType() {
        return type;
    }

    public ArrayList<AutoCompleteTextView.Validator> getValidators() {
        return validators;
    }

    public String getValue() {
        return value;
    }

    /**
     * The has-checks test only for null, so an empty keyboard type or type string still counts as
     * present.
     */
    public boolean hasKeyboardType() {
        return keyboard_type != null;
    }

    public boolean hasType() {
        return type != null;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}

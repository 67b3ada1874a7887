/*
 * Holds one pickable option: text to show and the field values it supplies. Both come only from
 * JSON and may be null.
 */
package de.rendavia.mticket.model.customer;

import java.util.List;

/**
 * One option of a suggestion; picking it writes its parameters into the customer data and sends
 * it again.
 */
public class SuggestionOption {
    private String description;
    private List<SuggestionOptionParameter> parameters;

    public String getDescription() {
        return description;
    }

    public List<SuggestionOptionParameter> getParameters() {
        return parameters;
    }
}

/*
 * Holds one field value of an option. Its block and field name locate the form field that receives
 * the value.
 */
package de.rendavia.mticket.model.customer;

/**
 * A field value of a suggestion option, addressed by request block and field name.
 */
public class SuggestionOptionParameter {
    /**
     * The JSON key is request_block, but the getter exposes it as getRequestBlockName.
     */
    private String request_block;
    private String name;
    private String value;

    public String getRequestBlockName() {
        return request_block;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}

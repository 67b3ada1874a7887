/*
 * Abstract text content shared by the count-up and count-down types. It adds a default pattern and
 * an optional map of patterns chosen by threshold.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Base of the counting texts. The schemata map seconds (as strings) to display patterns such as
 * "%HH%:%mm%:%ss%"; the pattern of the smallest key above the current value is used, otherwise
 * the default schemata.
 */
public abstract class TicketHeaderContentCount extends TicketHeaderContentText {

    @SerializedName("default_schemata")
    private String defaultSchemata = "%HH%:%mm%:%ss%";

    /**
     * Not initialized, so it is null unless filled; callers must check for null before reading its
     * keys.
     */
    private Map<String, String> schemata;

    public String getDefaultSchemata() {
        return defaultSchemata;
    }

    public Map<String, String> getSchemata() {
        return schemata;
    }
}

/*
 * Groups a titled, described set of options that the save response can offer. The options list
 * comes from JSON and may be null, which hasSuggestions accounts for.
 */
package de.rendavia.mticket.model.customer;

import java.util.List;

/**
 * A choice offered after saving customer data: a title, a description and the options to pick
 * from.
 */
public class Suggestion {
    private String title;
    private String description;
    private List<SuggestionOption> options;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public List<SuggestionOption> getOptions() {
        return options;
    }
}

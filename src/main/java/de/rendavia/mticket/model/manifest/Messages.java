/*
 * Wraps the message list that the JSON holds under "items"; the list may be null.
 */
package de.rendavia.mticket.model.manifest;

import java.util.List;

/**
 * The messages file: a list of messages under "items".
 */
public class Messages {
    private List<Message> items;

    public List<Message> getItems() {
        return items;
    }
}

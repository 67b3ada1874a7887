/*
 * Describes one message button: its type, title and link. The link has no setter, so only
 * deserialization sets it.
 */
package de.rendavia.mticket.model.manifest;

/**
 * One button of a message. The type is "cancel", "web", "store" or "never-show-again"; web and
 * store actions open the link.
 */
public class MessageAction {
    private String type;
    private String title;
    private String link;

    public MessageAction() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }
}

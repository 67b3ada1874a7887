/*
 * Models a server message plus its local display history. The helpers split the action list into
 * the regular buttons and the single cancel action. Both helpers compare the type against
 * "cancel", so they always agree on which actions are cancel actions.
 */
package de.rendavia.mticket.model.manifest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A server message with its display type, repeat interval, optional validity window and actions.
 * The history is local display state and is not part of the JSON.
 */
public class Message {
    private static final String ACTION_CANCEL = "cancel";

    private String id;
    private String type;
    private String title;
    private String content;
    private String interval;
    /**
     * from and to may be null, which means the message has no limit on that side.
     */
    private Date from;
    private Date to;
    private List<MessageAction> actions;
    /**
     * Transient and not read from JSON; the caller attaches it after loading the messages.
     */
    private transient MessageHistory history;

    public Message() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public List<MessageAction> getActions() {
        return actions;
    }

    public void setActions(List<MessageAction> actions) {
        this.actions = actions;
    }

    public MessageHistory getHistory() {
        return history;
    }

    public void setHistory(MessageHistory history) {
        this.history = history;
    }

    /**
     * All actions except cancel ones, in their order; null when the message has no action list.
     */
    public List<MessageAction> getActionButtonsWithoutCancel() {
        // Returning null rather than an empty list lets callers tell a message without an action
        // list from one whose actions are all cancel actions.
        if (actions == null) {
            return null;
        }
        List<MessageAction> result = new ArrayList<>();
        for (MessageAction action : actions) {
            // The constant comes first, so an action with a null type does not throw and is kept
            // as a button.
            if (!ACTION_CANCEL.equals(action.getType())) {
                result.add(action);
            }
        }
        return result;
    }

    /**
     * The first cancel action, or null if there is none.
     */
    public MessageAction getActionCancel() {
        if (actions != null) {
            for (MessageAction action : actions) {
                // When there are several cancel actions, only the first is returned.
                if (ACTION_CANCEL.equals(action.getType())) {
                    return action;
                }
            }
        }
        return null;
    }
}

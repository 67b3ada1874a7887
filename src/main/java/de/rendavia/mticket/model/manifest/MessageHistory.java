/*
 * Tracks when a message was last shown and last cancelled, each with the session it happened in.
 * It also tracks whether the user asked never to see it again. The id ties the history to its
 * Message, and each date is paired with a session id so display rules can compare against the
 * current session as well as the time.
 */
package de.rendavia.mticket.model.manifest;

import java.util.Date;

/**
 * Local display state of one message, keyed by the message id: when and in which session it was
 * last shown or cancelled, and whether it should never be shown again.
 */
public class MessageHistory {
    /**
     * Holds the id of the message this history belongs to.
     */
    private String id;
    private Date lastShownDate;
    private String lastShownSessionId;
    private Date lastCancelDate;
    private String lastCancelSessionId;
    /**
     * false until the user picks an action that sets it.
     */
    private boolean neverShowAgain = false;

    public MessageHistory() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getLastShownDate() {
        return lastShownDate;
    }

    public void setLastShownDate(Date lastShownDate) {
        this.lastShownDate = lastShownDate;
    }

    public String getLastShownSessionId() {
        return lastShownSessionId;
    }

    public void setLastShownSessionId(String lastShownSessionId) {
        this.lastShownSessionId = lastShownSessionId;
    }

    public Date getLastCancelDate() {
        return lastCancelDate;
    }

    public void setLastCancelDate(Date lastCancelDate) {
        this.lastCancelDate = lastCancelDate;
    }

    public String getLastCancelSessionId() {
        return lastCancelSessionId;
    }

    public void setLastCancelSessionId(String lastCancelSessionId) {
        this.lastCancelSessionId = lastCancelSessionId;
    }

    public boolean shouldNeverShowAgain() {
        return neverShowAgain;
    }

    public void setNeverShowAgain(boolean neverShowAgain) {
        this.neverShowAgain = neverShowAgain;
    }
}

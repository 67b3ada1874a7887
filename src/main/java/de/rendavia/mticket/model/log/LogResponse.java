/*
 * Pairs a batch of sent log messages with the HTTP status they received. It is filled through
 * setters, and both fields stay null until set.
 */
package de.rendavia.mticket.model.log;

import de.rendavia.mticket.request.HttpResponseStatus;

import java.util.List;

/**
 * Outcome of sending log messages: which messages were sent and the HTTP status they got.
 */
public class LogResponse {
    private List<LogMessage> logMessages;
    private HttpResponseStatus status;

    public LogResponse() {
    }

    public List<LogMessage> getLogMessages() {
        return logMessages;
    }

    public void setLogMessages(List<LogMessage> logMessages) {
        this.logMessages = logMessages;
    }

    public HttpResponseStatus getStatus() {
        return status;
    }

    public void setStatus(HttpResponseStatus status) {
        this.status = status;
    }
}

package de.rendavia.mticket.model;

import de.rendavia.mticket.common.GsonUtils;

/**
 * <p>Serializable message for server calls, which can be passed as 'body' to
 * {@link de.rendavia.mticket.server.jsonrequest.EosJsonRequest}s.</p>
 *
 * <p>You should override {@link #toJson()} if you want to assert to send the correct parameters.
 */
public abstract class EosRequestBody {
    /**
     * @return a serialized version of the current object.
     */
    public String toJson() {
        // Serializes the runtime object's fields, so subclasses get their own fields without
        // overriding.
        return GsonUtils.getGson().toJson(this);
    }
}

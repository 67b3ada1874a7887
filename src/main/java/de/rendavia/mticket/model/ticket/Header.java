/*
 * Shared header contract: a readable, settable warn time and an emptiness test.
 */
package de.rendavia.mticket.model.ticket;

public interface Header {
    void setWarnTime(int warnTime);

    boolean isEmpty();

    int getWarnTime();
}

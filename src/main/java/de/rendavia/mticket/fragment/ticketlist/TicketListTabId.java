/*
 * Maps the ticket list tabs to and from stable int values.
 */
package de.rendavia.mticket.fragment.ticketlist;

/**
 * The tabs of the ticket list. Each constant carries the int form that is stored in the
 * preferences and passed in arguments and intents.
 */
public enum TicketListTabId {
    /**
     * These ints are stored, so renumbering them would misread saved values.
     */
    VALID(0), EXPIRED(1), CREDIT(2);

    private final int id;

    TicketListTabId(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }

    /**
     * Returns null when no tab has that value.
     */
    public static TicketListTabId fromInt(int value) {
        for (TicketListTabId val : TicketListTabId.values()) {
            if (val.toInt() == value) {
                return val;
            }
        }
        // Example: 3 matches no tab and yields null, so callers must check for it.
        return null;
    }
}

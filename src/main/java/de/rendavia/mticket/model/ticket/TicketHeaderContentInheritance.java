/*
 * Content with no data of its own; only its type constant marks the area as taking the base
 * content.
 */
package de.rendavia.mticket.model.ticket;

/**
 * Placeholder content: the area takes the content of the base compilation when merged.
 */
public class TicketHeaderContentInheritance extends TicketHeaderContent {

    public TicketHeaderContentInheritance() {
    }

    @Override
    public String getType() {
        return TYPE_INHERIT;
    }
}

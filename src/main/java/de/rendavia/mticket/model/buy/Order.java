/*
 * Order data from a buy response: customer code, order number and its tickets keyed by a string.
 * getAnyTicket and getFirstTicket return one ticket from that map, or null when the map is null or
 * empty.
 */
package de.rendavia.mticket.model.buy;

import de.rendavia.mticket.model.ticket.BaseTicket;

import java.util.HashMap;

@SuppressWarnings("unused")
public class Order {
    @SuppressWarnings("unused")
    private static final String TAG = Order.class.getSimpleName();
    private String customer_code;
    private String number;
    private HashMap<String, BaseTicket> tickets;

    //public methods
    public BaseTicket getAnyTicket() {
        if ((tickets != null) && (!tickets.isEmpty())) {
            // HashMap iteration order is not insertion order, so with several tickets the one
            // returned is not fixed.
            return tickets.entrySet().iterator().next().getValue();
        }
        return null;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public BaseTicket getFirstTicket() {
        //might be a problem if more than one ticket is allowed
        return getAnyTicket();
    }

    public String getNumber() {
        return number;
    }

    //getter
    public HashMap<String, BaseTicket> getTickets() {
        return tickets;
    }

    public boolean hasTickets() {
        return (tickets != null) && (tickets.size() > 0);
    }
}

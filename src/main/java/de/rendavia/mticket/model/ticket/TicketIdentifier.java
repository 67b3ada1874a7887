package de.rendavia.mticket.model.ticket;

/**
 * Class representing a default identifier, consisting of a ticketID and a customer code.
 */
public class TicketIdentifier {

    private String ticket_id; // The ID of the ticket.

    private String customer_code; // The customer code.

    /**
     * Transient, so serializers that skip transient fields leave it false after reading, and it
     * never reaches serialized output.
     */
    private transient boolean anonymous;

    /**
     * Leaves every field unset, so both ids start as null and anonymous as false.
     */
    public TicketIdentifier()
    {
    }

    public TicketIdentifier(String id, String code, boolean anonymous)
    {
        ticket_id = id;
        customer_code = code;
        this.anonymous = anonymous;
    }

    public String getCustomerCode() {
        return customer_code;
    }

    public String getTicketId() {
        return ticket_id;
    }

    /**
     * Returns if the ticket is an anonymous ticket.
     *
     * @return <code>true</code> if the ticket is anonymous
     */
    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setCustomerCode(String customerCode) {
        customer_code = customerCode;
    }

    public void setTicketId(String ticketId) {
        ticket_id = ticketId;
    }

    /**
     * The id and code are quoted so an empty value can be told apart from a missing one.
     */
    @Override
    public String toString() {
        return "TicketIdentifier{" +
                "ticket_id='" + ticket_id + '\'' +
                ", customer_code='" + customer_code + '\'' +
                ", anonymous=" + anonymous +
                '}';
    }
}

/*
 * Image content that refers to an image by key. The animated and gyroscope subclasses reuse the
 * key and change only the type.
 */
package de.rendavia.mticket.model.ticket;

/**
 * An image, named by its key in the template images.
 */
public class TicketHeaderContentImage extends TicketHeaderContent {

    private String key;

    public TicketHeaderContentImage() {
    }

    @Override
    public String getType() {
        return TYPE_IMAGE;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}

/*
 * Holds a ticket template's content: a type that starts as "eos", a header, a page list, string
 * maps of images and styles, a logo width and an optional security-animation content. The lookup
 * helpers still work after a setter has put null in place of a map: a missing background gives
 * null and a missing style gives "". Equality and hashing use only header, images, pages and
 * styles, so type, logo width and the security animation never affect them. ipsiHeaderHack
 * rebuilds the header's global compilation, then hands this object to the security animation's own
 * ipsiHeaderHack hook.
 */
package de.rendavia.mticket.model.ticket;

import java.util.HashMap;
import java.util.List;

public class BaseTicketTemplateContent {
    public static final String BACKGROUND = "background";
    private static final String TAG = "BaseTicketTemplateContent";
    public static final String TYPE_IPSI = "ipsi";
    /**
     * Defaults to "eos"; equals and hashCode ignore it.
     */
    private String type = "eos";
    private Header header = null;
    private List<String> pages;
    private TicketHeaderContent security_animation;
    private String logo_width;
    /**
     * Both maps start empty, but setImages and setStyles accept null, which is why the methods
     * that read them check for null first.
     */
    private HashMap<String, String> images = new HashMap<>();
    private HashMap<String, String> styles = new HashMap<>();
    public static final String GLOBAL = "global";
    //############################################
    //
    // Public methods
    //
    //############################################
    public String getBackgroundImage() {
        if (this.images != null) {
            return this.images.get(BACKGROUND);
        } else {
            return null;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals and counts null as 0, so equal objects always hash
        // alike.
        result = prime * result + ((this.header == null) ? 0 : this.header.hashCode());
        result = prime * result + ((this.images == null) ? 0 : this.images.hashCode());
        result = prime * result + ((this.pages == null) ? 0 : this.pages.hashCode());
        result = prime * result + ((this.styles == null) ? 0 : this.styles.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BaseTicketTemplateContent other = (BaseTicketTemplateContent) obj;
        if (this.header == null) {
            if (other.header != null) {
                return false;
            }
        } else if (!this.header.equals(other.header)) {
            return false;
        }
        if (this.images == null) {
            if (other.images != null) {
                return false;
            }
        } else if (!this.images.equals(other.images)) {
            return false;
        }
        if (this.pages == null) {
            if (other.pages != null) {
                return false;
            }
        } else if (!this.pages.equals(other.pages)) {
            return false;
        }
        if (this.styles == null) {
            if (other.styles != null) {
                return false;
            }
        } else if (!this.styles.equals(other.styles)) {
            return false;
        }
        return true;
    }

    public Header getHeader() {
        return this.header;
    }

    public HashMap<String, String> getImages() {
        return this.images;
    }

    public List<String> getPages() {
        return this.pages;
    }

    /**
     * containsKey comes before get, so an absent key returns "" rather than null; a key stored
     * with a null value still returns null.
     */
    public String getStyle(String key) {
        if (this.styles != null && this.styles.containsKey(key)) {
            return this.styles.get(key);
        } else {
            return "";
        }
    }

    public HashMap<String, String> getStyles() {
        return this.styles;
    }

    public String getType() {
        return this.type;
    }

    public String getLogoWidth() {
        return logo_width;
    }

    //############################################
    //
    // Setter
    //
    //############################################

    public void setHeader(final Header header) {
        this.header = header;
    }

    public void setImages(final HashMap<String, String> images) {
        this.images = images;
    }

    public void setPages(final List<String> pages) {
        this.pages = pages;
    }

    public void setStyles(final HashMap<String, String> styles) {
        this.styles = styles;
    }

    public void setType(final String type) {
        this.type = type;
    }

    /**
     * Returns true only when a security animation is present and the header was rewritten;
     * otherwise nothing changes and the result is false.
     */
    public boolean ipsiHeaderHack() {
        boolean ret = false;
        if(this.security_animation != null) {
            // A missing header is created as a TicketHeader so the cast below has an object to
            // work on; an existing header of another Header type makes that cast throw
            // ClassCastException.
            if (this.header == null) {
                this.header = new TicketHeader();
            }
            // The new compilation replaces any existing global one; its left, top, bottom and
            // right areas are cleared to null and only the background holds content, a color set
            // to a fixed value.
            TicketHeaderCompilation ticketHeaderCompilation = new TicketHeaderCompilation();
            ((TicketHeader) this.header).setGlobalCompilation(ticketHeaderCompilation);
            final TicketHeaderContentColor backgroundTicketHeaderContentColor = new TicketHeaderContentColor();
            backgroundTicketHeaderContentColor.setColor("#80808080");
            ticketHeaderCompilation.setLeft(null);
            ticketHeaderCompilation.setTop(null);
            ticketHeaderCompilation.setBottom(null);
            ticketHeaderCompilation.setRight(null);
            ticketHeaderCompilation.setBackground(backgroundTicketHeaderContentColor);
            // Runs last, so the security animation receives the template with its header already
            // rebuilt; the base TicketHeaderContent version of this hook does nothing.
            this.security_animation.ipsiHeaderHack(this);
            ret = true;
        }
        return ret;
    }
}

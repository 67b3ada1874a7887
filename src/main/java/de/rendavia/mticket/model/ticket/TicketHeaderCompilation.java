/*
 * Groups the five content areas of one header state (background, left, top, bottom and right) with
 * an optional TicketHeaderLayout. Each new instance puts its own TicketHeaderContentInheritance
 * object in every area, so a fresh compilation is not empty; isEmpty turns true only after all
 * five areas are set to null. The layout reference plays no part in isEmpty, equals or hashCode.
 */
package de.rendavia.mticket.model.ticket;

public class TicketHeaderCompilation {

    /**
     * Area names matching the five content fields below.
     */
    public static final String AREA_BACKGROUND = "background";

    public static final String AREA_LEFT = "left";

    public static final String AREA_TOP = "top";

    public static final String AREA_BOTTOM = "bottom";

    public static final String AREA_RIGHT = "right";

    /**
     * Each field gets a new object here, so compilations do not share their default area objects.
     */
    private TicketHeaderContent background = new TicketHeaderContentInheritance();
    private TicketHeaderContent left = new TicketHeaderContentInheritance();
    private TicketHeaderContent top = new TicketHeaderContentInheritance();
    private TicketHeaderContent bottom = new TicketHeaderContentInheritance();
    private TicketHeaderContent right = new TicketHeaderContentInheritance();

    private TicketHeaderLayout ticketHeaderLayout = null;

    /**
     * Checks only the five areas; a compilation that holds nothing but a layout still counts as
     * empty.
     */
    public boolean isEmpty() {
        return background == null && left == null && top == null && right == null && bottom == null;
    }

    public TicketHeaderContent getBackground() {
        return background;
    }

    public TicketHeaderContent getLeft() {
        return left;
    }

    public TicketHeaderContent getTop() {
        return top;
    }

    public TicketHeaderContent getBottom() {
        return bottom;
    }

    public TicketHeaderContent getRight() {
        return right;
    }

    public TicketHeaderLayout getTicketHeaderLayout() {
        return ticketHeaderLayout;
    }

    public void setBackground(TicketHeaderContent background) {
        this.background = background;
    }

    public void setLeft(TicketHeaderContent left) {
        this.left = left;
    }

    public void setTop(TicketHeaderContent top) {
        this.top = top;
    }

    public void setBottom(TicketHeaderContent bottom) {
        this.bottom = bottom;
    }

    public void setRight(TicketHeaderContent right) {
        this.right = right;
    }

    /**
     * Setting a layout changes no area and has no effect on isEmpty or equality.
     */
    public void setTicketHeaderLayout(TicketHeaderLayout ticketHeaderLayout) {
        this.ticketHeaderLayout = ticketHeaderLayout;
    }

    /**
     * Folds the five areas in alphabetical order with multiplier 31, counting null as 0, to match
     * equals; ticketHeaderLayout is left out, so compilations that differ only in layout hash and
     * compare alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.background == null) ? 0 : this.background.hashCode());
        result = prime * result + ((this.bottom == null) ? 0 : this.bottom.hashCode());
        result = prime * result + ((this.left == null) ? 0 : this.left.hashCode());
        result = prime * result + ((this.right == null) ? 0 : this.right.hashCode());
        result = prime * result + ((this.top == null) ? 0 : this.top.hashCode());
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
        // Each non-null area is compared with its own equals, so the result depends on how the
        // content subclasses define equality.
        TicketHeaderCompilation other = (TicketHeaderCompilation) obj;
        if (this.background == null) {
            if (other.background != null) {
                return false;
            }
        } else if (!this.background.equals(other.background)) {
            return false;
        }
        if (this.bottom == null) {
            if (other.bottom != null) {
                return false;
            }
        } else if (!this.bottom.equals(other.bottom)) {
            return false;
        }
        if (this.left == null) {
            if (other.left != null) {
                return false;
            }
        } else if (!this.left.equals(other.left)) {
            return false;
        }
        if (this.right == null) {
            if (other.right != null) {
                return false;
            }
        } else if (!this.right.equals(other.right)) {
            return false;
        }
        if (this.top == null) {
            if (other.top != null) {
                return false;
            }
        } else if (!this.top.equals(other.top)) {
            return false;
        }
        return true;
    }


}

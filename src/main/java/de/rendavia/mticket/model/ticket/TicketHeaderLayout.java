/*
 * Holds a ticket header's optional background content, an overlay flag and an ordered list of
 * TicketHeaderRow rows. The two constructors differ only in whether the background is set; without
 * it the background stays null. Equality and hash code both cover the background, the overlay flag
 * and the rows, so two layouts built from equal parts compare equal and hash alike.
 */
package de.rendavia.mticket.model.ticket;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Objects;

/**
 * This class represents a mTicket header layout.
 */
public class TicketHeaderLayout {

    /**
     * Null unless given through the three-argument constructor or setBackground; equals and
     * hashCode handle the null through Objects.
     */
    private TicketHeaderContent background = null;

    private boolean overlay; // Flag indicating whether the header is a header-overlay or not.
    @NonNull
    private List<TicketHeaderRow> rows;


    public TicketHeaderLayout(final boolean isOverlay,
                              final @NonNull List<TicketHeaderRow> rows) {
        overlay = isOverlay;
        // The list is stored by reference, so later changes to the caller's list show up here and
        // in equals.
        this.rows = rows;
    }

    public TicketHeaderLayout(final TicketHeaderContent background,
                              final boolean isOverlay,
                              final @NonNull List<TicketHeaderRow> rows) {
        this.background = background;
        overlay = isOverlay;
        this.rows = rows;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TicketHeaderLayout headerLayout = (TicketHeaderLayout) obj;
        // rows is compared by calling equals on it directly, so it must be non-null here, while
        // background may be null.
        return this.overlay == headerLayout.overlay
                && Objects.equals(this.background, headerLayout.background)
                && this.rows.equals(headerLayout.rows);
    }

    public TicketHeaderContent getBackground() {
        return background;
    }

    public List<TicketHeaderRow> getRows() {
        return rows;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.background, this.overlay, this.rows);
    }

    public boolean isOverlay() {
        return overlay;
    }

    public void setBackground(final TicketHeaderContent background) {
        this.background = background;
    }

    public void setOverlay(final boolean overlay) {
        this.overlay = overlay;
    }

    public void setRows(final @NonNull List<TicketHeaderRow> rows) {
        this.rows = rows;
    }

    @NonNull
    @Override
    public String toString() {
        return "TicketHeaderLayout{" +
                "ticketHeaderContent=" + background +
                ", hasOverlay=" + overlay +
                ", headerRowList=" + rows +
                '}';
    }
}

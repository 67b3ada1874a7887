/*
 * Describes one row of a ticket header: an integer height, an ordered list of column contents and
 * an optional background. equals and hashCode combine all three fields, and a null background
 * counts as a value of its own.
 */
package de.rendavia.mticket.model.ticket;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Objects;

/**
 * This class represents a content row in a ticket header.
 */
public class TicketHeaderRow {

    /**
     * Stays null when the two-argument constructor is used, which is why getBackground is marked
     * Nullable.
     */
    private TicketHeaderContent background = null;
    private int height; // The height of the row.
    @NonNull
    private List<TicketHeaderContent> columns; // The content of the row.


    public TicketHeaderRow(int height, List<TicketHeaderContent> cols) {
        this.height = height;
        // The column list is kept by reference, not copied.
        columns = cols;
    }

    public TicketHeaderRow(TicketHeaderContent background, int height, List<TicketHeaderContent> cols) {
        this.background = background;
        this.height = height;
        columns = cols;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TicketHeaderRow headerRow = (TicketHeaderRow) obj;
        // columns must be non-null here because equals is called on it directly; background may be
        // null on either side.
        return this.height == headerRow.height
                && Objects.equals(this.background, headerRow.background)
                && this.columns.equals(headerRow.columns);
    }

    @Nullable
    public TicketHeaderContent getBackground() {
        return background;
    }

    @NonNull
    public List<TicketHeaderContent> getColumns() {
        return columns;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.background, this.height, this.columns);
    }

    public void setBackground(final TicketHeaderContent background) {
        this.background = background;
    }

    public void setColumns(@NonNull List<TicketHeaderContent> cols) {
        this.columns = cols;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}

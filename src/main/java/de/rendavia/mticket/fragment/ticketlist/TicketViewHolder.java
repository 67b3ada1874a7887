/*
 * Caches the views of one ticket list row, together with the callback its option items use to open
 * screens.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A view holder representing the views of a TicketListFragment row view.
 */
public class TicketViewHolder {
    public View root;
    public TextView name;
    public TextView validity;
    public TextView number;
    public TextView desc;
    public TextView status;
    public TicketBackground shadowBg;
    public ViewGroup statusBackground;
    public ViewGroup statusIconArea;
    public View statusArrow;
    public View progressbar;
    public View imageButton;
    public View whitePart;
    public TicketViewHolderCallback callback;
}

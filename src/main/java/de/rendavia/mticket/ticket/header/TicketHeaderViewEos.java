package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.rendavia.mticket.model.ticket.TicketHeaderContent;
import de.rendavia.mticket.model.ticket.TicketHeaderContentColor;
import de.rendavia.mticket.model.ticket.TicketHeaderContentGradient;
import de.tickeos.mobile.android.R;

/**
 * TicketHeaderViewEos class is the layout for the Displays of
 * the tickets at the header area.
 *
 */
public class TicketHeaderViewEos extends TicketHeaderView {

    private static final String TAG = "TicketHeaderViewEos";

    /**
     * Create a new TicketHeaderViewEos.
     *
     * @param context instance of the context
     */
    public TicketHeaderViewEos(Context context) {
        super(context);
    }

    /**
     * Create a new TicketHeaderViewEos
     *
     * @param context instance of the context
     * @param attrs instance of the AttributSet
     */
    public TicketHeaderViewEos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Removes the padding of the view's parent if its content is a color or a
     * gradient.
     *
     * @param content the TicketHeaderContent
     * @param view the view whose parent's padding is removed
     */
    private void checkPaddingOfParent(TicketHeaderContent content, View view) {
        // we have to change the padding to zero, if it is a color or gradient
        if (content instanceof TicketHeaderContentColor) {
            // Color and gradient fills are meant to reach the area's edges, so the area's padding
            // is dropped for them; other content keeps the layout padding.
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        } else if (content instanceof TicketHeaderContentGradient) {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Sets the {@link RelativeLayout.LayoutParams}
     *
     * @param view the view for which the {@link RelativeLayout.LayoutParams}
     * have to be set.
     */
    private void setLayoutParams(View view) {
        if (view != null) {
            // RelativeLayout params assume every header area in this layout is a RelativeLayout;
            // each child fills its whole area.
            view.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void inflateAreaViews(TicketHeaderCompilation compilation) {
        // background
        View view = createView(compilation.getBackground());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.tickeos_ticket_header_background, view);
        // left
        view = createView(compilation.getLeft());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.tickeos_ticket_header_left, view);
        // Must run after addChildToHeaderArea, since the view only has a parent once it has been
        // added.
        checkPaddingOfParent(compilation.getLeft(), view);
        // top
        view = createView(compilation.getTop());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.tickeos_ticket_header_top, view);
        
        // bottom
        view = createView(compilation.getBottom());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.tickeos_ticket_header_bottom, view);
        
        // right
        view = createView(compilation.getRight());
        setLayoutParams(view);
        addChildToHeaderArea(R.id.tickeos_ticket_header_right, view);
        checkPaddingOfParent(compilation.getRight(), view);
    }

    @Override
    int getLayoutResId() {
        return R.layout.tickeos_ticket_header;
    }
}

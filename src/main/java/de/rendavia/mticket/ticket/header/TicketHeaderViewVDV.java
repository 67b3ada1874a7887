package de.rendavia.mticket.ticket.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.model.ticket.TicketHeaderCompilation;
import de.tickeos.mobile.android.R;

/**
 * TicketHeaderViewVdv class is the layout for the Displays of the tickets at
 * the header area.
 *
 */
public class TicketHeaderViewVDV extends TicketHeaderView {

    private static final String TAG = "TicketHeaderViewVDV";

    /**
     * Create a new TicketHeaderViewVDV
     *
     * @param context instance of the context
     */
    public TicketHeaderViewVDV(Context context) {
        super(context);
    }

    /**
     * Create a new TicketHeaderViewVDV
     *
     * @param context instance of the context
     * @param attrs instance of the AttributSet
     */
    public TicketHeaderViewVDV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the height of the given view to the given height in pixels
     *
     * @param view the ViewGroup for which the height have to be set
     * @param heightInDp height of the view in dp
     */
    private void setHeight(ViewGroup view, int heightInDp) {
        // The dp value is converted to pixels before the view check and stored as the layout height.
        int heightInPx = GraphicUtils.convertDipToPix(heightInDp, getContext());
        if (view != null) {
            // Assumes the view already has layout params; a view never added to a parent would
            // make this throw.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = heightInPx;
            view.requestLayout();
        }
    }

    private void setHeight(int parentId, int height) {
        setHeight(getHeaderArea(parentId), height);
    }

    @Override
    public void inflateAreaViews(TicketHeaderCompilation compilation) {
        int height = getTicketHeader().getHeight();
        // background
        View background = createView(compilation.getBackground());
        // left
        View left = createView(compilation.getLeft());
        // right
        View right = createView(compilation.getRight());
        // bottom
        View bottom = createView(compilation.getBottom());
        // set background
        if (background != null) {
            // Unlike the Eos layout, null views are skipped here, so an area keeps its previous
            // child when the new content is null.
            addChildToHeaderArea(
                    R.id.tickeos_ticket_header_background,
                    background);
        }
        // set left
        if (left != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            left.setLayoutParams(params);
            addChildToHeaderArea(
                    R.id.tickeos_ticket_header_left,
                    left);
        }
        // set right
        if (right != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            right.setLayoutParams(params);
            addChildToHeaderArea(
                    R.id.tickeos_ticket_header_right,
                    right);
        }
        // set bottom
        ViewGroup bottomContainer = getHeaderArea(R.id.tickeos_ticket_header_bottom);
        if (bottom == null) {
            // getHeaderArea returns null if the layout lacks the bottom area, which would throw
            // here; the VDV layout is expected to contain it.
            bottomContainer.setVisibility(View.GONE);
        }
        if (bottom != null) {
            if (bottom instanceof ViewGroup) {
                ViewGroup bottomView = (ViewGroup) bottom;
                setHeight(bottomView, height);
            }
            addChildToHeaderArea(
                    R.id.tickeos_ticket_header_bottom,
                    bottom);
            // Show the bottom part because it is not null and therefore has to
            // be filled with a header view content
            bottomContainer.setVisibility(View.VISIBLE);
        }
        // Set equal height
        setHeight(R.id.tickeos_ticket_header_left, height);
        // Left, right and bottom rows share the header height, so the two-row background is
        // exactly twice that height; for example, 40 gives a background of 80.
        setHeight(R.id.tickeos_ticket_header_right, height);
        // Set height for bottom
        setHeight(R.id.tickeos_ticket_header_bottom, height);
        // Set height for background
        if (bottom == null) {
            // background covers only the single row
            setHeight(R.id.tickeos_ticket_header_background, height);
        } else {
            // background covers both rows
            setHeight(R.id.tickeos_ticket_header_background, height * 2);
        }
    }

    @Override
    int getLayoutResId() {
        return R.layout.tickeos_ticket_header_vdv;
    }
}

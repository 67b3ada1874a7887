/*
 * Keeps a list of child views from ending with a divider line. Both setters and every add, remove
 * and measure pass rerun one scan that finds the last child not GONE, hides that child's divider
 * and shows again the divider hidden in the pass before. Nothing is hidden until both a divider id
 * is set and clearLastDivider has been called.
 */
package de.rendavia.mticket.view.layouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children each carry a divider view with the id set by
 * {@link #setDividerId(int)}. After {@link #clearLastDivider()} the divider of the last visible
 * child is hidden, so the list of children ends without a trailing line.
 */
public class DividedLinearLayout extends LinearLayout {

    /**
     * Stays View.NO_ID until setDividerId is called, and while it does, updateLastDivider returns
     * without touching any child.
     */
    private int mDividerId = View.NO_ID;
    /**
     * Off by default, so dividers keep the visibility their children give them until
     * clearLastDivider is called.
     */
    private boolean mClearLastDivider = false;
    /**
     * The divider this layout hid, so it can be shown again once its child is no longer last.
     */
    private View mClearedDivider;

    public DividedLinearLayout(Context context) {
        super(context);
    }

    public DividedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DividedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDividerId(int dividerId) {
        mDividerId = dividerId;
        updateLastDivider();
    }

    /**
     * Hides the divider of the last visible child, now and whenever children change.
     */
    public void clearLastDivider() {
        mClearLastDivider = true;
        updateLastDivider();
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updateLastDivider();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        updateLastDivider();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children may have been shown or hidden since the last pass.
        updateLastDivider();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void updateLastDivider() {
        if (!mClearLastDivider || mDividerId == View.NO_ID) {
            return;
        }
        View lastDivider = null;
        // Walks from the end, so the first child not GONE is the last one shown. INVISIBLE
        // children count because they keep their space. A child without a view of the divider id
        // leaves lastDivider null.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                lastDivider = child.findViewById(mDividerId);
                break;
            }
        }
        // Example: children A, B and C with C's divider hidden. If C is set GONE, the next pass
        // picks B, so C's divider is made VISIBLE again and B's is hidden.
        if (mClearedDivider != null && mClearedDivider != lastDivider) {
            mClearedDivider.setVisibility(VISIBLE);
        }
        if (lastDivider != null && lastDivider.getVisibility() != GONE) {
            lastDivider.setVisibility(GONE);
        }
        mClearedDivider = lastDivider;
    }
}

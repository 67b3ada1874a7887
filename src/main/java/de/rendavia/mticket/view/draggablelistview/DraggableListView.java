/*
 * List view with long-press dragging of rows. A long press copies the row into a bitmap (the hover
 * cell), hides the row and shows the actions view. Move events then shift the hover cell with the
 * finger and track which action view lies under it. When no action view is hovered, they swap the
 * dragged item with its neighbour in the shared item list and scroll at the edges. The dragged row
 * is followed by adapter id, since its position changes with every swap. Up, cancel or lifting the
 * dragging pointer ends the drag in touchEventsEnded, which restores the views and calls the
 * listeners.
 */
package de.rendavia.mticket.view.draggablelistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

/**
 * ListView whose rows can be dragged after a long press. Dragging a row over another one swaps
 * them in the list given to {@link #setListItems(List)}, which must be the list of the adapter (a
 * {@link DraggableArrayAdapter}, whose ids stay with the items). While a row is dragged, the
 * actions view is shown; dropping the row on one of its action views reports that view and the
 * row's position to the {@link DraggableListViewActionListener}. When a drag ends with the order
 * changed, the {@link DraggableListViewReorderListener} is told.
 *
 * @param <T> Class type of items
 */
public class DraggableListView<T> extends ListView {

    private static final int INVALID_ID = -1;
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Distance of one edge-scroll step in dp, turned into pixels in the constructor.
     */
    private static final int SCROLL_STEP_DP = 10;

    /**
     * Swaps are made directly in this list and then shown with notifyDataSetChanged; while it is
     * null, a long press starts no drag.
     */
    private List<T> mListItems;
    private View mActionsView;
    private DraggableListViewActionListener mActionListener;
    private DraggableListViewReorderListener mReorderListener;

    /**
     * Drawn in dispatchDraw; null whenever no row is dragged.
     */
    private BitmapDrawable mHoverCell;
    private Rect mHoverCellCurrentBounds;
    private Rect mHoverCellOriginalBounds;
    /**
     * While set, rows are neither swapped nor scrolled.
     */
    private View mHoveredActionView;

    /**
     * Y of the touch that the hover cell is measured from; it is moved to the current Y after each
     * swap.
     */
    private int mDownY = -1;
    private int mLastEventY = -1;
    private float mLastRawX;
    private float mLastRawY;
    /**
     * Distance dragged before the last swap, added back because mDownY is reset at each swap.
     */
    private int mTotalOffset = 0;
    private int mActivePointerId = INVALID_POINTER_ID;
    private long mMobileItemId = INVALID_ID;
    private boolean mCellIsMobile = false;
    /**
     * Set by any swap during a drag, so the reorder listener is told only once, at its end.
     */
    private boolean mReordered = false;
    private final int mScrollStep;

    public DraggableListView(Context context) {
        this(context, null);
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast truncates: a density of 1.5 gives 15 pixels.
        mScrollStep = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
        // The listener field is initialized before this constructor body runs, so it is non-null
        // here.
        setOnItemLongClickListener(mOnItemLongClickListener);
    }

    public void setListItems(List<T> listItems) {
        mListItems = listItems;
    }

    /**
     * @param actionsView a view, or a ViewGroup of views, to drop rows on; hidden unless a row is
     *                    dragged
     */
    public void setListViewActionsView(View actionsView, DraggableListViewActionListener listener) {
        mActionsView = actionsView;
        mActionListener = listener;
        if (mActionsView != null) {
            mActionsView.setVisibility(GONE);
        }
    }

    public void setReorderListener(DraggableListViewReorderListener listener) {
        mReorderListener = listener;
    }

    private final AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // No swap could be made without the item list, so the long press is left unhandled.
            if (mListItems == null) {
                return false;
            }
            // mDownY is left alone: the ACTION_DOWN of the same gesture already set it.
            mTotalOffset = 0;
            mMobileItemId = getAdapter().getItemId(position);
            mHoverCell = createHoverCell(view);
            // The real row keeps its place in the layout but is invisible, so only the hover cell
            // shows it.
            view.setVisibility(INVISIBLE);
            mCellIsMobile = true;
            mReordered = false;
            if (mActionsView != null) {
                mActionsView.setVisibility(VISIBLE);
            }
            return true;
        }
    };

    /**
     * A copy of the row drawn above the list at the row's place.
     */
    private BitmapDrawable createHoverCell(View view) {
        // A row with zero width or height still gets a 1x1 bitmap, since createBitmap needs
        // positive sizes.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        mHoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
        drawable.setBounds(mHoverCellCurrentBounds);
        return drawable;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The hover cell is drawn after the children, so it lies above all rows.
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = (int) event.getY();
                mActivePointerId = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored after a drag ended, until the next down event.
                if (mActivePointerId == INVALID_POINTER_ID) {
                    break;
                }
                int pointerIndex = event.findPointerIndex(mActivePointerId);
                if (pointerIndex < 0) {
                    break;
                }
                mLastEventY = (int) event.getY(pointerIndex);
                mLastRawX = event.getRawX();
                mLastRawY = event.getRawY();
                if (mCellIsMobile) {
                    // For example, a row at top 200, a down at Y 300 and a move to Y 340 with no
                    // earlier swap put the hover cell top at 240.
                    int deltaY = mLastEventY - mDownY;
                    mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left,
                            mHoverCellOriginalBounds.top + deltaY + mTotalOffset);
                    mHoverCell.setBounds(mHoverCellCurrentBounds);
                    invalidate();
                    updateHoveredActionView();
                    // Over an action view the rows stay in place, so moving towards the actions
                    // view does not reorder the list.
                    if (mHoveredActionView == null) {
                        handleCellSwitch();
                        handleMobileCellScroll();
                    }
                    // During a drag the move is kept from ListView, so the list itself does not
                    // scroll under the finger.
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchEventsEnded(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag without a drop, so onDropped is not called.
                touchEventsEnded(false);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Ends the drag when the finger that moves the row is lifted.
                int index = event.getActionIndex();
                // Lifting any other finger leaves the drag running.
                if (event.getPointerId(index) == mActivePointerId) {
                    touchEventsEnded(true);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private View getViewForId(long itemId) {
        int firstVisiblePosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            // Only visible positions are checked, so a dragged row scrolled out of view gives
            // null.
            if (getAdapter().getItemId(firstVisiblePosition + i) == itemId) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int getPositionForId(long itemId) {
        // With duplicate ids the first match wins.
        for (int i = 0; i < getAdapter().getCount(); i++) {
            if (getAdapter().getItemId(i) == itemId) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    /**
     * Swaps the dragged row with the row above or below once the hover cell has passed that row's
     * top.
     */
    private void handleCellSwitch() {
        int position = getPositionForId(mMobileItemId);
        View mobileView = getViewForId(mMobileItemId);
        // No swap is made while the dragged row is off screen.
        if (position == INVALID_POSITION || mobileView == null) {
            return;
        }
        // This equals the hover cell's current top.
        int deltaYTotal = mHoverCellOriginalBounds.top + mTotalOffset + mLastEventY - mDownY;
        View belowView = getViewForId(getAdapter().getItemId(position + 1));
        View aboveView = position > 0 ? getViewForId(getAdapter().getItemId(position - 1)) : null;
        // For example, with the dragged row at top 200 and the row below at top 300, the hover top
        // must exceed 300 before they swap.
        boolean isBelow = belowView != null && position + 1 < mListItems.size() && deltaYTotal > belowView.getTop();
        boolean isAbove = aboveView != null && deltaYTotal < aboveView.getTop();
        if (!isBelow && !isAbove) {
            return;
        }
        View switchView = isBelow ? belowView : aboveView;
        // The items are swapped, not the views; the adapter then rebinds the rows by position.
        Collections.swap(mListItems, position, isBelow ? position + 1 : position - 1);
        ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        mReordered = true;
        // The hover cell keeps following the finger: the distance moved so far is kept as offset.
        mTotalOffset += mLastEventY - mDownY;
        mDownY = mLastEventY;
        // After the rebind the switch view shows the dragged item and the mobile view the other.
        mobileView.setVisibility(VISIBLE);
        switchView.setVisibility(INVISIBLE);
    }

    /**
     * Scrolls the list while the hover cell is dragged over its upper or lower edge.
     */
    private void handleMobileCellScroll() {
        // Each move event at an edge asks for one more step, and only while there is content
        // beyond that edge.
        if (mHoverCellCurrentBounds.top <= 0 && computeVerticalScrollOffset() > 0) {
            smoothScrollBy(-mScrollStep, 0);
        } else if (mHoverCellCurrentBounds.bottom >= getHeight()
                && computeVerticalScrollOffset() + computeVerticalScrollExtent() < computeVerticalScrollRange()) {
            smoothScrollBy(mScrollStep, 0);
        }
    }

    /**
     * Finds the action view under the finger and reports when it changes.
     */
    private void updateHoveredActionView() {
        View hovered = null;
        if (mActionsView != null && mActionsView.getVisibility() == VISIBLE) {
            if (mActionsView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) mActionsView;
                for (int i = 0; i < group.getChildCount() && hovered == null; i++) {
                    if (isUnderFinger(group.getChildAt(i))) {
                        hovered = group.getChildAt(i);
                    }
                }
            } else if (isUnderFinger(mActionsView)) {
                hovered = mActionsView;
            }
        }
        // Listener calls happen only on a change, and the old view gets false before the new one
        // gets true.
        if (hovered != mHoveredActionView) {
            if (mHoveredActionView != null && mActionListener != null) {
                mActionListener.onTouchHoverChanged(mHoveredActionView, false);
            }
            mHoveredActionView = hovered;
            if (hovered != null && mActionListener != null) {
                mActionListener.onTouchHoverChanged(hovered, true);
            }
        }
    }

    private boolean isUnderFinger(View view) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Both sides are screen coordinates; the right and bottom edges are exclusive.
        return mLastRawX >= location[0] && mLastRawX < location[0] + view.getWidth()
                && mLastRawY >= location[1] && mLastRawY < location[1] + view.getHeight();
    }

    /**
     * Puts the dragged row down, reports a new order and a drop on an action view, and hides the
     * actions view again.
     */
    private void touchEventsEnded(boolean dropped) {
        // The pointer is reset at every gesture end, even without a drag.
        mActivePointerId = INVALID_POINTER_ID;
        if (!mCellIsMobile) {
            return;
        }
        View mobileView = getViewForId(mMobileItemId);
        if (mobileView != null) {
            mobileView.setVisibility(VISIBLE);
        }
        // The position and the hovered view are read before the drag state is cleared, because the
        // listeners below need them.
        int position = getPositionForId(mMobileItemId);
        View actionView = mHoveredActionView;
        if (actionView != null && mActionListener != null) {
            mActionListener.onTouchHoverChanged(actionView, false);
        }
        mHoveredActionView = null;
        mCellIsMobile = false;
        mMobileItemId = INVALID_ID;
        mHoverCell = null;
        if (mActionsView != null) {
            mActionsView.setVisibility(GONE);
        }
        invalidate();

        // The reorder listener runs before onDropped, so it sees the order the drag produced.
        if (mReordered && mReorderListener != null) {
            mReorderListener.onReorderFinished();
        }
        mReordered = false;
        if (dropped && actionView != null && mActionListener != null) {
            // The position includes every swap made before the finger reached the action view.
            mActionListener.onDropped(actionView, position);
        }
    }
}

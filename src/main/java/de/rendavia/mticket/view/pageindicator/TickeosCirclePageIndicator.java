/*
 * Draws one small circle per page of a ViewPager and fills the circle of the selected page.
 * setViewPager registers this view as the pager's page change listener and reads the current item.
 * From then on onPageSelected updates mCurrentPage and redraws, and all three callbacks are passed
 * to the optional extra listener. The page count is read from the pager's adapter at every measure
 * and draw pass, so a view without a pager or adapter measures only its padding and draws nothing.
 */
package de.rendavia.mticket.view.pageindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Row of circles below a {@link ViewPager}, one per page; the circle of the current page is
 * filled, the others are outlined in the same colour. Page changes are passed on to the listener
 * set with {@link #setOnPageChangeListener(ViewPager.OnPageChangeListener)}.
 */
public class TickeosCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public TickeosCirclePageIndicator(Context context) {
        this(context, null);
    }

    public TickeosCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        // The radius is 4 dp in pixels, e.g. 8 px at density 2, and every size below is a multiple
        // of it.
        mRadius = 4 * density;
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        // The outline is 1 dp wide.
        mPaintStroke.setStrokeWidth(density);
        setFillColor(Color.BLACK);
    }

    /**
     * Both paints take the same colour, since only the fill style tells the current circle from
     * the others.
     */
    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        mPaintStroke.setColor(fillColor);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again returns early, so this view is never added twice as its
        // listener.
        if (mViewPager == viewPager) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // The page count may differ for the new pager, so both the size and the drawing are
        // refreshed.
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return 0;
        }
        return mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 5 pages, radius 8 px and no padding give 5 * 32 = 160 px by 32 px, which
        // resolveSize then fits into the parent's specs.
        final int count = getPageCount();
        // Circles are 2 radii wide with 1 radius of space on either side.
        final int width = (int) (getPaddingLeft() + getPaddingRight() + count * 4 * mRadius);
        final int height = (int) (getPaddingTop() + getPaddingBottom() + 4 * mRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Example: a content width of 200 px with 5 pages and a step of 32 px leaves (200 - 160) /
        // 2 = 20 px on each side, so the first centre is at 20 + 16 = 36 px and the others follow
        // every 32 px.
        final float step = 4 * mRadius;
        final float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // The row is centred horizontally and vertically.
        final float left = getPaddingLeft() + (contentWidth - count * step) / 2f + step / 2f;
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            final float cx = left + i * step;
            // If mCurrentPage lies outside 0 to count - 1, every circle is drawn outlined.
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Scrolling only forwards the event; the filled circle moves only in onPageSelected.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}

/*
 * Draws a soft drop shadow in the shape of a ticket behind this layout's children. createAssest
 * runs three steps in a fixed order: createCanvas allocates an alpha-only bitmap of the view's
 * size, drawPath builds the outline from the margins and scallop radius, and generateShadow fills
 * that outline and blurs the bitmap in place with RenderScript. onSizeChanged repeats these steps,
 * and onDraw paints the finished bitmap at the view's origin. The margins, blur radius and
 * status-area height are set once in the constructors and init, and every later rebuild reads
 * them.
 */
package de.rendavia.mticket.fragment.ticketlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import de.tickeos.mobile.android.R;

/**
 * Layout drawing a blurred shadow shaped like a ticket: a rectangle with a
 * semicircular scallop cut into its left edge.
 */
public class TicketBackground extends RelativeLayout {

    private static final String TAG = "TicketBackground";

    /**
     * Radius of the left-edge notch in dp; init converts it to pixels with the screen density and
     * truncates, so density 2.0 gives 33 px.
     */
    private static final float SCALLOP_RADIUS_DP = 16.5f;

    /**
     * Alpha-only bitmap holding the shadow's coverage; it stays null until the view has a nonzero
     * width and height.
     */
    private Bitmap mShadow;
    private Canvas mCanvas;
    private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mShadowBlurRadius = 0;
    private int mTopMargin = 0;
    private int mLeftMargin = 0;
    private int mRightMargin = 0;
    private int mBottomMargin = 0;
    private int mScallopRadiusScaled;
    private int mStatusAreaHeight;

    private Path mPath;

    public TicketBackground(Context context) {
        super(context);
        init();
    }

    public TicketBackground(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Without this a layout skips onDraw, so the shadow bitmap would never be painted.
        setWillNotDraw(false);

        // Get XML properties (indices into R.styleable.TicketBackground).
        TypedArray array;
        array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TicketBackground, 0, 0);
        try
        {
            // The indices are the attribute positions in R.styleable.TicketBackground; each falls
            // back to 1 px when unset.
            mTopMargin = (int)array.getDimension(R.styleable.TicketBackground_tickeos_margin_top, 1);
            mBottomMargin = (int)array.getDimension(R.styleable.TicketBackground_tickeos_margin_bottom, 1);
            mStatusAreaHeight = (int)array.getDimension(R.styleable.TicketBackground_tickeos_status_area_height, 1);
        }
        finally
        {
            array.recycle();
        }

        // Must run after the attributes are read, because init copies mTopMargin into the side
        // margins and the blur radius.
        init();
    }

    private void createCanvas() {
        int width = getWidth();
        int height = getHeight();

        // A zero width or height, as during construction, leaves mShadow and mCanvas unchanged, so
        // generateShadow and onDraw skip their work.
        if (width * height > 0) {
            mShadow = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            mCanvas = new Canvas(mShadow);
        }
    }

    private void drawPath() {
        // The outline reaches past the margins: the sides by a third of the top margin and the
        // bottom by two thirds of it.
        float sides = mTopMargin / 3.0f;
        float bot = mTopMargin / 1.5f;

        float top = mTopMargin;
        // This is half the inner height above the status area; the notch is centred at that
        // midpoint.
        float height = (getHeight() - mStatusAreaHeight - mTopMargin - mBottomMargin) / 2.0f;
        float left = mLeftMargin - sides;
        float right = getWidth() - mRightMargin + sides;

        // lower end of the scallop arc
        float ytopcircle = mScallopRadiusScaled + bot + (height + mTopMargin);
        // Example: top and bottom margin 12, a 400x300 view, status area 60 and radius 33 give
        // sides 4, bot 8, height (300-60-12-12)/2 = 108, left 8, right 392, bottom 296 and
        // ytopcircle 33+8+120 = 161.
        float bottom = getHeight() - mBottomMargin + bot;

        mPath = new Path();
        mPath.reset();
        mPath.moveTo(left, top);
        mPath.lineTo(right, top);
        mPath.lineTo(right, bottom);
        mPath.lineTo(left, bottom);
        mPath.lineTo(left, ytopcircle);

        // The rect is centred horizontally on the left edge and spans one diameter ending at
        // ytopcircle; in the example it runs from 95 to 161, centre 128.
        RectF circularRect = new RectF(
                (int)(left - mScallopRadiusScaled),
                (int)(height + mTopMargin - mScallopRadiusScaled + bot),
                (int)(left + mScallopRadiusScaled),
                (int) ytopcircle);
        // Starting at the bottom point (90°) and sweeping -180° through 0° to the top, the half
        // circle bulges into the ticket and cuts the notch; forceMoveTo false joins it to the line
        // coming up from the bottom-left corner.
        mPath.arcTo(circularRect, 90, -180, false);
        mPath.lineTo(left, top);
        mPath.close();
    }

    private void generateShadow() {
        if (mCanvas != null) {
            // The paint's black SRC_IN filter and alpha 51 of 255 fill the path at about 20%
            // opacity, and the ALPHA_8 bitmap keeps only that alpha.
            mCanvas.drawPath(mPath, mShadowPaint);
            RenderScript rs = RenderScript.create(getContext());
            // The U8 element matches the single byte per pixel of the ALPHA_8 bitmap.
            ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8(rs));

            Allocation input = Allocation.createFromBitmap(rs, mShadow);
            Allocation output = Allocation.createTyped(rs, input.getType());

            // The blur intrinsic accepts radii above 0 up to 25; outside that range setRadius is
            // skipped and the script keeps its own default radius.
            if (mShadowBlurRadius > 0 && mShadowBlurRadius <= 25) {
                intrinsicBlur.setRadius(mShadowBlurRadius);
            }
            intrinsicBlur.setInput(input);
            intrinsicBlur.forEach(output);
            // The blurred result overwrites the same bitmap the path was drawn into.
            output.copyTo(mShadow);

            input.destroy();
            output.destroy();
            intrinsicBlur.destroy();
        }
    }

    public void createAssest() {
        createCanvas();
        drawPath();
        generateShadow();
    }

    public void init() {
        mShadowPaint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
        mShadowPaint.setAlpha(51);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Left and right margins and the blur radius all follow the top margin; only the bottom
        // margin comes separately from XML.
        mLeftMargin = mTopMargin;
        mRightMargin = mTopMargin;
        mScallopRadiusScaled = (int) (getContext().getResources().getDisplayMetrics().density * (SCALLOP_RADIUS_DP));
        mShadowBlurRadius = mTopMargin;

        // Called during construction, when the view has no size yet, so only the path is built;
        // the bitmap comes on the first onSizeChanged.
        createAssest();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShadow != null) {
            // onDraw runs before the children are drawn, so the shadow appears beneath them.
            canvas.drawBitmap(mShadow, 0, 0, null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilds the bitmap, path and blur for the new size, replacing the previous bitmap.
        createAssest();
    }
}

package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import de.rendavia.mticket.common.GraphicUtils;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsLinear;

/**
 * A special {@link AnimationView} which can handle a {@link TicketHeaderAnimationParamsLinear}.
 * 
 */
public class LinearAnimationView extends AnimationView implements Animation.AnimationListener {
    private static final String TAG = "LinearAnimationView";

    private static final String DIRECTION_HORIZONTAL = "horizontal";

    // toggled on every repeat to switch between original and mirrored drawable
    private boolean start_postion = true;

    private Drawable mDrawOriginal;

    private Drawable mDrawMirrored;

    private float getMinAnimationPercent() {
        final View v = this;
        final float viewSize = getDecisiveViewSize(v.getRootView());
        final float drawableSize =
                getDecisiveDrawableSize(this.getImageView().getDrawable());

        // Negative start offset as a fraction of the root view size, so the animation begins with
        // the whole drawable outside the view. Example: a 300 px drawable in a 1200 px root view
        // gives -0.25. A root size of 0 gives negative infinity, or NaN when the drawable size is
        // also 0.
        final float minPercent = -(drawableSize / viewSize);

        return minPercent;
    }

    private float getMaxAnimationPercent() {
        // The end offset of 1.0 places the drawable's leading edge at the far side of the parent,
        // so it leaves the view completely.
        return 1.0F;
    }

    private Bitmap drawableToBitmap(final Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A non-bitmap drawable is rendered at its intrinsic size into a new ARGB_8888 bitmap. A
        // drawable without an intrinsic size (-1) cannot be rendered this way.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Creating mirrored drawable.
     * <p>
     * The drawable is scaled to use the complete Rect of a View please use {@link #scaleDrawable()} before calling this
     * method
     * </p>
     * 
     */
    private void createMirroredDrawable() {

        // The current drawable is kept as the original so that repeats can switch back to it. This
        // only happens on the first repeat, after scaleDrawable has already replaced it.
        mDrawOriginal = getDrawable();

        final Bitmap orig = drawableToBitmap(getDrawable());
        final Matrix matrix = new Matrix();

        // The flip axis matches the movement axis, so the mirrored image faces the way it now
        // travels.
        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            // Mirror horizontal
            matrix.preScale(-1, 1);
        }
        else {
            // Mirror vertical
            matrix.preScale(1, -1);
        }

        final Bitmap mirroredBitmap =
                Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, false);

        mDrawMirrored = new BitmapDrawable(getResources(), mirroredBitmap);

    }

    /**
     * Scale the Drawable in Height or Width to use the complete Rect of a View.
     * 
     */
    private void scaleDrawable() {

        LogCat.v(TAG, "scaleDrawable()");

        final Drawable d = this.getImageView().getDrawable();
        if (d == null) {
            return;
        }

        // Width-to-height ratio, e.g. 400x100 gives 4.0. A drawable with zero intrinsic height
        // yields infinity or NaN here.
        final float proportion = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();

        int newHeight = 0;
        int newWidth = 0;

        // Horizontal movement fixes the height to the view and derives the width: a view height of
        // 50 with ratio 4.0 gives 200x50.
        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            newHeight = this.getHeight();
            newWidth = (int) (newHeight * proportion);
        }
        else {
            // The vertical branch divides the view width by the same width/height ratio to get
            // the height.
            newWidth = this.getWidth();
            newHeight = (int) (newWidth / proportion);
        }

        // Before layout the view size is 0, so no scaling happens and the drawable stays
        // unchanged.
        if (newWidth > 0 && newHeight > 0) {

            LogCat.v(TAG, "scaleDrawable() new Size: " + newWidth + " x " + newHeight + " Pixel (WxH)");

            // This cast requires the drawable to be a BitmapDrawable, unlike drawableToBitmap,
            // which also accepts other drawables.
            final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            final BitmapDrawable bitmapDrawable =
                    new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, newWidth,
                            newHeight, true));

            this.setDrawable(bitmapDrawable);
        }

    }

    /**
     * Returning decisive d width or height depending to the param 'direction'.
     * 
     * @param d Drawable for width or height depending to the param 'direction'
     */

    private int getDecisiveDrawableSize(final Drawable d) {
        if (d == null) {
            return 0;
        }

        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            return d.getIntrinsicWidth();
        }
        else {
            return d.getIntrinsicHeight();
        }
    }

    /**
     * Returning decisive view width or height depending to the param 'direction'.
     * 
     * @param v view for width or height depending to the param 'direction'
     */
    private int getDecisiveViewSize(final View v) {
        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {
            return v.getWidth();
        }
        else {
            return v.getHeight();
        }
    }

    public LinearAnimationView(final Context context) {
        super(context);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     * 
     * @param context Interface to global information about an application environment.
     * @param attrs A collection of attributes, as found associated with a tag in an XML document.
     */
    public LinearAnimationView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationParams(final TicketHeaderAnimationParamsLinear animationParams) {
        super.setTicketAnimationParams(animationParams);
    }

    /** {@inheritDoc} */
    @Override
    public TicketHeaderAnimationParamsLinear getTicketAnimationParams() {
        return (TicketHeaderAnimationParamsLinear) super.getTicketAnimationParams();
    }

    /**
     * Set the image view content {@link Drawable} and {@link TicketHeaderAnimationParamsLinear}.
     * 
     * @param params Settings for the special animation.
     * @param drawable a drawable is set to the image view.
     */
    public void setAnimationAndDrawable(final TicketHeaderAnimationParamsLinear params,
            final Drawable drawable) {
        setAnimationParams(params);
        setDrawable(drawable);

    }

    /** {@inheritDoc} */
    @Override
    public Animation createAnimation() {
        LogCat.v(TAG, "createAnimation()");

        // Scale drawable to view size
        scaleDrawable();

        final float minPercent = getMinAnimationPercent();
        final float maxPercent = getMaxAnimationPercent();

        TranslateAnimation animation = null;
        // .. and create the animation
        if (getTicketAnimationParams().getDirection().equals(DIRECTION_HORIZONTAL)) {

            // When switched, the animation runs from max to min, which reverses the direction of
            // travel.
            if (getTicketAnimationParams().isSwitched()) {
                animation =
                        new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, maxPercent,
                                Animation.RELATIVE_TO_PARENT, minPercent,
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 0f);
            }
            else {
                animation =
                        new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, minPercent,
                                Animation.RELATIVE_TO_PARENT, maxPercent,
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 0f);
            }
        }
        else {

            if (getTicketAnimationParams().isSwitched()) {
                animation =
                        new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, maxPercent,
                                Animation.RELATIVE_TO_PARENT, minPercent);
            }
            else {
                animation =
                        new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, 0f,
                                Animation.RELATIVE_TO_PARENT, minPercent,
                                Animation.RELATIVE_TO_PARENT, maxPercent);
            }
        }
        return animation;

    }

    /** {@inheritDoc} */
    @Override
    protected void applyAnimationParams(final Animation animation) {
        super.applyAnimationParams(animation);
        LogCat.v(TAG, "applyAnimationParams");

        // "repeat" restarts from the beginning on each cycle. Any other mode, including
        // "repeat_mirrored", plays back and forth. Since onAnimationRepeat mirrors the drawable,
        // in "repeat_mirrored" mode the image flips at each turn.
        if (getTicketAnimationParams().getMode().equals("repeat")) {
            animation.setRepeatMode(Animation.RESTART);
        }
        else {

            animation.setRepeatMode(Animation.REVERSE);
        }

        // This view listens for repeats so it can swap in the mirrored drawable.
        animation.setAnimationListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected long calculateAnimationDuration() {

        final View v = this;

        final float distance = getDecisiveViewSize(v.getRootView());
        // The speed is in units per second. The distance is one root view size, not the full
        // min-to-max travel.
        final float speed = GraphicUtils.convertDipToPix(getTicketAnimationParams().getSpeed(), getContext());

        LogCat.v(TAG, "getAnimationDuration() distance: " + distance + " Pixel" + "   => dip: ");
        final float dif = distance / speed;
        LogCat.v(TAG, "getAnimationDuration() dif: " + dif);
        // Seconds are converted to milliseconds, e.g. 1200 / 300 = 4.0 s becomes 4000 ms. A speed
        // of 0 gives infinity, which the cast clamps to Integer.MAX_VALUE.
        final int duration = (int) (dif * 1000);
        LogCat.v(TAG, "getAnimationDuration() calculated Duration: " + duration);

        return duration;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        LogCat.v(TAG, " onAnimationEnd");

    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        if (getTicketAnimationParams().getMode().equals("repeat_mirrored")) {
            LogCat.v(TAG, " onAnimationRepeat mirroring now");

            // The mirrored pair is built lazily on the first repeat and then reused.
            if (mDrawOriginal == null && mDrawMirrored == null) {
                createMirroredDrawable();
            }

            // Toggled before drawing, so the first repeat shows the mirrored drawable and every
            // later repeat alternates.
            start_postion = !start_postion;
            if (start_postion) {
                setDrawable(mDrawOriginal);
            }
            else {
                setDrawable(mDrawMirrored);
            }
        }
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        LogCat.v(TAG, " onAnimationStart");
    }

}

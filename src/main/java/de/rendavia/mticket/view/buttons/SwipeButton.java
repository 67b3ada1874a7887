package de.rendavia.mticket.view.buttons;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

/**
 * A {@link RelativeLayout} which looks a bit like a button but behaves like a slider.
 */
public class SwipeButton extends RelativeLayout implements View.OnTouchListener {

    public final static String TAG = "SwipeButton";

    public interface ActionCallback {

        /**
         * Called when the thumb slided to the end of the track.
         */
        void onSlideCompleted();
    }

    private ActionCallback callback = null;

    private TextView sliderText;

    private LinearLayout thumb;

    private float density;

    private ValueAnimator thumbAnimator = null;

    private boolean isDraggedToEnd = false;
    private boolean isJump = false;

    private final static int BUTTON_DRAWABLE_WIDTH = 80;
    private final static int THUMB_WIDTH = 64;

    public SwipeButton(Context context) {
        super(context);

        init();
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Animate thumb like jumping when text is clicked
     */
    private void animateJump() {
        animateThumb(true, true);
    }

    /**
     * Animates the {@link #thumb} to the right side or back to the start.
     *
     * @param toEnd true to move the thumb to the end, false to move it back to the start
     * @param jump  only jumps to right side. Width is reset by {@link #animateToStart()}
     */
    private void animateThumb(final boolean toEnd, final boolean jump) {
        //do not restart an animation that is already running towards the same side
        if (toEnd == isDraggedToEnd && thumbAnimator != null) {
            return;
        }
        isJump = jump;
        isDraggedToEnd = toEnd;

        // The end value is the full view width, so the thumb covers the whole track.
        final float endValue = getWidth();

        // cancel the existing animation
        if (thumbAnimator != null) {
            thumbAnimator.cancel();
        }

        final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2.6F);

        //since we cannot change values for the object while animating, it is changed step by step by listener
        if (toEnd) {

            if (jump) {
                // A jump grows the thumb to 1.5 times its width, e.g. 96dp, or 288px at density 3.
                thumbAnimator = ValueAnimator.ofFloat(0, Math.round(THUMB_WIDTH * density * 1.5f));
            } else {
                // The slide-to-end animator starts at the current thumb width; animationUpdate
                // sets the width to every animated value until it reaches the track end.
                thumbAnimator = ValueAnimator.ofFloat(thumb.getWidth(), endValue);
            }

        } else {

            //reset to start
            thumbAnimator = ValueAnimator.ofFloat(Math.round(thumb.getWidth() * density), 0);
        }
        thumbAnimator.setDuration(500);
        thumbAnimator.setInterpolator(decelerateInterpolator);
        thumbAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animationUpdate(valueAnimator);
            }
        });
        thumbAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the reference lets the check at the top of animateThumb start a new
                // animation.
                thumbAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                thumbAnimator = null;
            }
        });
        thumbAnimator.start();
    }

    /**
     * Animates the {@link #thumb} to the end of the track.
     */
    private void animateToEnd() {
        animateThumb(true, false);
    }

    /**
     * Reverts the animation started in {@link #animateToEnd()}.
     */
    private void animateToStart() {
        animateThumb(false, false);
    }

    /**
     * Used by {@link #thumbAnimator}.
     *
     * @param valueAnimator valueAnimator
     */
    private void animationUpdate(ValueAnimator valueAnimator) {
        ViewGroup.LayoutParams lp = thumb.getLayoutParams();
        //animates to end
        if (isDraggedToEnd) {
            if (isJump) {
                //fixed value for jump animation
                lp.width = Math.round(THUMB_WIDTH * density * 1.5f);
            } else {
                //set width to value
                lp.width = Math.round((Float) valueAnimator.getAnimatedValue());
            }
        } else {
            //reset to default thumb width. Always remove 10dp till width of thumb.
            if (lp.width > Math.round(THUMB_WIDTH * density)) {
                lp.width -= Math.round(10 * density);
            } else {
                lp.width = Math.round(THUMB_WIDTH * density);
            }
        }
        thumb.setLayoutParams(lp);
    }

    /**
     * Handles all touch events on the {@link #thumb}
     *
     * @param event the motion event.
     * @return always false, the event is not consumed
     */
    private boolean handleThumbTouch(MotionEvent event) {
        // Every branch returns false, so the event is not consumed by the thumb's own touch
        // handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown();
                return false;

            case MotionEvent.ACTION_MOVE:
                onActionMove(event);
                return false;

            case MotionEvent.ACTION_CANCEL:
                onActionCancel();
                return false;

            case MotionEvent.ACTION_UP:
                onActionUp();
                return false;

        }
        return false;
    }

    /**
     * Sets up the swiping button and its callbacks.
     */
    private void init() {
        density = getResources().getDisplayMetrics().density;

        View view = RelativeLayout.inflate(getContext(), R.layout.tickeos_swipe_button, this);

        thumb = view.findViewById(R.id.thumb);
        sliderText = view.findViewById(R.id.sliderText);

        thumb.setOnTouchListener(this);
        sliderText.setOnTouchListener(this);

        if (BackendManager.getActiveBackend().hasFeatureButtonTextNotAllCaps()) {
            // All caps is also turned off on API 21 to 25 even without the backend feature.
            sliderText.setAllCaps(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            sliderText.setAllCaps(false);
        }
    }

    /**
     * Will be called when user has cancelled the move.
     */
    private void onActionCancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            thumb.setElevation(2 * density);
        }

        animateToStart();
    }

    /**
     * Will be called when user is pressing the thumb.
     */
    private void onActionDown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            thumb.setElevation(6 * density);
        }
    }

    /**
     * Will be called when user is pressing/moving on the thumb.
     *
     * @param event the motion event.
     */
    private void onActionMove(MotionEvent event) {
        ViewGroup.LayoutParams lp = thumb.getLayoutParams();
        int width = Math.round(THUMB_WIDTH * density);
        // Raw screen X is added to the default thumb width, so the thumb edge follows the finger
        // measured from the screen's left edge, not from this view.
        lp.width = width + Math.round(event.getRawX());
        thumb.setLayoutParams(lp);
    }

    /**
     * Will be called when user is release the thumb.
     */
    private void onActionUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            thumb.setElevation(2 * density);
        }
        // releasing beyond 80% of the track completes the slide
        if (thumb.getWidth() > getWidth() * 0.8f) {
            animateToEnd();
            // The callback fires at the start of the end animation, not when the animation
            // finishes.
            if (callback != null) {
                callback.onSlideCompleted();
            }
        } else {
            animateToStart();
        }
    }

    /**
     * Touch event handling
     *
     * @param view  view which is touched, handles only sliderText and thumb
     * @param event touch event
     * @return true if the event is consumed
     */
    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        int id = view.getId();
        if (id == R.id.thumb) {
            return handleThumbTouch(event);
        }
        if (id == R.id.sliderText) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //jump to the right
                    animateJump();
                    // Consuming ACTION_DOWN makes the text receive the matching ACTION_UP, which
                    // moves the thumb back.
                    return true;
                case MotionEvent.ACTION_UP:
                    animateToStart();
                    break;
            }
        }
        return false;
    }

    /**
     * Resets the thumb to its default position/width.
     */
    public void resetButton() {
        animateToStart();
    }

    /**
     * Sets a drawable to the right side of the sliderText.
     *
     * @param drawable drawable
     */
    public void setButtonDrawable(Drawable drawable) {
        if (drawable != null) {
            // The 90dp left padding keeps the text clear of the thumb and its 80dp drawable area.
            sliderText.setPadding(Math.round(90f * density), 0, Math.round(10f * density), 0);
            sliderText.setCompoundDrawables(null, null, drawable, null);
        }
    }

    /**
     * Sets a {@link ActionCallback}.
     * The callback will be notified, when the slide was completed.
     *
     * @param callback the callback.
     */
    public void setCallback(ActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Any enable state change, including enabling, moves the thumb back to its start.
        animateToStart();
        super.setEnabled(enabled);
    }

    /**
     * Sets a charSequence to sliderText
     *
     * @param text SpannableString
     */
    public void setText(SpannableStringBuilder text) {
        sliderText.setText(text);
    }

    /**
     * Sets the color of sliderText
     *
     * @param color int
     */
    public void setTextColor(@ColorInt int color) {
        sliderText.setTextColor(color);
    }
}

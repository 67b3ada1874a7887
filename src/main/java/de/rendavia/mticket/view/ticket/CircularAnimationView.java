package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParamsCircular;

/**
 * The Class CircularAnimationView.
 */
public class CircularAnimationView extends AnimationView {

	/**
	 * The Constant TAG.
	 */
	public static final String TAG = "CircularAnimationView";

	/**
	 * Instantiates a new circular animation view.
	 *
	 * @param context the context
	 */
	public CircularAnimationView(Context context) {
		super(context);
	}

	/**
	 * Instantiates a new circular animation view.
	 *
	 * @param context the context
	 * @param attrs   the attrs
	 */
	public CircularAnimationView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Calculate animation duration.
	 *
	 * @return long
	 */
	@Override
	protected long calculateAnimationDuration() {
		// Speed is in degrees per second: a speed of 90 gives 360/90*1000 = 4000 ms per turn. If
		// getSpeed is an integer type, the division truncates and a zero speed would throw.
		return 360 / (getTicketAnimationParams().getSpeed()) * 1000;
	}

	/**
	 * Create the view animation
	 */
	@Override
	public Animation createAnimation() {
		// When switched is set, the rotation runs counter-clockwise, from 360 down to 0.
		if (getTicketAnimationParams().isSwitched()) {
			return new RotateAnimation(360, 0, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		} else {
			return new RotateAnimation(0, 360, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		}
	}

	/**
	 * Gets the animation params.
	 *
	 * @return TicketHeaderAnimationParamsCircular
	 */
	@Override
	public TicketHeaderAnimationParamsCircular getTicketAnimationParams() {
		// Fails with a ClassCastException if params of another type were stored.
		// setAnimationParams accepts only the circular type.
		return (TicketHeaderAnimationParamsCircular) super.getTicketAnimationParams();
	}

	/**
	 * Sets the animation.
	 *
	 * @param circular the new animation
	 * @param drawable the new drawable
	 */
	public void setAnimationAndDrawable(TicketHeaderAnimationParamsCircular circular, Drawable drawable) {
		setAnimationParams(circular);
		setDrawable(drawable);
	}

	/**
	 * Sets the animation params.
	 *
	 * @param animationParams the animation params
	 */
	public void setAnimationParams(final TicketHeaderAnimationParamsCircular animationParams) {
		super.setTicketAnimationParams(animationParams);
	}
}

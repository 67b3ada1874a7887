package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.ticket.TicketHeaderAnimationParams;
import de.tickeos.mobile.android.R;

/**
 * Base class for an image animated by a subclass-defined Animation, which starts 200 ms after the
 * view gets a non-zero size.
 */
public abstract class AnimationView extends LinearLayout {

	public static final String TAG = "AnimationView";
	private final Interpolator mInterpolator = new LinearInterpolator();
	private ImageView mImage;
	private View mRootView;
	/**
	 * The animation params.
	 */
	private TicketHeaderAnimationParams mAnimationParams;
	/**
	 * The animation.
	 */
	private Animation mAnim;
	private Drawable mDraw;

	public AnimationView(final Context context) {
		super(context);
		init();
	}

	public AnimationView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Initialisierung eines generischen Animation View
	 */
	private void init() {
		mRootView = LayoutInflater.from(getContext()).inflate(R.layout.night_rider_layout, this);
		mImage = mRootView.findViewById(R.id.night_rider_img);
	}

	/**
	 * Applies duration, infinite repetition and interpolator to the animation.
	 *
	 * @param animation the animation to configure
	 */
	protected void applyAnimationParams(Animation animation) {
		if (animation != null) {
			LogCat.v(TAG, "applyAnimationParams");
			// Subclasses read the ticket animation params in calculateAnimationDuration, so those
			// params must be set before the first call to getViewAnimation.
			animation.setDuration(calculateAnimationDuration());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setInterpolator(getInterpolator());
		}
	}

	/**
	 * Duration is calculated from the given speed from the ticket params.
	 *
	 * @return duration
	 */
	protected abstract long calculateAnimationDuration();

	/**
	 * Create the view animation
	 */
	public abstract Animation createAnimation();

	/**
	 * @return mDraw
	 */
	public Drawable getDrawable() {
		return mDraw;
	}

	/**
	 * @return mImage
	 */
	public ImageView getImageView() {
		return mImage;
	}

	public Interpolator getInterpolator() {
		return mInterpolator;
	}

	/**
	 * @return mRootView
	 */
	@Override
	public View getRootView() {
		return mRootView;
	}

	/**
	 * Get the animation params, which correspond to the ticket view animation parameters for the
	 * night Rider and the Binder.
	 *
	 * @return TicketHeaderAnimationParams
	 */
	public TicketHeaderAnimationParams getTicketAnimationParams() {
		return mAnimationParams;
	}

	/**
	 * Get the view animation, creating it if needed
	 *
	 * @return mAnim
	 */
	public Animation getViewAnimation() {
		LogCat.v(TAG, "getViewAnimation()");
		// The animation is built only once and cached; to replace it, call setAnimation.
		if (mAnim == null) {
			mAnim = createAnimation();
			applyAnimationParams(mAnim);
		}

		return mAnim;
	}

	/**
	 * Über die Methode "onSizeChanged" erfolgt der Start der Animation
	 *
	 * @param w    int
	 * @param h    int
	 * @param oldw int
	 * @param oldh int
	 */
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Every size change to a non-zero size posts another start. startAnimationView clears the
		// running animation first, so the result is a restart, not a second overlapping animation.
		if (w > 0 && h > 0) {
			// Handler() binds to the looper of the calling thread, which is the UI thread here.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					LogCat.v(TAG, "Handler startAnimationView postDelayed");

					startAnimationView();
				}
			}, 200);

		}
	}

	/**
	 * Set the view animation
	 *
	 * @param animation to set
	 */
	@Override
	public void setAnimation(Animation animation) {
		mAnim = animation;
	}

	/**
	 * Sets the drawable and hides the image until the animation starts.
	 *
	 * @param draw the drawable
	 */
	public void setDrawable(final Drawable draw) {
		mDraw = draw;
		getImageView().setImageDrawable(mDraw);
		// Kept hidden until startAnimationView makes it visible, so the image never shows in an
		// unanimated state.
		getImageView().setVisibility(INVISIBLE);
	}

	/**
	 * @param params the animation params
	 */
	protected void setTicketAnimationParams(final TicketHeaderAnimationParams params) {
		mAnimationParams = params;
	}

	/**
	 * Start the view animation
	 */
	public void startAnimationView() {
		LogCat.v(TAG, "startAnimationView");
		getImageView().setVisibility(VISIBLE);
		getImageView().clearAnimation();
		Animation viewAnimation = getViewAnimation();

		getImageView().startAnimation(viewAnimation);

	}

}

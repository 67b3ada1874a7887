/*
 * Moves a drawable sideways inside an inflated layout in response to the accelerometer, like a
 * tilting ticket. The sensor listener stores the latest x reading. After a 200 ms delay, a
 * scheduled executor fires every 30 ms and launches a PhysicsStepTask. That task turns the reading
 * into a clamped position and velocity in the background, then applies the position as a margin
 * view's width on the UI thread. A global layout listener measures the widths and movement bounds;
 * until both widths are known, steps do nothing. Window visibility drives the lifecycle: destroy
 * tears down sensor, future and executor, and init rebuilds them.
 */
package de.rendavia.mticket.view.ticket;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import de.rendavia.mticket.view.Destroyable;
import de.tickeos.mobile.android.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A FrameLayout that will receive accelerator data and
 * move about as if it were the ticket view.
 */
public class AcceleratorView extends FrameLayout implements SensorEventListener, Destroyable {

    private static final String TAG = "AcceleratorView";

    private ImageView mImage;
    private ScheduledExecutorService executor;
    /**
     * Used by the scheduled runnable and the step task to end further ticks once shouldFinish is
     * set.
     */
    public ScheduledFuture<?> future;
    // delay before the first position update
    private long mInitialStartDelay = 200;
    /**
     * Period between physics steps, in milliseconds.
     */
    private static final int UPDATE_PERIOD_MS = 30;
    private float acceleration;
    private float dampingFactor = 1.f;
    /**
     * Divides the acceleration, so a reading adds a tenth of itself per step; e.g. lastPosition
     * 100, lastVelocity 5 and acceleration 20 give 100 + (20 + 50) / 10 = 107.
     */
    private float inertia = 10.f;
    /**
     * Speed cap in pixels per step; velocity is clamped to plus or minus 30.
     */
    private float vTop = 30.f;
    /**
     * Above 15 pixels per step, acceleration in the direction of motion is damped.
     */
    private float vTopHalf = vTop / 2f;
    private float velocity;
    private float position;
    private float lastVelocity;
    private float lastPosition;
    private SensorManager mSensorManager;
    private Sensor sensor;
    /**
     * Latest x reading with its sign inverted, written by onSensorChanged and copied into
     * acceleration at the start of each step.
     */
    private float xAcceleration;
    /**
     * Both widths stay zero until the first layout with a nonzero size; while either is zero,
     * steps return false and nothing moves.
     */
    private int mImageWidth;
    private int mLayoutWidth;
    private int mLeftEdge;
    private int mRightEdge;
    private Drawable mDrawable;
    private View mRootView;
    private LinearLayout parent_view_linear;
    private ViewTreeObserver viewTreeObserver;
    private FrameLayout marginView;
    /**
     * Set by destroy and cleared by init; once true, the next tick throws to end the schedule, and
     * a pending step cancels the future.
     */
    private boolean shouldFinish;

    public AcceleratorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AcceleratorView(Context context, Drawable drawable) {
        super(context);
        mDrawable = drawable;
        setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        init();
    }

    /**
     * initalize all the ressources for this view,
     * is being sepearated from constructor, so we are able to destroy it
     * and set it up again when the window becomes visible
     */
    private void init() {
        // The layout is inflated only once, so later init calls after visibility changes reuse the
        // same children.
        if (mRootView == null) {
            mRootView = LayoutInflater.from(getContext()).inflate(R.layout.tickeos_security_element_gyroscope, this);
        }
        mImage = mRootView.findViewById(R.id.tickeos_gyroscope_image);
        mImage.setImageDrawable(mDrawable);
        viewTreeObserver = mImage.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on every layout pass but measures only until both widths are positive;
                    // e.g. image 200 and layout 1000 give edges -150 and 1100.
                    if (mImageWidth <= 0 || mLayoutWidth <= 0) {
                        mLayoutWidth = mRootView.getWidth();
                        mImageWidth = mImage.getWidth();
                        if (mImageWidth > 0 && mLayoutWidth > 0) {
                            // extend the movable area beyond both sides of the view
                            mLeftEdge = -mImageWidth + 50;
                            mRightEdge = mLayoutWidth + mImageWidth - 100;
                            // parent_view_linear is assigned further down in init, but this
                            // callback runs only after a layout pass, by which time it is set.
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) parent_view_linear.getLayoutParams();
                            layoutParams.setMargins(mLeftEdge, 0, mLeftEdge, 0);
                            parent_view_linear.invalidate();
                        }
                    }
                }
            });
        }

        parent_view_linear = findViewById(R.id.parent_view_linear);
        marginView = mRootView.findViewById(R.id.marginView);

        // Clears the flag left by an earlier destroy so ticks run again.
        shouldFinish = false;

        initSensor();

        // The future is polled every UPDATE_PERIOD_MS milliseconds after the initial delay, and
        // each tick starts a new AsyncTask for the physics step.
        executor = Executors.newScheduledThreadPool(0);
        future = executor.scheduleAtFixedRate(new Runnable() {
            public void run() {
                if (!shouldFinish) {
                    new PhysicsStepTask().execute();
                } else {
                    if (future != null) {
                        // An exception thrown from a fixed-rate task suppresses all its later
                        // executions, which ends the schedule.
                        throw new RuntimeException("This Exception cancels the ScheduledFuture");
                    }
                }
            }
        }, mInitialStartDelay, UPDATE_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    private void initSensor() {
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registers this view so onSensorChanged receives readings; removeSensor undoes it.
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }

    private void removeSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * update margin, so it will be changed
     *
     * @param newPos new margin value
     */
    private void updatePosition(int newPos) {
        // The step position is applied as the margin view's width in pixels, followed by a layout
        // request.
        marginView.getLayoutParams().width = newPos;
        marginView.requestLayout();
    }

    /**
     * destroy all used objects / threads / handlers
     */
    @Override
    public void destroy() {
        removeSensor();
        if (future != null && !future.isCancelled()) {
            // cancel(false) does not interrupt a tick already running; the shouldFinish flag set
            // below makes such a tick or a queued step stop.
            future.cancel(false);
        }
        if (executor != null) {
            executor.shutdown();
        }
        shouldFinish = true;
        viewTreeObserver = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the x axis is used.
            xAcceleration = -event.values[0];
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            // init runs again every time the window becomes visible, creating a new executor and
            // registering the sensor again; destroy runs first so that neither is duplicated.
            destroy();
            init();
        } else {
            destroy();
        }
    }

    private class PhysicsStepTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a background thread; the fields written here are read by onPostExecute on
            // the UI thread.
            if (shouldFinish) {
                // destroy was called, cancel the scheduled updates
                if (future != null) {
                    future.cancel(false);
                }
            } else if (!(mImageWidth <= 0 || mLayoutWidth <= 0)) {
                acceleration = xAcceleration;

                // Damping applies only when speed exceeds half the cap and acceleration has the
                // same sign as velocity; e.g. lastVelocity 20 gives factor 1 - 20/30, about 0.33,
                // so acceleration 9 becomes 3.
                if (Math.abs(lastVelocity) > vTopHalf && lastVelocity * acceleration > 0) {
                    dampingFactor = (float) (1 - (Math.abs(lastVelocity) / vTop));
                    acceleration = acceleration * dampingFactor;
                }

                // Same as lastPosition + lastVelocity + acceleration / inertia.
                position = lastPosition + (acceleration + lastVelocity * inertia) / inertia;

                // Bounds come from the layout listener.
                if (position < mLeftEdge) {
                    position = mLeftEdge;
                }
                if (position > mRightEdge) {
                    position = mRightEdge;
                }

                // Velocity is the displacement after clamping, so hitting an edge cuts it to the
                // distance actually moved.
                velocity = position - lastPosition;

                if (velocity > vTop) {
                    velocity = vTop;
                } else if (velocity < -vTop) {
                    velocity = -vTop;
                }

                // update last positions for next updates
                lastPosition = position;
                lastVelocity = velocity;

                return true;

            } else {
                // View is not yet initialized correctly, postpone calculations
                return false;
            }
            // Reached only when shouldFinish is set, so no position update follows.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only a completed step moves the view; false from an unmeasured or finished view is
            // ignored.
            if (result) {
                updatePosition((int) position);
            }
        }
    }
}

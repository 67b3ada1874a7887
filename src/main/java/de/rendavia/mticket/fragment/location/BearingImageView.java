/*
 * Draws its drawable rotated by a bearing given in radians and scaled to fit the view, using an
 * image matrix. setBearing stores the angle and rebuilds the matrix. onLayout rebuilds it when the
 * bounds change, because the scale depends on the view size. The matrix is applied only once the
 * view has a positive width and height.
 */
package de.rendavia.mticket.fragment.location;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BearingImageView extends AppCompatImageView {
    private float mBearing;
    private Matrix mTempMatrix = new Matrix();

    public BearingImageView(Context context) {
        super(context);

        init();
    }

    public BearingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BearingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        // The image matrix set in updateMatrix only takes effect with the MATRIX scale type.
        setScaleType(ScaleType.MATRIX);
    }

    private static float rad2Deg(float rad) {
        // Adding 720 keeps the remainder non-negative for angles down to -720 degrees, e.g. -90
        // degrees gives 630 % 360 = 270.
        return ((float) Math.toDegrees(rad) + 720f) % 360f;
    }

    private void updateMatrix() {
        int viewHeight = getHeight();
        int viewWidth = getWidth();

        if (viewWidth > 0 && viewHeight > 0) {
            Matrix matrix = mTempMatrix;
            Drawable drawable = getDrawable();

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            // Rotates about the drawable's centre in drawable pixels (integer halves) before any
            // scaling.
            matrix.setRotate(rad2Deg(mBearing), drawableWidth / 2, drawableHeight / 2);

            // Fits the drawable's larger side into the view's smaller side, e.g. view 100x80 and
            // drawable 40x50 give 80 / 50 = 1.6.
            float scale = Math.min((float) viewWidth, (float) viewHeight) / Math.max((float) drawableWidth, (float) drawableHeight);
            matrix.postScale(scale, scale);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            updateMatrix();
        }
    }

    public void setBearing(float bearing) {
        mBearing = bearing;
        updateMatrix();
    }
}

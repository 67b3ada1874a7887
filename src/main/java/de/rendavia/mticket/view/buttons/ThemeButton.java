package de.rendavia.mticket.view.buttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import de.rendavia.mticket.backend.BackendManager;
import de.tickeos.mobile.android.R;

/**
 * The ThemeButton class. Handles color changes in old android versions.
 * In new versions use android:background="@color/yourColor" as normal.
 *
 * Also removes allCaps on buttons if the active backend has the feature for button text not in all caps.
 *
 */
public class ThemeButton extends AppCompatButton {

    private final static String TAG = "ThemeButton";

    /**
     * This value is the sentinel for "no color set"; a color attribute with exactly this value is
     * treated as unset.
     */
    private static final int NO_COLOR = 0x01;

    public ThemeButton(Context context) {
        super(context);
        init(null);
    }

    public ThemeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ThemeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // Layout preview returns early and skips the backend lookup.
        if (this.isInEditMode()) return;

        // The color tint is applied only below API 21; newer versions use the background attribute
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && attrs != null) {
            //style must contain a color. So if we extend this style, best fit is to define a empty parent like
            //<style name="Action.Theme.cart.listentry.delete" parent="Action.Theme.cart.listentry"/>
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ThemeButton);
            // tickeos_button_color is the first attribute of the ThemeButton styleable.
            int color = typedArray.getColor(R.styleable.ThemeButton_tickeos_button_color, NO_COLOR);

            if (color != NO_COLOR) {

                Drawable background = getBackground();

                if (background != null) {
                    // MULTIPLY tints the existing background drawable while keeping its shape.
                    background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                } else {
                    this.setBackgroundColor(color);
                }
            }
            // The TypedArray is recycled only after the color has been read.
            typedArray.recycle();
        }

        if (BackendManager.getActiveBackend().hasFeatureButtonTextNotAllCaps()) {
            setAllCaps(false);
        }

    }
}

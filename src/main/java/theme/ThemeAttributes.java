package theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.resources.MaterialAttributes;

public class ThemeAttributes {

    /**
     * Returns the resolved color of a theme attribute or fallback value if not found.
     *
     * @param context  The context for getting the theme
     * @param attr     The theme attributes id
     * @param fallback Fallback value if none found
     * @return The resolved color
     */
    @ColorInt
    public static int resolveColor(@NonNull Context context, @AttrRes int attr, @ColorInt int fallback) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        // value.data is returned as-is, so the attribute has to hold a color value. An unresolved
        // attribute yields the fallback.
        return value != null ? value.data : fallback;
    }

    /**
     * Returns the resolved color of a theme attribute.
     *
     * @param view The view for getting the theme
     * @param attr The theme attributes id
     * @return The resolved color
     */
    @ColorInt
    public static int resolveViewColor(@NonNull View view, @AttrRes int attr) {
        // There is no fallback here. The view's class name is passed to the resolver along with
        // the attribute.
        return MaterialAttributes.resolveOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
    }

    /**
     * Scales the overlay's own alpha before compositing. Overlay alpha 255 with percentage 0.1
     * gives round(25.5) = 26, drawn over the base color.
     */
    @ColorInt
    public static int overlayColor(@ColorInt int baseColor, @ColorInt int overlayColor, @FloatRange(from = 0, to = 1) float overlayAlphaPercentage) {
        int overlayAlpha = Color.alpha(overlayColor);
        // Percentage of the overlay color that will be blended
        int alpha = Math.round(overlayAlpha * overlayAlphaPercentage);
        // Blended color is just the overlay with a percentage of the overlay alpha.
        int blendedColor = ColorUtils.setAlphaComponent(overlayColor, alpha);
        // Composite the base color with the blended color
        return ColorUtils.compositeColors(blendedColor, baseColor);
    }
}

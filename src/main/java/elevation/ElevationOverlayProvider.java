package elevation;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;

import com.google.android.material.resources.MaterialAttributes;
import theme.ThemeAttributes;

/**
 * Utility class that provides helper methods for adding overlay color over surfaces to simulate
 * elevation. Higher opacities of the overlay color are added for higher elevations.
 */
public class ElevationOverlayProvider {

    private final boolean enabled;
    private final int overlayColor;
    private final int surfaceColor;
    private final float displayDensity;

    public ElevationOverlayProvider(@NonNull Context context) {
        // Theme values are read once here, so later theme changes are not picked up by this
        // instance.
        this.enabled = MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false);
        this.overlayColor = ThemeAttributes.resolveColor(context, R.attr.elevationOverlayColor, Color.TRANSPARENT);
        this.surfaceColor = ThemeAttributes.resolveColor(context,R.attr.colorSurface, Color.TRANSPARENT);
        this.displayDensity = context.getResources().getDisplayMetrics().density;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * If the color is a surface color, applies an overlay color based on elevation. If the color is
     * not a surface color, simply returns the given color.
     */
    @ColorInt
    public int compositeOverlay(@ColorInt int backgroundColor, float elevation) {
        if (enabled && isSurfaceColor(backgroundColor)) {
            return compositeOverlay(backgroundColor, elevation, displayDensity);
        }
        return backgroundColor;
    }

    private boolean isSurfaceColor(@ColorInt int color) {
        int alpha = 255;
        // Only the given color's alpha is ignored. The theme surface color is compared exactly as
        // resolved.
        int rgbColor = ColorUtils.setAlphaComponent(color, alpha);
        return rgbColor == surfaceColor;
    }

    @ColorInt
    private int compositeOverlay(@ColorInt int backgroundColor, float elevation, float displayDensity) {
        int originalAlpha = Color.alpha(backgroundColor);
        // Blending happens on the opaque color and the original alpha is put back afterwards, so
        // translucency survives the overlay.
        int opaqueBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
        return ColorUtils.setAlphaComponent(
                ThemeAttributes.overlayColor(opaqueBackgroundColor, overlayColor, calculateOverlayAlpha(elevation, displayDensity)),
                originalAlpha);
    }

    private float calculateOverlayAlpha(float elevation, float displayDensity) {
        // Zero or negative elevation or density means no overlay.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }
        // Elevation arrives in pixels and is converted to dp.
        float dp = elevation / displayDensity;
        // Example: 8 px at density 2 gives 4 dp. 4.5 * ln(5) + 2 ≈ 9.24 percent, which is 0.0924
        // alpha. The cap of 1 needs an extremely large elevation.
        float alphaPercent = 4.5f * (float) Math.log1p(dp) + 2;
        return Math.min(alphaPercent / 100f, 1);
    }
}

package tint;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Helper class with methods for tinting drawables
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class DrawableTintUtils {

    /**
     * Create a color filter for a drawable based on a tint and tint mode.
     *
     * @param d The drawable from which we obtain the drawable state.
     * @param tint The tint color to apply.
     * @param tintMode A {@link PorterDuff.Mode} to apply the color with.
     *
     * @return A {@link PorterDuffColorFilter} or {@code null} if filter could
     *         not be created.
     */
    @Nullable
    public static PorterDuffColorFilter createTintFilter(@NonNull final Drawable d,
            @Nullable final ColorStateList tint, @Nullable final PorterDuff.Mode tintMode) {
        // If either the tint or the mode is missing, the result is null rather than a filter with
        // a default.
        if (tint == null || tintMode == null) {
            return null;
        }
        // The color follows the drawable's current state. If the list has no match, transparent is
        // the default.
        final int color = tint.getColorForState(d.getState(), Color.TRANSPARENT);

        return new PorterDuffColorFilter(color, tintMode);
    }
}

/*
 * Static helpers for colors and bitmaps: parsing and printing color strings, converting dp to
 * pixels, turning any drawable into a bitmap, and swapping one exact color in a bitmap.
 */
package de.rendavia.mticket.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.rendavia.mticket.helper.EosViewUtils;

public class GraphicUtils
{
    private static final String TAG = "GraphicUtils";

    /**
     * private constructor to prevent object creation of this utility class
     */
    private GraphicUtils()
    {
    }

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a color name; a missing '#' is added. Null, empty or
     * unparsable input gives 0 (transparent).
     */
    public static int parseColor(String color)
    {
        if (color == null || color.length() == 0)
        {
            return 0;
        }
        try
        {
            // Only bare runs of 6 or 8 hex digits get the '#', e.g. "ff0000" becomes "#ff0000"; a
            // name such as "red" is passed on unchanged.
            if (color.charAt(0) != '#' && color.matches("[0-9a-fA-F]{6}|[0-9a-fA-F]{8}"))
            {
                color = "#" + color;
            }
            return Color.parseColor(color);
        }
        catch (IllegalArgumentException e)
        {
            LogCat.w(TAG, "parseColor() unknown color " + color);
            // This equals fully transparent black, so callers cannot tell a failure from that
            // color.
            return 0;
        }
    }

    /**
     * @return "#AARRGGBB", e.g. opaque red gives "#FFFF0000".
     */
    public static String convertColorToString(int color)
    {
        // Java prints a negative int under %X as its unsigned 32-bit value, so an alpha of FF
        // appears instead of a minus sign.
        return String.format("#%08X", color);
    }

    /**
     * Converts a size in dp to pixels of the device display.
     */
    public static int convertDipToPix(int dip, Context context)
    {
        return EosViewUtils.dpToPx(dip);
    }

    public static Bitmap convertDrawableToBitmap(Drawable drawable)
    {
        if (drawable == null)
        {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
        {
            // Returned as is, not copied, so changing it also changes what the drawable shows.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without a size, such as plain colors, report -1, which becomes a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This moves the drawable's own bounds, which stay set after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return a copy of the bitmap in which every pixel of color from has color to.
     */
    public static Bitmap replaceColor(Bitmap bitmap, int from, int to)
    {
        if (bitmap == null)
        {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++)
        {
            // Matches the exact ARGB value, alpha included.
            if (pixels[i] == from)
            {
                pixels[i] = to;
            }
        }
        // A mutable ARGB_8888 copy, so the input bitmap is left as it was.
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }
}

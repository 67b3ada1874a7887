/*
 * Static helpers for views and theming: decoding Base64 images, converting dp to pixels, finding
 * drawables and styles by name, and reading single attributes from the active theme. Others hide
 * the keyboard, scroll to the first invalid form field and simulate a tap to focus an input. The
 * active theme comes from the backend's theme name, with ThemeDefault as fallback. Every getTheme*
 * reader resolves it through getTypedArray, so all of them need an active backend in
 * BackendManager.
 */
package de.rendavia.mticket.helper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import de.rendavia.mticket.backend.BackendManager;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.view.FieldHandler;
import de.rendavia.mticket.view.LayoutFieldView;
import de.tickeos.mobile.android.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class EosViewUtils {

    private static final String TAG = "EosViewUtils";
    private static final String DEFAULT_THEME = "ThemeDefault";

    public static Drawable convertBase64ToDrawable(Context context, String base64) {

        // Any exception while decoding, including an invalid Base64 string, yields the bundled
        // fallback_pixel drawable; the stream is closed in finally on both paths.
        ByteArrayInputStream byteArrayInputStream = null;
        BitmapDrawable bitmapDrawable;
        try {
            byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
            byteArrayInputStream = new ByteArrayInputStream(decodedString);
            bitmapDrawable =
                    new BitmapDrawable(context.getResources(), byteArrayInputStream);
        } catch (Exception e) {
            LogCat.stackTrace(TAG, e.getMessage(), e);
            bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.fallback_pixel);
        } finally {
            try {
                if (byteArrayInputStream != null) {
                    byteArrayInputStream.close();
                }
            } catch (IOException e) {
                LogCat.e(TAG, e.getMessage());
            }
        }

        return bitmapDrawable;
    }

    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system display metrics rather than a context's, and truncates: 3 dp at density
        // 1.5 is 4.5, returned as 4.
        return (int) (dp * displayMetrics.density);
    }

    /**
     * Getter for active theme id
     *
     * @param context application context
     * @return themeId from xml resource
     */
    public static int getActiveThemeId(Context context) {
        // getIdentifier returns 0 when no style has that name, which leads to the fallback below.
        String backendTheme = BackendManager.getActiveBackend().getTheme();
        int themeId = getThemeResId(context, backendTheme);
        if (themeId != 0) {
            return themeId;
        }

        //If no Theme is found we fallback to default Theme
        themeId = getThemeResId(context, DEFAULT_THEME);

        if (themeId != 0) {
            return themeId;
        } else {
            throw new RuntimeException("No machting Theme found. Even a default Theme is not available.");
        }
    }

    /**
     * Find a drawable by its name/id
     *
     * @param context  the context
     * @param iconName the icon name/id
     * @return the found drawable, or null if not found
     */
    public static Drawable getDrawableByName(Context context, String iconName) {
        Drawable r = null;
        int icon;

        icon = getResourceIdByDrawableName(context, iconName);

        if (icon != 0) {
            r = context.getResources().getDrawable(icon);
        } else {
            LogCat.e(TAG, "getDrawableByName(): No drawable found with the name \"" + iconName + "\"");
        }

        return r;

    }

    /**
     * Find a drawable resource id by its name/id
     *
     * @param context      the context
     * @param drawableName the drawable name
     * @return if found the id of the drawable else 0 is returned
     */
    public static int getResourceIdByDrawableName(Context context, String drawableName) {
        // The package owning R.raw.info_options serves as lookup package, so drawables are
        // searched in the same resource package as that raw resource.
        String resPackage = context.getResources().getResourcePackageName(R.raw.info_options);
        return context.getResources().getIdentifier(drawableName, "drawable", resPackage);
    }

    public static int getThemeColor(Context context, int attributeId) {
        int color = 0;

        TypedArray a = getTypedArray(context, attributeId);
        try {
            // Index 0 because getTypedArray requests exactly one attribute; 0 is returned when the
            // theme does not define it.
            color = a.getColor(0, 0);
        } catch (Exception e) {
            context.getResources().getResourceName(attributeId);
            color = 0;
        } finally {
            // Recycled in every case so the TypedArray can be reused; it must not be read after
            // this.
            a.recycle();
        }

        return color;
    }

    /**
     * returns drawable of active theme
     *
     * @param context     the context
     * @param attributeId the theme attribute
     * @return the drawable, or null if it could not be loaded
     */
    public static Drawable getThemeDrawable(Context context, int attributeId) {
        Drawable drawable = null;

        TypedArray a = getTypedArray(context, attributeId);
        try {
            // Null when the attribute is missing or its drawable cannot be loaded.
            drawable = a.getDrawable(0);
        } catch (Exception e) {
            context.getResources().getResourceName(attributeId);
            drawable = null;
        } finally {
            a.recycle();
        }

        return drawable;
    }

    protected static int getThemeResId(Context context, String backendTheme) {
        // Styles are resolved in the package reported by ResourceUtils; 0 means no style of that
        // name exists there.
        String packageIdentifier = ResourceUtils.getPackageIdentifier(context.getResources());
        return context.getResources().getIdentifier(backendTheme, "style", packageIdentifier);
    }

    public static int getThemeResourceId(Context context, int attributeId) {
        int themeResourceId = 0;
        TypedArray a = getTypedArray(context, attributeId);
        try {
            // 0 when the attribute is not a resource reference in the active theme.
            themeResourceId = a.getResourceId(0, 0);
        } catch (Exception e) {
            context.getResources().getResourceName(attributeId);
            themeResourceId = 0;
        } finally {
            a.recycle();
        }

        return themeResourceId;
    }

    public static String getThemeString(Context context, int attributeId) {
        String string = null;

        TypedArray a = getTypedArray(context, attributeId);
        try {
            // Null when the theme does not define the attribute.
            string = a.getString(0);
        } catch (Exception e) {
            context.getResources().getResourceName(attributeId);
            string = null;
        } finally {
            a.recycle();
        }

        return string;
    }

    private static TypedArray getTypedArray(Context context, int attributeId) {
        // Resolves the attribute against the backend's theme style instead of the context's own
        // theme, so values follow the backend; getActiveThemeId throws if not even the default
        // theme exists.
        return context.getTheme().obtainStyledAttributes(getActiveThemeId(context), new int[]{
                attributeId
        });
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        View view = activity.getCurrentFocus();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void scrollToErrorField(FieldHandler fh, ScrollView scrollView) {
        LogCat.v(TAG, "scrollToErrorField");

        LayoutFieldView firstErrorField = fh.getFirstErrorField();

        if (firstErrorField != null) {
            LogCat.v(TAG, "scrollToErrorField firstErrorField=" + firstErrorField);

            // getBottom is measured within the field's parent; the code treats it as an offset
            // inside its block and adds all earlier block heights. Example: bottom 120 in block 2,
            // blocks 0 and 1 are 300 and 200 high, so it scrolls to 620.
            int height = firstErrorField.getBottom();
            int firstErrorFieldBlockIndex = fh.getLayoutBlockIndexByField(firstErrorField);

            //add the heights of all blocks above the block containing firstErrorField
            for (int blockIndex = 0; blockIndex < firstErrorFieldBlockIndex; blockIndex++) {

                View block = fh.getBlockView(blockIndex);

                height += block.getHeight();
            }

            LogCat.v(TAG, "scrollToErrorField height: " + height);
            scrollView.scrollTo(0, height);
        } else {
            LogCat.d(TAG, "but no Error Field Found!");
        }
    }

    public static void setKeyboardFocus(final View view) {

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the UI thread; a delay of 0 still defers the tap until the current
        // message is done.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A synthetic down/up pair at (0, 0) in view coordinates acts as a tap, so the
                // view reacts as if touched.
                MotionEvent downEvent =
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0, 0, 0);
                MotionEvent upEvent =
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(downEvent);
                view.dispatchTouchEvent(upEvent);
                // Events from obtain are recycled after dispatch, returning them to the
                // MotionEvent pool.
                downEvent.recycle();
                upEvent.recycle();
            }
        }, 0);
    }

    public static void setKeyboardFocusAndCursorToEnd(final EditText text) {

        setKeyboardFocus(text);

        // Sets the cursor to the end of text in the (possibly) pre-filled text field
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                text.setSelection(text.getText().length());
            }
        }, 0);
    }
}

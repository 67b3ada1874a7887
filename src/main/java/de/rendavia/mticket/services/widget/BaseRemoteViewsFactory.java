/*
 * Builds the list rows of the app widgets: the widget's stored width is turned into one of three
 * size modes, and each row is inflated from the layout for that mode. onDataSetChanged reloads the
 * widget's data through the AppWidgetPeer, then sets mSizeMode and the description color span
 * mSpanTextDesc that subclasses use in getViewAt. Until onDataSetChanged runs, mSizeMode is 0, so
 * the small layout is used, and mSpanTextDesc is null. Subclasses supply the row count and content
 * on top of the row returned here.
 */
package de.rendavia.mticket.services.widget;

import android.content.Context;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import de.rendavia.mticket.helper.EosViewUtils;
import de.rendavia.mticket.model.widget.AppWidgetData;
import de.tickeos.mobile.android.R;

public abstract class BaseRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * The modes rise in order 0b01 < 0b10 < 0b11, which lets getViewAt pick a layout with <=
     * comparisons.
     */
    static final int SIZE_SMALL = 0b01;
    static final int SIZE_MEDIUM = 0b10;
    static final int SIZE_LARGE = 0b11;

    private final int mWidgetId;
    int mSizeMode;
    ForegroundColorSpan mSpanTextDesc;
    final Context mContext;

    private static final int WIDTH_MEDIUM_DP = 250;
    private static final int WIDTH_LARGE_DP = 350;

    private final AppWidgetPeer mWidgetPeer;
    private AppWidgetData mWidgetData;

    private static final String TAG = BaseRemoteViewsFactory.class.getSimpleName();

    /**
     * One instance is shared by all factories; it scales description text to 78% of the normal
     * size.
     */
    @SuppressWarnings("PMD.LinguisticNaming")
    public static final RelativeSizeSpan SPAN_DESC = new RelativeSizeSpan(0.78f);

    public BaseRemoteViewsFactory(Context context, AppWidgetPeer dataPeer, AppWidgetData data) {
        mContext = context;
        mWidgetId = data.getWidgetId();
        mWidgetPeer = dataPeer;
        mWidgetData = data;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        int layoutId;
        // A mode of 0, as before the first onDataSetChanged, also takes the small layout.
        if (mSizeMode <= SIZE_SMALL) {
            layoutId = R.layout.tickeos_row_widget_small;
        } else if (mSizeMode <= SIZE_MEDIUM) {
            layoutId = R.layout.tickeos_row_widget_medium;
        } else {
            layoutId = R.layout.tickeos_row_widget;
        }

        RemoteViews rv = new RemoteViews(mContext.getPackageName(), layoutId);

        int resourceId = EosViewUtils.getThemeResourceId(mContext, R.attr.tickeos_widget_button_background);
        if (resourceId != 0) { // EosViewUtils.getThemeResourceId() returns 0 if resource is not found
            rv.setInt(R.id.btn_buy, "setBackgroundResource", resourceId);
        }

        return rv;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDataSetChanged() {
        // The data is read again by the id taken in the constructor, so a width stored for this
        // widget takes effect on each refresh.
        mWidgetData = mWidgetPeer.queryById(mWidgetId);

        int color = EosViewUtils.getThemeColor(mContext, R.attr.tickeos_text_color_description);
        mSpanTextDesc = new ForegroundColorSpan(color);

        mSizeMode = getSizeMode(mWidgetData.getWidth());
    }

    @Override
    public void onDestroy() {

    }

    public static int getSizeMode(int width) {
        int sizeMode;
        // A negative width selects the large layout. Example: width 300 fails < 250 but passes <
        // 350, giving SIZE_MEDIUM, which getViewAt maps to the medium row layout.
        if (width < 0) {
            sizeMode = SIZE_LARGE;
        } else if (width < WIDTH_MEDIUM_DP) {
            sizeMode = SIZE_SMALL;
        } else if (width < WIDTH_LARGE_DP) {
            sizeMode = SIZE_MEDIUM;
        } else {
            sizeMode = SIZE_LARGE;
        }
        return sizeMode;
    }

    @Override
    public int getViewTypeCount() {
        // One view type for each of the three layouts getViewAt picks among.
        return 3;
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change when items move; hasStableIds reports false to match.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;    // use default loading view
    }
}

package de.rendavia.mticket.beacon;

import android.util.SparseArray;

import de.rendavia.mticket.common.GraphicUtils;

public class BeaconColorMapper {

    private final static SparseArray<String> mColors = new SparseArray<String>(5);

    static {
        mColors.put(1, "#FF0000");
        mColors.put(2, "#00FF00");
        mColors.put(3, "#0000FF");
        mColors.put(4, "#FFFF00");
        // Number 5 maps to an empty string, so what getColor returns for it depends on how
        // GraphicUtils.parseColor handles empty input.
        mColors.put(5, "");
    }

    /**
     * @param nr the beacon color number
     * @return the color integer of the color mapped to {@code nr}
     */
    public static int getColor(int nr) {
        // Numbers outside 1 to 5 give null from the SparseArray, which is passed on to parseColor
        // unchanged.
        return GraphicUtils.parseColor(mColors.get(nr));
    }

    public static String getColorHex(int nr) {
        return mColors.get(nr);
    }
}

/*
 * Abstract base for anything placed into a header area. It holds a width of 100 and four margins
 * of 0 by default, with Gson's SerializedName giving the margins snake_case JSON names, and each
 * subclass reports its own type string. The TYPE_ and PARAM_ constants name content types and
 * parameter keys as plain strings. BaseTicketTemplateContent calls the ipsiHeaderHack hook on its
 * security animation after rebuilding the global compilation, and here the hook does nothing.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * The suppression silences lint warnings for unused members and for visibility that could be
 * narrowed.
 */
@SuppressWarnings({ "unused", "WeakerAccess" })
public abstract class TicketHeaderContent {

    public static final String TYPE = "type";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_ANIMATED_IMAGE = "animated_image";
    public static final String TYPE_GYROSCOPE_IMAGE = "gyroscope_image";
    public static final String TYPE_COLOR = "color";
    public static final String TYPE_ANALOG_CLOCK = "analog_clock";
    public static final String TYPE_IPSI_COLOR = "ipsi_color";
    public static final String TYPE_GRADIENT = "gradient_color";
    public static final String TYPE_INHERIT = "inherit";
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_COUNTDOWN = "countdown_security_method";
    public static final String TYPE_SECURITY_DOTS = "security_dots";
    public static final String TYPE_COUNTUP = "countup_security_method";
    public static final String PARAM_SIZE = "size";
    public static final String PARAM_ALIGN = "alignment";
    public static final String PARAM_COLOR = "color";
    public static final String PARAM_COLORS = "colors";
    public static final String PARAM_BOLD = "bold";
    public static final String PARAM_ITALIC = "italic";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_SCHEMATA = "schemata";
    public static final String PARAM_SPEED = "speed";
    public static final String PARAM_DIRECTION = "direction";
    public static final String PARAM_SWITCHED = "switched";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_MODE = "mode";

    private int width = 100;

    @SerializedName("margin_left")
    private int marginLeft = 0;

    @SerializedName("margin_right")
    private int marginRight = 0;

    @SerializedName("margin_top")
    private int marginTop = 0;

    @SerializedName("margin_bottom")
    private int marginBottom = 0;

    public int getWidth() {
        return width;
    }

    public abstract String getType();

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    // Prints only the subclass's getType value, for example "type: color" for a content whose
    // getType returns TYPE_COLOR.
    @Override
    public String toString() {
        return "type: " + this.getType();
    }

    // Empty by default, so calling it on a content type that does not override it leaves the
    // template unchanged; the template is passed in so an override can change it.
    public void ipsiHeaderHack(BaseTicketTemplateContent baseTicketTemplateContent) {

    }
}

/*
 * Styled single-line text content, also the base of the count types. Every style field has a
 * default, so missing data still gives black, 14 sp, left-aligned text with no border and no
 * fading.
 */
package de.rendavia.mticket.model.ticket;

import com.google.gson.annotations.SerializedName;

/**
 * A single line of text with color, size in sp, style, horizontal alignment ("left", "center",
 * "right"), an optional border and an optional fading animation (duration in seconds).
 */
public class TicketHeaderContentText extends TicketHeaderContent {

    private String text;
    private String color = "#000000";
    private int size = 14;
    private boolean bold = false;
    private boolean italic = false;
    private String alignment = "left";

    @SerializedName("border_color")
    private String borderColor = "#00000000";

    @SerializedName("border_width")
    private int borderWidth = 0;

    /**
     * The name is not in camel case, which is why the getter is isIsfading. Gson takes the field
     * name as the key when there is no SerializedName, so renaming this field changes the key it
     * reads.
     */
    private boolean isfading = false;

    /**
     * Defaults to 1 second. Setters exist only for text, color, size, bold and italic, so
     * alignment, border and fading come only from the serialized data.
     */
    @SerializedName("fading_duration")
    private int fadingDuration = 1;

    public TicketHeaderContentText() {
    }

    @Override
    public String getType() {
        return TYPE_TEXT;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public String getAlignment() {
        return alignment;
    }

    public String getBorderColor() {
        return borderColor;
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public boolean isIsfading() {
        return isfading;
    }

    public int getFadingDuration() {
        return fadingDuration;
    }
}

/*
 * Maps read-only display fields to their views by the type key in the model's JSON content. A
 * missing or JSON-null type is logged and treated as an empty string, so it ends in
 * ViewTypeNothing like any unknown type.
 */
package de.rendavia.mticket.view.fieldtype;

import com.google.gson.JsonObject;
import de.rendavia.mticket.common.LogCat;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.view.LayoutFieldView;
import de.rendavia.mticket.view.viewtypes.ViewType;
import de.rendavia.mticket.view.viewtypes.ViewTypeDisplayHeadline;
import de.rendavia.mticket.view.viewtypes.ViewTypeDisplayLink;
import de.rendavia.mticket.view.viewtypes.ViewTypeDisplayText;
import de.rendavia.mticket.view.viewtypes.ViewTypeImage;
import de.rendavia.mticket.view.viewtypes.ViewTypeNothing;
import de.rendavia.mticket.view.viewtypes.ViewTypeSummaryItem;

public class FieldTypeDisplay extends FieldType {
    private static final String TAG = "FieldTypeDisplay";

    /* Supported types. */
    private static final String TYPE_DISPLAY_TEXT = "display_text";
    private static final String TYPE_DISPLAY_LINK = "display_link";
    private static final String TYPE_DISPLAY_HEADLINE = "display_headline";
    private static final String TYPE_DISPLAY_SUMMARY_ITEM = "summary_item";
    private static final String TYPE_DISPLAY_PAYMENT_FEE = "payment_fee";
    /**
     * image is handled here as well as by FieldTypeImage, which returns the image view without
     * looking at type.
     */
    private static final String TYPE_IMAGE = "image";

    public FieldTypeDisplay(LayoutFieldView fieldView) {
        super(fieldView);

    }

    @Override
    public ViewType createViewType(BaseLayoutField model) {
        // Initialised to an empty string so the constant-first equals checks below never see null.
        String type = "";
        JsonObject content = model.getContent();
        if (content.has("type") && !content.get("type").isJsonNull()) {
            // getAsString expects a JSON primitive; a number such as 3 would be read as "3" and
            // match no branch.
            type = content.get("type").getAsString();
        } else {
            LogCat.e(TAG, "Content does not contain required key \"type\"");
        }

        if (TYPE_DISPLAY_TEXT.equals(type)) {
            return new ViewTypeDisplayText(getFieldView());
        } else if (TYPE_DISPLAY_LINK.equals(type)) {
            return new ViewTypeDisplayLink(getFieldView());
        } else if (TYPE_DISPLAY_HEADLINE.equals(type)) {
            return new ViewTypeDisplayHeadline(getFieldView());
        } else if (TYPE_DISPLAY_SUMMARY_ITEM.equals(type)
                || TYPE_DISPLAY_PAYMENT_FEE.equals(type)) {
            // summary_item and payment_fee share one summary view; they differ only in the type
            // string.
            return new ViewTypeSummaryItem(getFieldView());
        } else if (TYPE_IMAGE.equals(type)) {
            return new ViewTypeImage(getFieldView());
        } else {
            // Example: "Display_Text" differs in case from display_text and lands here.
            return new ViewTypeNothing(getFieldView());
        }
    }
}

package de.rendavia.mticket.modelutils;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.buy.BuyRequestBody;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.List;

public class CustomerConsentHelper {
    private final static String TAG = "CustomerConsentHelper";

    /**
     * Disclaimer
     *
     * @param buyRequestBody buy request body which will recive the disclaimer field and their values.
     * @param layoutBlocks   blocks from layout.
     * @param requiredOnly   checks only required fields, otherwise all.
     */
    public static void acceptCustomerConsent(BuyRequestBody buyRequestBody, List<BaseLayoutBlock> layoutBlocks, boolean requiredOnly) {
        // Marks every consent field as accepted by sending "true" for each one, with one value per
        // field in the same order.
        List<BaseLayoutField> layoutFields = getCustomerConsentFields(layoutBlocks, requiredOnly);
        List<String> values = new ArrayList<>(layoutFields.size());
        ListUtils.fillList(values, "true", layoutFields.size());
        buyRequestBody.addLayoutFieldsAndValues(layoutFields, values);
    }

    /**
     * Returns customer consent fields labels as one string to display in a dialog.
     *
     * @param layoutBlocks   blocks from layout.
     * @param requiredOnly   checks only required fields, otherwise all.
     * @return fields as one string with new line as a delimeter.
     */
    public static String getCustomerConsentAsString(List<BaseLayoutBlock> layoutBlocks, boolean requiredOnly) {
        List<BaseLayoutField> layoutFields = getCustomerConsentFields(layoutBlocks, requiredOnly);
        StringBuilder stringBuilder = new StringBuilder();

        // The separator is put only between labels, so there is no leading or trailing blank line;
        // an empty list yields "".
        String delimeter = "";
        for (BaseLayoutField f : layoutFields) {
            stringBuilder.append(delimeter);
            delimeter = "\n\n";
            stringBuilder.append(f.getLabel());
        }

        return stringBuilder.toString();
    }

    public static List<BaseLayoutField> getCustomerConsentFields(List<BaseLayoutBlock> layoutBlocks, boolean requiredOnly) {
        List<BaseLayoutField> result = BlockUtils.getFieldsWithType(layoutBlocks, "customer_consent");

        // When requiredOnly is false, every consent field counts, whether required or not.
        if (!requiredOnly) {
            return result;
        }

        List<BaseLayoutField> filteredList = new ArrayList<>();
        for (BaseLayoutField layoutField : result) {
            // required value exists in the JSON-object and is set to true
            if (layoutField.getContent().has("required") &&
                    layoutField.getContent().getAsJsonPrimitive("required").getAsBoolean()) {
                filteredList.add(layoutField);
            }
        }
        return filteredList;
    }

    /**
     * True if any considered consent field carries a url key.
     */
    public static boolean hasCustomerConsentFieldsUrl(List<BaseLayoutBlock> layoutBlocks, boolean requiredOnly) {
        for (BaseLayoutField layoutField : getCustomerConsentFields(layoutBlocks, requiredOnly)) {

            if (layoutField.getContent().has("url")) {
                return true;
            }

        }
        return false;
    }

    /**
     * True when at least one consent field passes the requiredOnly filter.
     */
    public static boolean isCustomerConsentRequired(List<BaseLayoutBlock> layoutBlocks, boolean requiredOnly) {
        return getCustomerConsentFields(layoutBlocks, requiredOnly).size() > 0;
    }
}

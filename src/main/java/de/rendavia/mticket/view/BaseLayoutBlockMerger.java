/*
 * Inserts extra layout blocks into a form's ordered block list at fixed anchors.
 * mergeCustomerDataPrefillCheckbox adds a generated checkbox block after the last block that holds
 * a customer field. mergePaymentBlocks adds the payment's blocks after each block with a
 * "payment_choice" field, and mergePaymentFeeBlocks adds the fee's blocks after each block with a
 * "total" field. Each method builds a new list when it inserts something and otherwise returns the
 * very list it was given, so the calls can be chained.
 */
package de.rendavia.mticket.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import de.rendavia.mticket.model.payment.Fee;
import de.rendavia.mticket.model.payment.Payment;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;
import de.rendavia.mticket.sharedprefs.MobileShopPrefKey;
import de.rendavia.mticket.sharedprefs.SharedPrefs;
import de.tickeos.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class BaseLayoutBlockMerger {

    private static final String TAG = BaseLayoutBlockMerger.class.getSimpleName();

    private static final String FIELD_PAYMENT_CHOICE = "payment_choice";
    private static final String FIELD_TOTAL = "total";

    private BaseLayoutBlockMerger() {
    }

    /**
     * Gives the block a single account_field that belongs to the "customer" request block. The
     * field's checked state mirrors the stored preference, false when nothing was saved, and its
     * name is that same preference key as a string.
     */
    private static void addCheckboxPrefillCustomerData(@NonNull final Context context, @NonNull final BaseLayoutBlock layoutBlock) {
        final BaseLayoutField field = new BaseLayoutField();
        field.setType("account_field");
        field.setName(MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA.toString());
        field.setLabel(context.getString(R.string.prefill_customer_data_at_unregistered_purchase_summary_title));
        field.setDescription(context.getString(R.string.prefill_customer_data_at_unregistered_purchase_summary_description));
        field.setRequestBlock("customer");
        final JsonObject content = new JsonObject();
        content.addProperty("type", "checkbox");
        content.addProperty("checked", SharedPrefs.readBoolean(context, MobileShopPrefKey.UNREGISTERED_CUSTOMER_CHECKBOX_PREFILL_PERSONALDATA, false));
        content.addProperty("default", "");
        field.setContent(content);

        List<BaseLayoutField> fields = new ArrayList<>();
        fields.add(field);
        layoutBlock.setFields(fields);
    }

    /**
     * Returns true as soon as one field's request block is "customer", so a block with no fields
     * is never a customer block.
     */
    private static boolean isCustomerBlock(@NonNull final BaseLayoutBlock layoutBlock) {
        final List<BaseLayoutField> fields = layoutBlock.getFields();

        for (final BaseLayoutField field : fields) {
            if ("customer".equals(field.getRequestBlock())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a block with a prefill checkbox after the last customer data block.
     *
     * @param layoutBlocks all available blocks
     */
    public static List<BaseLayoutBlock> mergeCustomerDataPrefillCheckbox(@NonNull final Context context, @NonNull final List<BaseLayoutBlock> layoutBlocks) {
        // The loop keeps overwriting the anchor, so the last customer block wins. With customer
        // blocks at indices 1 and 3 of five, the checkbox goes in at index 4 and the result holds
        // six blocks.
        BaseLayoutBlock anchorBlock = null;
        // find the block to which a BaseLayoutBlock will be added
        for (final BaseLayoutBlock layoutBlock : layoutBlocks) {
            if (isCustomerBlock(layoutBlock)) {
                anchorBlock = layoutBlock;
            }
        }
        if (anchorBlock != null) {
            final List<BaseLayoutBlock> result = new ArrayList<>(layoutBlocks.size() + 1);
            for (final BaseLayoutBlock layoutBlock : layoutBlocks) {
                result.add(layoutBlock);
                // Compared by identity, so the checkbox goes directly after the anchor object
                // itself.
                if (layoutBlock == anchorBlock) {
                    final BaseLayoutBlock addition = new BaseLayoutBlock();
                    addCheckboxPrefillCustomerData(context, addition);
                    result.add(addition);
                }
            }
            return result;
        }

        // With no customer block, the input list is returned itself, not a copy.
        return layoutBlocks;
    }

    /**
     * Merge layout blocks from payment. The fields are merged after the block containing a
     * field named "payment_choice".
     *
     * @param layoutBlocks all available layout blocks
     * @param payment      the payment
     */
    public static List<BaseLayoutBlock> mergePaymentBlocks(@NonNull final List<BaseLayoutBlock> layoutBlocks, final Payment payment) {
        // With no payment, or a payment without layout blocks, nothing is inserted and the input
        // list itself is returned.
        if (payment != null && payment.hasLayoutBlocks()) {
            final int calculatedSize = layoutBlocks.size() + payment.getLayoutBlocks().size(); //overestimate the size
            final List<BaseLayoutBlock> result = new ArrayList<>(calculatedSize);
            for (final BaseLayoutBlock block : layoutBlocks) {
                result.add(block);
                if (block.getFieldByName(FIELD_PAYMENT_CHOICE) != null) {
                    // The payment's blocks are inserted once after every block that has a
                    // payment_choice field, so two such blocks mean two insertions. If no block
                    // matches, the result is only a copy of the input.
                    result.addAll(payment.getLayoutBlocks(true));
                }
            }
            return result;
        }

        return layoutBlocks;
    }

    /**
     * Merge layout blocks from payment fee. The fields are merged after the block containing a
     * field named "total".
     *
     * @param layoutBlocks all available layout blocks
     * @param fee          the fee
     */
    public static List<BaseLayoutBlock> mergePaymentFeeBlocks(@NonNull final List<BaseLayoutBlock> layoutBlocks, final Fee fee) {
        // A null fee, or one without layout blocks, returns the input list unchanged.
        if (fee != null && fee.hasLayoutBlocks()) {
            final int calculatedSize = layoutBlocks.size() + fee.getLayoutBlocks().size(); //overestimate the size
            final List<BaseLayoutBlock> result = new ArrayList<>(calculatedSize);
            for (final BaseLayoutBlock block : layoutBlocks) {
                // Follows the same pattern as mergePaymentBlocks but anchors on a field named
                // "total". The fee's blocks are fetched with false, where the payment's blocks use
                // true.
                final BaseLayoutField field = block.getFieldByName(FIELD_TOTAL);
                result.add(block);
                if (field != null) {
                    result.addAll(fee.getLayoutBlocks(false));
                }
            }
            return result;
        }

        return layoutBlocks;
    }
}

/*
 * Answers questions about the fields across a list of layout blocks by passing each block's field
 * list to the matching FieldUtils method. The boolean queries stop at the first block that
 * satisfies them and return false for an empty block list. getChangeableFieldsOnly alters the
 * blocks it keeps, so callers holding the original list see the narrowed field lists too.
 */
package de.rendavia.mticket.modelutils;

import androidx.annotation.Nullable;

import de.rendavia.mticket.common.ListUtils;
import de.rendavia.mticket.model.product.BaseLayoutBlock;
import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.List;

public class BlockUtils {
    private BlockUtils() {
    }

    public static boolean containsChangeableField(List<BaseLayoutBlock> blocks, boolean considerHiddenAsChangeable) {
        boolean isChangeable = false;

        for (BaseLayoutBlock block : blocks) {
            if (FieldUtils.containsChangeableField(ListUtils.safe(block.getFields()), considerHiddenAsChangeable)) {
                isChangeable = true;
                break;
            }
        }

        return isChangeable;
    }

    public static boolean containsFieldWithType(List<BaseLayoutBlock> blocks, String type) {
        boolean result = false;
        for (BaseLayoutBlock block : blocks) {
            if (FieldUtils.containsFieldWithType(block.getFields(), type)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean containsVisibleFields(List<BaseLayoutBlock> blocks) {
        boolean result = false;
        for (BaseLayoutBlock block : blocks) {
            if (FieldUtils.containsVisibleFields(ListUtils.safe(block.getFields()))) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static List<BaseLayoutBlock> getChangeableFieldsOnly(List<BaseLayoutBlock> blocks, boolean keepHiddenFields) {
        List<BaseLayoutBlock> blockList = new ArrayList<>();

        for (BaseLayoutBlock block : blocks) {
            List<BaseLayoutField> newFieldList = FieldUtils.getChangeableFieldsOnly(block.getFields(), keepHiddenFields);
            if (newFieldList.size() > 0) {
                // Replaces the block's own field list, so the input block is changed, not copied;
                // blocks left with no fields are dropped from the result but keep their original
                // fields.
                block.setFields(newFieldList);
                blockList.add(block);
            }
        }

        return blockList;
    }

    @Nullable
    public static BaseLayoutField getFieldByName(List<BaseLayoutBlock> blocks, String fieldName) {
        // Returns the first match in block order, so when two blocks share a field name the
        // earlier block wins.
        for (BaseLayoutBlock block : blocks) {
            BaseLayoutField field = block.getFieldByName(fieldName);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    public static List<BaseLayoutField> getFieldsWithType(List<BaseLayoutBlock> blocks, String type) {
        List<BaseLayoutField> result = new ArrayList<>();
        for (BaseLayoutBlock block : blocks) {
            // Results are concatenated in block order, keeping each block's field order.
            result.addAll(FieldUtils.getFieldsWithType(block.getFields(), type));
        }
        return result;
    }
}

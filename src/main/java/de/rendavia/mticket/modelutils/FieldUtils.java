/*
 * Classifies layout fields by their changeable and visible settings and by type, and filters lists
 * on those rules. A field is changeable only when its changeable type is "always", and visible
 * unless its visible type is "never", so a missing setting counts as not changeable but visible.
 */
package de.rendavia.mticket.modelutils;

import de.rendavia.mticket.model.product.BaseLayoutField;

import java.util.ArrayList;
import java.util.List;

public class FieldUtils {
    private FieldUtils() {
    }

    public static boolean containsChangeableField(List<BaseLayoutField> fields, boolean considerHiddenAsChangeable) {
        boolean containsChangeableField = false;

        for (BaseLayoutField field : fields) {
            // With the flag false any changeable field counts; with it true a field must also be
            // visible, e.g. a changeable field whose visible type is "never" only counts in the
            // first case.
            if (!considerHiddenAsChangeable) {
                // Changeable only fields
                if (isChangeable(field)) {
                    containsChangeableField = true;
                    break;
                }
            } else {
                // Only visible changeable fields count
                if (isVisible(field) && isChangeable(field)) {
                    containsChangeableField = true;
                    break;
                }
            }
        }

        return containsChangeableField;
    }

    public static boolean containsFieldWithType(List<BaseLayoutField> fields, String type) {
        for (BaseLayoutField field : fields) {
            // Calling equals on the argument lets fields without a type simply fail to match,
            // while a null type argument throws once the list has a field.
            if (type.equals(field.getType())) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsVisibleFields(List<BaseLayoutField> fields) {
        for (BaseLayoutField field : fields) {
            if (isVisible(field)) {
                return true;
            }
        }
        return false;
    }

    public static List<BaseLayoutField> getChangeableFieldsOnly(List<BaseLayoutField> fields, boolean keepHiddenFields) {
        List<BaseLayoutField> newFieldList = new ArrayList<>();
        // Order is preserved; with keepHiddenFields an unchangeable field is kept only when its
        // visible type is "never", while an unchangeable visible field is always dropped.
        for (BaseLayoutField field : fields) {
            // Keep changeable fields
            if (isChangeable(field)) {
                newFieldList.add(field);
            } else if (keepHiddenFields) {
                // Also add hidden fields which are unchangeable
                if (!isVisible(field)) {
                    newFieldList.add(field);
                }
            }
        }
        return newFieldList;
    }

    public static List<BaseLayoutField> getFieldsWithType(List<BaseLayoutField> fields, String type) {
        List<BaseLayoutField> result = new ArrayList<>(fields.size());
        for (BaseLayoutField field : fields) {
            if (type.equals(field.getType())) {
                result.add(field);
            }
        }
        return result;
    }

    public static boolean isChangeable(BaseLayoutField layoutField) {
        return "always".equals(layoutField.getChangeableType());
    }

    public static boolean isVisible(BaseLayoutField layoutField) {
        return !"never".equals(layoutField.getVisibleType());
    }
}

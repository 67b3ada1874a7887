package de.rendavia.mticket.modelutils;

/**
 * Maps field names to field roles and vice versa. A role is the field name with the
 * prefix 'customer_' added; names are only recovered from roles carrying that prefix.
 */
public class FieldRoleMapper {
    private static final String PREFIX_CUSTOMER = "customer_";

    private FieldRoleMapper() {
    }

    public static String nameToRole(String fieldName) {
        if (fieldName == null) {
            return null;
        }

        return PREFIX_CUSTOMER + fieldName;
    }

    /**
     * Returns null for roles without the prefix rather than the role itself, so the mapping is
     * undone only for prefixed values, e.g. "customer_email" gives "email".
     */
    public static String roleToName(String fieldRole) {
        if (fieldRole == null) {
            return null;
        }

        if (!fieldRole.startsWith(PREFIX_CUSTOMER)) {
            return null;
        }

        return fieldRole.substring(PREFIX_CUSTOMER.length());
    }
}

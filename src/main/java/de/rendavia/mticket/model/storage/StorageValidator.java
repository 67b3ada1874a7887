package de.rendavia.mticket.model.storage;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

public class StorageValidator {

    private StorageValidator() {
    }

    /**
     * Counts UTF-16 chars, so 1024 is the limit in String.length units; a 1024-char value passes
     * and 1025 fails.
     */
    public static void validateStorageValue(@NonNull String value) throws StorageValidatorException {
        int valueLength = value.length();
        if (valueLength > 1024) {
            throw new StorageValidatorException("The value has a maximum length of 1024 characters. The provided value is " + valueLength + " long.");
        }
    }

    /**
     * validates the name attribute of a Storage object
     *
     * @param value the Storage name to validate
     * @throws StorageValidatorException thrown if the Storage name is invalid
     */
    public static void validateStorageName(@NonNull String value) throws StorageValidatorException {
        // lowercase words joined by single underscores
        Pattern expression = Pattern.compile("^[a-z]+(_[a-z]+)*$");
        // matches() requires the whole name to fit, e.g. "user_prefs" passes while "user__prefs",
        // "_a" and "Abc" fail.
        boolean valueMatchesExpression = expression.matcher(value).matches();

        // The length check is separate from the pattern, so "ab" matches the pattern but is still
        // rejected for being shorter than 3.
        if (value.length() < 3 || value.length() > 50 || !valueMatchesExpression) {
            throw new StorageValidatorException("The Storage name has a minimum length of 3 characters and a maximum length of 50 characters. " +
                    "The name has to match the following pattern: " +
                    expression.pattern());
        }
    }

    /**
     * validates the key attribute of a Storage object
     *
     * @param value the Storage key to validate
     * @throws StorageValidatorException thrown if the Storage key is invalid
     */
    public static void validateStorageKey(@NonNull String value) throws StorageValidatorException {
        // lowercase alphanumeric words joined by underscores or hyphens
        Pattern expression = Pattern.compile("^[a-z0-9]+(?:[_-]+[a-z0-9]+)*$");
        // Unlike names, keys allow digits and runs of underscores or hyphens between parts, e.g.
        // "key-1__a", but not at either end.
        boolean valueMatchesExpression = expression.matcher(value).matches();

        // The limits are 3 to 50 chars inclusive, checked besides the pattern.
        if (value.length() < 3 || value.length() > 50 || !valueMatchesExpression) {
            throw new StorageValidatorException("The Storage key has a minimum length of 3 characters and a maximum length of 50 characters." +
                    "The key has to match the following pattern: " +
                    expression.pattern());
        }
    }
}

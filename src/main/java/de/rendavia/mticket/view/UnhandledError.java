/*
 * Pairs a validation error with the optional field view that caused it, for errors shown as text
 * rather than on a field. formatMessages joins several of these into one message with one line per
 * error, and each line starts with the field's label when there is a usable one.
 */
package de.rendavia.mticket.view;

import de.rendavia.mticket.helper.StringUtils;
import de.rendavia.mticket.model.price.ValidationError;
import de.rendavia.mticket.view.viewtypes.ViewType;

import java.util.List;

public class UnhandledError {

    @SuppressWarnings("unused")
    private static final String TAG = UnhandledError.class.getSimpleName();

    private ViewType mViewType;
    private ValidationError mError;

    public UnhandledError(final ValidationError error) {

        this(null, error);
    }

    public UnhandledError(final ViewType viewType, final ValidationError error) {

        mViewType = viewType;
        mError = error;
    }

    public static String formatMessages(final List<UnhandledError> errors) {

        // With no errors the result is the empty string, so the trim below never runs on an empty
        // builder.
        if (errors.size() <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (UnhandledError error : errors) {
            error.appendToString(sb);
            sb.append("\n");
        }
        // Cuts the newline left after the last entry, so errors "A" and "Zone: B" give "A\nZone:
        // B".
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public void appendToString(final StringBuilder sb) {

        // The "label: " prefix is added only when a view type was given and StringUtils.isGraphic
        // accepts its model's label. Otherwise just the error message is appended.
        if (mViewType != null) {
            String fieldLabel = mViewType.getModel().getLabel();
            if (StringUtils.isGraphic(fieldLabel)) {
                sb.append(fieldLabel).append(": ");
            }
        }
        sb.append(mError.getErrorMessage());
    }

    @Override
    public String toString() {

        return "UnhandledError{" +
                "viewType=" + mViewType +
                " error=" + mError +
                "}";
    }
}

/*
 * Orders date validators by their validation date, earliest first, as used to sort bounds in
 * ValidatorList.
 */
package de.rendavia.mticket.view.validator;

import java.util.Comparator;

public class DateValidatorComperator implements Comparator<DateValidator> {
    @Override
    public int compare(DateValidator o1, DateValidator o2) {
        return o1.getValidationDate().compareTo(o2.getValidationDate());
    }
}

/*
 * Checks the input rules a product's layout field gets. A DecimalDigitsInputFilter on a real
 * EditText must refuse whole pieces of typed or pasted text that hold a non-digit or would pass
 * the length limit. RegexFormatter.createPatternFromPHP must turn a slash-delimited pattern into a
 * Java Pattern that honours its trailing modifiers. Each test builds its own field on the
 * Robolectric application, so no state is shared between them.
 */
package de.rendavia.mticket.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

/** Job 7: the input rules of a product's layout fields (typed characters, length, server patterns). */
@RunWith(RobolectricTestRunner.class)
public class FieldInputRulesTest {

    @Test
    public void numericFieldTakesDigitsUpToItsLength() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new DecimalDigitsInputFilter("numeric", 4)});

        // "12a" holds a letter, so the filter refuses the whole append rather than keeping "12";
        // the field stays empty.
        field.append("12a");
        assertEquals("", field.getText().toString());
        field.append("123");
        field.append("4");
        // After "123" and "4" the field holds four characters, which is the limit of 4, so "5" is
        // dropped and the text stays "1234".
        field.append("5");
        assertEquals("1234", field.getText().toString());
    }

    @Test
    public void aPasteThatWouldPassTheLengthIsRefused() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        field.setFilters(new InputFilter[]{new DecimalDigitsInputFilter("numeric", 4)});

        field.append("123");
        // Appending "45" to "123" would make five characters against a limit of 4, so the whole
        // paste is refused and not cut down to "4".
        field.append("45");
        assertEquals("123", field.getText().toString());
    }

    @Test
    public void phpPatternKeepsItsModifiers() {
        Pattern pattern = RegexFormatter.createPatternFromPHP("/^[a-z]+$/i");
        assertTrue(pattern.matcher("ABC").matches());
        // Without the trailing i the character class [a-z] is case-sensitive, so the same text
        // "ABC" no longer matches.
        assertFalse(RegexFormatter.createPatternFromPHP("/^[a-z]+$/").matcher("ABC").matches());
    }
}

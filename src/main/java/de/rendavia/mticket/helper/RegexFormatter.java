package de.rendavia.mticket.helper;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * java.util.regex tools
 */
public class RegexFormatter {

    private static final String DELIMITER = "/";

    /**
     * Creates a {@link java.util.regex.Pattern} from a PHP regex {@link String} like
     * <code>/FOO/s</code>.
     *
     * @param phpPattern PHP pattern with '/' delimiters. Simple patterns without delimiters would
     *                   also work.
     * @return {@link Pattern}
     * @throws java.util.regex.PatternSyntaxException when the phpPattern is null or not a valid
     *                                                pattern.
     */
    public static Pattern createPatternFromPHP(String phpPattern) {
        if (phpPattern == null) {
            throw new PatternSyntaxException("phpPattern can not be null", "null", 0);
        }

        // For "/FOO/s" first is 0 and last is 4, giving inner pattern "FOO" and modifier "s".
        int firstSlashIndex = phpPattern.indexOf(DELIMITER);
        int lastSlashIndex = phpPattern.lastIndexOf(DELIMITER);

        String modifier = "";
        // check if the pattern is well formatted like /pattern/modifier
        if (lastSlashIndex > 0 && firstSlashIndex != lastSlashIndex) {
            String innerPattern = phpPattern.substring(firstSlashIndex + 1, lastSlashIndex);
            // This check always holds; substring at length returns an empty modifier, so "/FOO/"
            // has no flags.
            if (phpPattern.length() > lastSlashIndex) {
                modifier = phpPattern.substring(lastSlashIndex + 1);
            }
            phpPattern = innerPattern;
        }

        int patternFlag = 0;

        // Only i, s and m are mapped; other modifier letters are ignored.
        if (modifier.contains("i")) {
            patternFlag |= java.util.regex.Pattern.CASE_INSENSITIVE;
        }

        if (modifier.contains("s")) {
            patternFlag |= java.util.regex.Pattern.DOTALL;
        }

        if (modifier.contains("m")) {
            patternFlag |= java.util.regex.Pattern.MULTILINE;
        }

        return Pattern.compile(phpPattern, patternFlag);
    }

}

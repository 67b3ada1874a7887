/*
 * Formats BigDecimal prices for display, either localized with a currency or with a fixed
 * separator and digit count and no grouping.
 */
package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class FormatUtils
{
    private static final String TAG = "FormatUtils";

    /**
     * private constructor to prevent object creation of this utility class
     */
    private FormatUtils()
    {
    }

    /**
     * Formats the price in the device locale with its currency, e.g. "2,50 €" on a German device.
     * An unknown currency code is written after the number, e.g. "2.50 XYZ".
     */
    public static String formatPrice(BigDecimal price, String currency)
    {
        try
        {
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            Currency curr = Currency.getInstance(currency);
            format.setCurrency(curr);
            // The digit count follows the currency instead of the locale's default, so JPY shows
            // no fraction and EUR shows two.
            format.setMinimumFractionDigits(curr.getDefaultFractionDigits());
            format.setMaximumFractionDigits(curr.getDefaultFractionDigits());
            return format.format(price);
        }
        catch (IllegalArgumentException | NullPointerException e)
        {
            // Falls through to the plain number format below.
            LogCat.w(TAG, "formatPrice() unknown currency " + currency);
        }
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        // Two digits whatever the currency, since the currency's own count is unknown here.
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return currency == null ? format.format(price) : format.format(price) + " " + currency;
    }

    /**
     * Formats the price without grouping, e.g. 12.5 with '.' and 2 digits gives "12.50".
     */
    public static String formatPrice(BigDecimal price, char decimalSeparator, int digits)
    {
        // US symbols give a fixed base; only the decimal separator is replaced.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalSeparator);
        // Pattern "0" keeps at least one integer digit, e.g. 0.5 gives "0.50" for two digits.
        DecimalFormat format = new DecimalFormat("0", symbols);
        format.setGroupingUsed(false);
        format.setMinimumFractionDigits(digits);
        // Extra digits are rounded half-even, DecimalFormat's default, e.g. 2.345 with 2 digits
        // gives "2.34".
        format.setMaximumFractionDigits(digits);
        return format.format(price);
    }
}

/*
 * Restricts text typed into a field to numbers inside a fixed, inclusive range, given in either
 * order. filter builds the text as it would read after the edit and keeps the edit when that text
 * parses within range or ends in a decimal separator. Otherwise it returns an empty string, which
 * drops the inserted characters.
 */
package com.lorbefen.homegenieplus.utility;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxFilter implements InputFilter {
    private double valueMin;
    private double valueMax;

    public MinMaxFilter(double valueMin, double valueMax) {
        this.valueMin = valueMin;
        this.valueMax = valueMax;
    }

    /**
     * Parses both bounds with Double.parseDouble, so a non-numeric string throws
     * NumberFormatException here.
     */
    public MinMaxFilter(String minValue, String maxValue) {
        this.valueMin = Double.parseDouble(minValue);
        this.valueMax = Double.parseDouble(maxValue);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            String input;
            String oldvalue = dest.toString();
            if (dest.toString().isEmpty()) {
                input = source.toString();
            } else {
                // Splices the edit into the current text. For example, dest 12 with dstart 1, dend
                // 1 and source 5 gives 152, which is then checked.
                String newVal = oldvalue.substring(0, dstart) + source + oldvalue.substring(dend);
                input = newVal.replace(",", ".");
            }
            // A trailing separator means a number is still being typed, so null keeps the edit as
            // entered.
            if (input.endsWith(".") || input.endsWith(",")) {
                return null;
            } else {
                double value = Double.parseDouble(input);
                if (isInRange(valueMin, valueMax, value)) {
                    return null;
                }
            }
        } catch (Exception nfe) {
            // Do nothing
        }
        // Reached for text that is out of range or cannot be parsed, such as a lone minus sign.
        return "";
    }

    private boolean isInRange(double a, double b, double c) {
        // Order-free and inclusive: with bounds 10 and 0, 5 and 10 pass while 11 fails.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}

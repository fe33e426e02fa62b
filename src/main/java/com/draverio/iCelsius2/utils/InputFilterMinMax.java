package com.draverio.iCelsius2.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects edits whose result falls outside min..max. The bounds may be given in either order.
 */
public class InputFilterMinMax implements InputFilter {

    private final float min;
    private final float max;

    public InputFilterMinMax(float minValue, float maxValue) {
        this.min = minValue;
        this.max = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {

            // A minus typed at the start is rejected when min is 0 and accepted when nothing
            // follows it. Otherwise the negated value that follows it is range-checked.
            if (dstart == 0 && source.equals("-")) {
                if (min == 0) {
                    return dest.subSequence(dstart, dend);
                } else if (dend == dest.length()) {
                    return null;
                }

                String newVal = dest.subSequence(dend, dest.length()).toString();

                // Prepend the minus sign
                if (source.equals("-")) {
                    newVal = source.toString() + newVal;
                }
                float input = Float.parseFloat(newVal);

                if (isInRange(min, max, input)) {
                    return null;
                }
            }

            // The candidate value is dest with its dstart..dend range replaced by the new text.
            String newVal = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());

            // An emptied field, or a minus left alone, waits for the next digits.
            if (newVal.isEmpty() || newVal.equals("-")) {
                return null;
            }

            // Text that cannot be parsed, such as "." alone, ends up in the catch below.
            float input = Float.parseFloat(newVal);
            if (isInRange(min, max, input)) {
                return null;
            }
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }

        // Rejected: the replaced range keeps its text.
        return dest.subSequence(dstart, dend);
    }

    private boolean isInRange(float a, float b, float c) {
        // Inclusive at both ends, so (0, 100) accepts both 0 and 100.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}

/*
 * Android InputFilter that limits digits after a decimal separator, treating '.' and ',' alike and
 * refusing a second one; text without a separator accepts every edit.
 */
package com.draverio.iCelsius2.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class DecimalInputFilter implements InputFilter {

    private final int decimalDigits;

    public DecimalInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
        int dotPos = -1;
        boolean happy = true;
        int len = dest.length();
        for (int i = 0; i < len; i++) {
            char c = dest.charAt(i);
            if (c == '.' || c == ',') {
                dotPos = i;
                break;
            }
        }
        // With 2 digits allowed, dest "3.1" gives 3-1=2 and accepts a keystroke after the dot,
        // while "3.14" gives 3 and refuses it; other edits ending at or before the dot pass, and
        // returning "" still lets deletions through.
        if (dotPos >= 0) {
            // protects against many dots
            if (source.equals(".") || source.equals(","))
                happy = false;
            // if the text is entered before the dot
            else if (dend <= dotPos)
                happy = true;
            else if (len - dotPos > decimalDigits)
                happy = false;
        }
        return happy ? null : "";
    }

}

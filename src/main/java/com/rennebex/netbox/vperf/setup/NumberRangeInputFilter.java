/*
 * Input filter for a numeric text field that refuses any edit whose resulting text parses to more
 * than the maximum.
 */
package com.rennebex.netbox.vperf.setup;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class NumberRangeInputFilter implements InputFilter {
    private double minValue;
    private double maxValue;
    private int dataType = 0;


    public NumberRangeInputFilter(float min, float max) {
        this.minValue = min;
        this.maxValue = max;
    }

    public NumberRangeInputFilter(int min, int max) {
        this.minValue = min;
        this.maxValue = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // When the field is empty, the typed text is replaced by the minimum written as a double.
        // For example, min 1 inserts "1.0" whatever was typed.
        if(TextUtils.isEmpty(dest)){
            return String.valueOf(this.minValue);
        }

        // Rebuilds the text as it would read after the edit: the kept prefix, the inserted range,
        // then the kept suffix.
        String newText = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        if(TextUtils.isEmpty(newText)){
            return null;
        }
        double curInput = Double.parseDouble(newText);

        // Null accepts the edit unchanged; "" drops the inserted text. With max 100, typing 5
        // after "10" gives 105, so the 5 is dropped.
        if(curInput <= maxValue){
            return null;
        }
        return "";
    }
}

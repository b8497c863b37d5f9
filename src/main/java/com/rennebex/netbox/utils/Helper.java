package com.rennebex.netbox.utils;

import android.content.Context;
import android.util.TypedValue;

public class Helper {

    /**
     * Converts dp to pixels with the display density of the context, e.g. 21 dp is 63 px at 3x.
     */
    public static float dpToPixel(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}

package com.rennebex.netbox.utils;

public class NumberUtil {

    /**
     * Clamps value into [min, max]: below min gives min, above max gives max. The upper bound is
     * applied last, so if min > max the result is max.
     */
    public static int limitValue(int value, int min, int max) {
        value = value < min ? min : value;
        return value > max ? max : value;
    }

    public static double limitValue(double value, double min, double max) {
        value = value < min ? min : value;
        return value > max ? max : value;
    }

    /**
     * Decimal parse of the trimmed text. Null or text that is not an int gives 0.
     */
    public static int parseInt(String text) {
        return parseInt(text, 10);
    }

    /**
     * Parse in the given radix, e.g. parseInt("1a", 16) is 26. Null or text that is not an int in
     * that radix gives 0.
     */
    public static int parseInt(String text, int radix) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.parseInt(text.trim(), radix);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

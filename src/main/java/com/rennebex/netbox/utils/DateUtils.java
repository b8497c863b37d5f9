package com.rennebex.netbox.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /**
     * The current time in the given SimpleDateFormat pattern, e.g. "yyyyMMdd_HHmmss" gives
     * "20240131_235959".
     */
    public static String getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Parses text with the pattern. Text that is null or does not parse gives the epoch
     * (new Date(0)), so it sorts before every real date and never returns null.
     */
    public static Date getFormatDate(String pattern, String text) {
        if (text == null) {
            return new Date(0);
        }
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}

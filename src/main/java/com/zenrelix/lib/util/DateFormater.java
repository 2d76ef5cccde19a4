package com.zenrelix.lib.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class DateFormater {

    /**
     * Shared across callers with no locking, and SimpleDateFormat instances hold mutable state, so
     * both map and formatters assume single-thread use.
     */
    private static HashMap<CharSequence, SimpleDateFormat> formatMap = new HashMap<>();
    private static final CharSequence HOUR_12_FORMAT = "h:mm a";
    private static final CharSequence HOUR_24_FORMAT = "k:mm";
    private static final CharSequence DEFAULT_DAY_MONTH_YEAR = "MM/dd/yy";

    public static String formatDate(CharSequence format, Date date) {
        SimpleDateFormat sdf;
        // Keys are CharSequence, so a String and an equal StringBuilder are separate entries.
        sdf = formatMap.get(format);
        if(sdf==null) {
            try {
                sdf = new SimpleDateFormat(format.toString());
            } catch (Exception e) {
                // junk date format, fall back to the default format
                // and cache it under this key, so we don't choke again
                sdf = new SimpleDateFormat(DEFAULT_DAY_MONTH_YEAR.toString());
            }
            // A bad pattern is cached mapped to the default formatter, so later calls with it skip
            // the failing constructor.
            formatMap.put(format, sdf);
        }
        return sdf.format(date);
    }

    public static String formatTime(Context context, Date date, Boolean is24hr){
        CharSequence format = HOUR_24_FORMAT;
        // is24hr is a boxed Boolean; passing null throws on unboxing.
        if(!is24hr) {
            format = HOUR_12_FORMAT;
        }
        SimpleDateFormat sdf;
        sdf = formatMap.get(format);
        if(sdf==null) {
            try {
                sdf = new SimpleDateFormat(format.toString());
            } catch (Exception e) {
                // junk time format, fall back to the 12 hour format
                // and cache it, so we don't choke again
                format = HOUR_12_FORMAT;
                sdf = new SimpleDateFormat(format.toString());
            }
            // On failure the formatter is stored under the 12-hour key, not the pattern that
            // failed.
            formatMap.put(format, sdf);
        }
        return sdf.format(date);
    }
}

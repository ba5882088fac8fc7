/*
 * Parses and formats the app's timestamps and converts them between UTC and the device zone. A new
 * SimpleDateFormat is built on every call, so no instance is shared between threads. parse accepts
 * the millisecond form, a "+00:00" suffix or a plain seconds form. Each public method catches
 * parse errors and falls back to the input text or 0 instead of throwing.
 */
package com.belrolin.mvp.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// Server times are UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"; the same form is used for local times.
public class DateUtils {
    private static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Single instance used for the two conversion methods, which are instance methods.
     */
    private static final DateUtils INSTANCE = new DateUtils();

    public static DateUtils getInstance() {
        return INSTANCE;
    }

    private static SimpleDateFormat format(String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        f.setTimeZone(zone);
        return f;
    }

    private static Date parse(String date, TimeZone zone) throws ParseException {
        if (date == null) throw new ParseException("null date", 0);
        // Rewriting "+00:00" as ".000Z" lets a seconds-precision time with an offset match FORMAT.
        date = date.replace("+00:00", ".000Z");
        try {
            return format(FORMAT, zone).parse(date);
        } catch (ParseException e) {
            // Fallback for times without milliseconds. SimpleDateFormat ignores text after the
            // pattern ends, so a trailing "Z" is accepted.
            return format("yyyy-MM-dd'T'HH:mm:ss", zone).parse(date);
        }
    }

    public static String getFormattedDate(Date date) {
        return format(FORMAT, TimeZone.getDefault()).format(date);
    }

    public String convertToUTC(String localDate) {
        try {
            // The quoted Z is only literal text, so the zone comes from each formatter. On a
            // device at UTC+5:30, a local "T10:00:00.000Z" becomes "T04:30:00.000Z".
            return format(FORMAT, TimeZone.getTimeZone("UTC")).format(parse(localDate, TimeZone.getDefault()));
        } catch (ParseException e) {
            return localDate;
        }
    }

    public String convertToLocal(String utcDate) {
        try {
            return format(FORMAT, TimeZone.getDefault()).format(parse(utcDate, TimeZone.getTimeZone("UTC")));
        } catch (ParseException e) {
            return utcDate;
        }
    }

    // Minutes since the epoch of a UTC time; 0 when it cannot be read.
    public static long getTimeInMinutes(String utcDate) {
        try {
            // Integer division drops the leftover seconds: 90000 ms gives 1 minute.
            return parse(utcDate, TimeZone.getTimeZone("UTC")).getTime() / 60000;
        } catch (ParseException e) {
            return 0;
        }
    }

    // Day label of a local time: "Today", "Yesterday" or e.g. "Mar 5, 2024".
    public static String getDate(String localDate) {
        try {
            Date date = parse(localDate, TimeZone.getDefault());
            Calendar day = Calendar.getInstance();
            day.setTime(date);
            Calendar today = Calendar.getInstance();
            if (sameDay(day, today)) return "Today";
            // Calendar.add rolls over month and year boundaries, so the first day of a year is
            // compared with the last day of the previous year.
            today.add(Calendar.DAY_OF_YEAR, -1);
            if (sameDay(day, today)) return "Yesterday";
            return format("MMM d, yyyy", TimeZone.getDefault()).format(date);
        } catch (ParseException e) {
            // Unreadable input is returned as it is, and null becomes "null".
            return String.valueOf(localDate);
        }
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}

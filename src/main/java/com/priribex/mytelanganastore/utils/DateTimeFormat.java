/*
 * Converts between Date objects and the display and request strings used in the app. Every method
 * builds a new SimpleDateFormat on each call, so no formatter state is shared between calls or
 * threads. All patterns use the device's default locale, so month names and AM/PM markers follow
 * the device language. The three parse methods return null instead of throwing when the text does
 * not match, so callers must check for null. getDatesBetween lists each day in a range.
 */
package com.priribex.mytelanganastore.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateTimeFormat {

    public static String getRelativeTimeSpan(Date dateReceived) {
        long now = System.currentTimeMillis();

        // Measured against the current clock with second resolution, giving text such as "5
        // minutes ago" for past dates or "in 2 hours" for future ones.
        return DateUtils.getRelativeTimeSpanString(dateReceived.getTime(), now, DateUtils.SECOND_IN_MILLIS).toString();
    }

    public static Date getCustomFormat(String format, String stringDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        try {
            return dateFormat.parse(stringDate);
        } catch (ParseException e) {
            // A string that does not fit the given pattern gives null rather than an exception.
            return null;
        }
    }

    public static String getDateOfMonth(Date dateReceived) {
        // Day of month without a leading zero, for example "5" rather than "05".
        SimpleDateFormat dateFormat = new SimpleDateFormat("d", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }


    public static String getDateAndMonth(Date dateReceived) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }

    public static String getMonthAndYear(Date dateReceived) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }

    public static String getDate(Date dateReceived) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }

    public static String getTime(Date dateReceived) {
        // 12-hour clock with an AM/PM marker, and no leading zero on the hour.
        SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }

    public static String getDateTime(Date dateReceived) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy h:mm a", Locale.getDefault());
        return dateFormat.format(dateReceived);
    }

    public static String getDateTimeRequestFormat(Date date) {
        // Year-month-day with a 24-hour clock, all fields zero-padded.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getDateRequestFormat(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static Date setDateTimeRequestFormat(String date) {
        // Reads day first, then month, then year. This is the reverse of the order written by
        // getDateTimeRequestFormat, so one method's output does not match the other's pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date setDateRequestFormat(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Steps one calendar day at a time from the start, keeping the start's time of day, and
     * includes the end when it is reached exactly. For example, a start on day 1 at 10:00 and an
     * end on day 3 at 09:00 gives two dates, because day 3 at 10:00 is after the end. A start
     * later than the end gives an empty list.
     */
    public static ArrayList<Date> getDatesBetween(Date startDate, Date endDate) {
        ArrayList<Date> dates = new ArrayList<>();
        Calendar startCalendar = new GregorianCalendar();
        startCalendar.setTime(startDate);
        Calendar endCalendar = new GregorianCalendar();
        endCalendar.setTime(endDate);

        // Equal or before means not after, so the end instant itself is kept.
        while (startCalendar.compareTo(endCalendar) == 0 || startCalendar.before(endCalendar)) {
            dates.add(startCalendar.getTime());
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return dates;
    }
}

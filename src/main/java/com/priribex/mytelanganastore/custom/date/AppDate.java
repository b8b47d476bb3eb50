package com.priribex.mytelanganastore.custom.date;

import com.priribex.mytelanganastore.utils.DateTimeFormat;

import java.util.Date;

/**
 * A date string from the server, parsed with the given pattern and shown as a calendar date and a
 * time of day. A string that does not parse shows as empty.
 */
public class AppDate {

    private final Date date;

    public AppDate(String pattern, String date) {
        this.date = date == null ? null : DateTimeFormat.getCustomFormat(pattern, date);
    }

    public String getCalenderDate() {
        return date == null ? "" : DateTimeFormat.getDate(date);
    }

    public String getTime() {
        return date == null ? "" : DateTimeFormat.getTime(date);
    }
}

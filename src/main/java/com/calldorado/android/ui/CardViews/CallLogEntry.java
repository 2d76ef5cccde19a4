package com.calldorado.android.ui.CardViews;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * One call of the call log as the call-log card shows it. type is the card's direction code:
 * 1 incoming, 2 outgoing, 3 missed or rejected, 0 other.
 */
public class CallLogEntry {

    private String name;
    private final int type;
    private final String number;
    private final long date;
    private final String duration;

    public CallLogEntry(String name, int type, String number, long date, String duration) {
        this.name = name;
        this.type = type;
        this.number = number;
        this.date = date;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public long getDate() {
        return date;
    }

    /** The call's date in the device's date format. */
    public String getDateText(Context context) {
        // date is milliseconds since the epoch.
        return DateFormat.getDateFormat(context).format(new Date(date));
    }

    /** The call's time of day in the device's 12- or 24-hour format. */
    public String getTimeText(Context context) {
        return DateFormat.getTimeFormat(context).format(new Date(date));
    }
}

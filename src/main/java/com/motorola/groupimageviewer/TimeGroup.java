/*
 * Describes one time bucket of the grouped viewer: a TIME_GROUP kind, a half-open millisecond
 * range from mMin up to but not including mMax, and an item count. inRange, before and after place
 * a timestamp against that range, and the two toString forms give a display label or a debug line.
 */
package com.motorola.groupimageviewer;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeGroup {

    public enum TIME_GROUP {
        TODAY, YESTERDAY,
        THIS_WEEK, LAST_WEEK,
        THIS_MONTH, LAST_MONTH,
        THIS_YEAR, LAST_YEAR,
        MONTH_YEAR,
    }

    public TIME_GROUP mGroup;
    public long mMin;
    public long mMax;

    public long mCount;

    /**
     * The range stays 0 to 0 until setRange is called, so inRange is false for every time.
     */
    public TimeGroup(TIME_GROUP group) {
        mGroup = group;
    }

    public TimeGroup(TIME_GROUP group, long min, long max, long count) {
        mGroup = group;
        mCount = count;
        setRange(min, max);
    }

    public void setRange(long min, long max) {
        mMin = min;
        mMax = max;
    }

    /**
     * Half-open: with mMin 100 and mMax 200, the time 200 counts as after, not in range, so
     * adjacent buckets never share a moment.
     */
    public boolean inRange(long d) {
        return ((d >= mMin) && (d < mMax));
    }

    public boolean before(long d) {
        return (d < mMin);
    }

    public boolean after(long d) {
        return (d >= mMax);
    }

    /**
     * Only TODAY through LAST_MONTH have string resources. THIS_YEAR, LAST_YEAR and MONTH_YEAR
     * give -1, and toString(Resources, ...) then formats mMin with the caller's date format.
     */
    public int getResource() {
        return (mGroup == TIME_GROUP.TODAY) ? R.string.today
                : (mGroup == TIME_GROUP.YESTERDAY) ? R.string.yesterday
                        : (mGroup == TIME_GROUP.THIS_WEEK) ? R.string.this_week
                                : (mGroup == TIME_GROUP.LAST_WEEK) ? R.string.last_week
                                        : (mGroup == TIME_GROUP.THIS_MONTH) ? R.string.this_month
                                                : (mGroup == TIME_GROUP.LAST_MONTH) ? R.string.last_month
                                                        : -1;
    }

    public String toString(Resources r, SimpleDateFormat df) {
        int resource = getResource();
        if (resource != -1) {
            return r.getString(resource);
        } else {
            return df.format(new Date(mMin));
        }
    }

    @Override
    public String toString() {
        String s = (new Date(mMin)).toString() + " and before " + (new Date(mMax)).toString()
                + " " + mMin + "ms - " + mMax + "ms Count: " + mCount;

        // TODAY shows only its start, since its end is open. THIS_YEAR and LAST_YEAR produce an
        // empty string.
        return (mGroup == TIME_GROUP.TODAY) ? ("TODAY Range: " + (new Date(mMin)).toString()
                        + " and beyond Count: " + mCount) : (mGroup == TIME_GROUP.YESTERDAY) ? ("YESTERDAY Range: " + s)
                        : (mGroup == TIME_GROUP.THIS_WEEK) ? ("THIS_WEEK Range: " + s) : (mGroup == TIME_GROUP.LAST_WEEK) ? ("LAST_WEEK Range: " + s)
                        : (mGroup == TIME_GROUP.THIS_MONTH) ? ("THIS_MONTH Range: " + s) : (mGroup == TIME_GROUP.LAST_MONTH) ? ("LAST_MONTH Range: " + s)
                                : (mGroup == TIME_GROUP.MONTH_YEAR) ? ("MONTH_YEAR Range: " + s) : "";
    }

}

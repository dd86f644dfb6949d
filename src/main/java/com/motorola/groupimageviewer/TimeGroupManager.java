/*
 * Splits the time before a reference moment into labelled half-open day ranges for the grouped
 * viewer. computeDetailedView moves the shared calendar to midnight and derives each boundary with
 * set and roll. It returns the calendar to midnight after each group and to the original moment at
 * the end. Groups come oldest first, from last month to today, and each optional one is added only
 * when the day of week and month leave room for it, because roll keeps DAY_OF_MONTH inside the
 * current month. Only the DETAILED view is computed; any other type gives null.
 */
package com.motorola.groupimageviewer;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

class TimeGroupManager {

    public static enum VIEW_TYPE {
        DETAILED, // customized view
        DAY, // hours of the specified day
        WEEK, // days of the specified week
        MONTH, // weeks of the specified month
    }

    private GregorianCalendar mCalendar = new GregorianCalendar();
    private VIEW_TYPE mType = VIEW_TYPE.DETAILED;

    public TimeGroupManager() {
        // current date and time
    }

    public TimeGroupManager(Date d) {
        setDate(d);
    }

    public synchronized void setDate(Date d) {
        mCalendar.setTime(d);
    }

    public synchronized Date getDate() {
        return mCalendar.getTime();
    }

    public void setTime(
            int year, int month, int day,
            int hour, int minute, int second, int millisecond) {
        mCalendar.set(year, month, day, hour, minute, second);
        mCalendar.set(GregorianCalendar.MILLISECOND, millisecond);
    }

    public void setViewType(VIEW_TYPE type) {
        mType = type;
    }

    public TimeGroup[] findTimeGroups() {
        if (mType == VIEW_TYPE.DETAILED) {
            return computeDetailedView();
        }

        return null;
    }

    public synchronized TimeGroup[] computeDetailedView() {
        Date originalDate = mCalendar.getTime();
        ArrayList<TimeGroup> groupTimeList = new ArrayList<TimeGroup>();

        mCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
        mCalendar.set(GregorianCalendar.MINUTE, 0);
        mCalendar.set(GregorianCalendar.SECOND, 0);
        mCalendar.set(GregorianCalendar.MILLISECOND, 0);
        Date date = mCalendar.getTime();

        // The slices below count weeks from Sunday, whatever the locale's week.
        mCalendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
        // Minimal days 1 makes the week holding the 1st week 1, so week_month counts the
        // Sunday-started weeks reached so far. DAY_OF_WEEK runs from Sunday 1 to Saturday 7.
        mCalendar.setMinimalDaysInFirstWeek(1);
        int week_day = mCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        int month_day = mCalendar.get(GregorianCalendar.DAY_OF_MONTH);
        int week_month = mCalendar.get(GregorianCalendar.WEEK_OF_MONTH);

        // Set Date to 1st day of the month
        mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
        long min = mCalendar.getTime().getTime();

        // Last month
        if (mCalendar.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY) {
            // Rolling MONTH back from January would stay in the same year, so the year is
            // decremented explicitly. The day is already 1, so no month-length clamping occurs.
            mCalendar.set(GregorianCalendar.MONTH, GregorianCalendar.DECEMBER);
            mCalendar.set(GregorianCalendar.YEAR, mCalendar
                    .get(GregorianCalendar.YEAR) - 1);
        } else {
            mCalendar.roll(GregorianCalendar.MONTH, -1);
        }
        TimeGroup lastMonth = new TimeGroup(TimeGroup.TIME_GROUP.LAST_MONTH);
        lastMonth.setRange(mCalendar.getTime().getTime(), min); // inclusive -
                                                                // exclusive
        groupTimeList.add(lastMonth);
        mCalendar.setTime(date);

        // This_month; at least three weeks (21d) to display, or neither
        if (week_month > 2) {
            // Worked case, a Wednesday the 18th in a month starting on Sunday: week_day is 4 and
            // week_month is 3. Rolling back 7 + 4 - 1 = 10 days reaches the 8th. This month then
            // gets the 1st to the 8th, last week the 8th to the 15th and this week the 15th to the
            // 17th.
            TimeGroup thisMonth = new TimeGroup(TimeGroup.TIME_GROUP.THIS_MONTH);

            // Actually the day subsequent to the last day in this slice so as
            // to ease the comparision.
            mCalendar.roll(GregorianCalendar.DAY_OF_MONTH,
                    -(7 + week_day - 1));
            min = mCalendar.getTime().getTime();
            // postponed for proper range
            mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            thisMonth.setRange(mCalendar.getTime().getTime(), min); // inclusive
                                                                    // -
                                                                    // exclusive
            groupTimeList.add(thisMonth);
            mCalendar.setTime(date);
        }

        // Last full week
        if (week_month > 1) {
            // Last week starts on the Sunday before this week's Sunday, or on the 1st when that
            // Sunday falls in the previous month. A Saturday the 10th gives 10 - 7 = 3, not over
            // 7, so the range is the 1st to the 4th.
            TimeGroup aWeek = new TimeGroup(TimeGroup.TIME_GROUP.LAST_WEEK);
            mCalendar.roll(GregorianCalendar.DAY_OF_MONTH, -(week_day - 1));
            min = mCalendar.getTime().getTime();
            if (month_day - week_day > 7) {
                mCalendar.roll(GregorianCalendar.DAY_OF_MONTH, -7);
            } else {
                mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            }

            aWeek.setRange(mCalendar.getTime().getTime(), min); // inclusive -
                                                                // exclusive
            groupTimeList.add(aWeek);
            mCalendar.setTime(date);
        }

        // Current week: limit to longest 7 days
        if (week_day > 2 && month_day > 2) {
            TimeGroup thisWeek = new TimeGroup(TimeGroup.TIME_GROUP.THIS_WEEK);
            mCalendar.roll(GregorianCalendar.DAY_OF_MONTH, -1);
            min = mCalendar.getTime().getTime();

            // A week_day above month_day means this week's Sunday lies in the previous month, so
            // the range is clamped to the 1st. Otherwise rolling back week_day - 2 days from
            // yesterday reaches Sunday.
            if (week_day > month_day) {
                mCalendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
            } else {
                mCalendar.roll(GregorianCalendar.DAY_OF_MONTH,
                        -(week_day - 2)); // SUNDAY is 1
            }
            thisWeek.setRange(mCalendar.getTime().getTime(), min);// inclusive
                                                                  // -
                                                                  // exclusive
            groupTimeList.add(thisWeek);
            mCalendar.setTime(date);
        }

        // Yesterday
        if (week_day != GregorianCalendar.SUNDAY && month_day != 1) {
            TimeGroup aDay = new TimeGroup(TimeGroup.TIME_GROUP.YESTERDAY);
            min = mCalendar.getTime().getTime();
            mCalendar.roll(GregorianCalendar.DAY_OF_MONTH, -1); // of the same
                                                                // month
            aDay.setRange(mCalendar.getTime().getTime(), min); // inclusive -
                                                               // exclusive
            groupTimeList.add(aDay);
            mCalendar.setTime(date);
        }

        // Today
        TimeGroup today = new TimeGroup(TimeGroup.TIME_GROUP.TODAY);
        today.setRange(mCalendar.getTime().getTime(), Long.MAX_VALUE); // inclusive
                                                                       // -
                                                                       // exclusive
        groupTimeList.add(today);
        mCalendar.setTime(originalDate);

        return groupTimeList.toArray(new TimeGroup[groupTimeList.size()]);
    }
}

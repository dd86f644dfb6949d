/*
 * Checks the date groups that TimeGroupManager builds around a fixed "now": their order, labels
 * and millisecond ranges. It also checks that weeks begin on Sunday whatever the default locale,
 * what is left on the first day of a year, and that the WEEK view type yields no groups. Months
 * are 0-based throughout, as in Calendar, and range ends come from local midnights.
 */
package com.motorola.groupimageviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimeGroupManagerTest {

    /**
     * Local midnight at the start of the given day, with month 0-based.
     */
    private static long day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day).getTimeInMillis();
    }

    @Test
    public void aMidMonthWednesdayHasEveryGroupWithItsLabel() {
        TimeGroupManager manager = new TimeGroupManager();
        manager.setTime(2026, 10, 18, 15, 30, 0, 0); // Wednesday 18 November 2026
        TimeGroup[] groups = manager.findTimeGroups();

        Resources res = RuntimeEnvironment.getApplication().getResources();
        String[] labels = new String[groups.length];
        for (int i = 0; i < groups.length; i++) {
            // The relative groups take their labels from resources. The date format only matters
            // for year groups, as the last test shows.
            labels[i] = groups[i].toString(res, new SimpleDateFormat("MMM yyyy"));
        }
        assertArrayEquals(new String[] {"Last month", "This month", "Last week", "This week", "Yesterday", "Today"},
                labels);
        // Each group ends where the next one begins, and Today has no upper bound. On Wednesday 18
        // November, this week starts on Sunday the 15th and last week on the 8th, and this month
        // covers only the 1st to the 8th.
        long[][] ranges = {{day(2026, 9, 1), day(2026, 10, 1)}, {day(2026, 10, 1), day(2026, 10, 8)},
            {day(2026, 10, 8), day(2026, 10, 15)}, {day(2026, 10, 15), day(2026, 10, 17)},
            {day(2026, 10, 17), day(2026, 10, 18)}, {day(2026, 10, 18), Long.MAX_VALUE}};
        for (int i = 0; i < groups.length; i++) {
            assertEquals(labels[i], ranges[i][0], groups[i].mMin);
            assertEquals(labels[i], ranges[i][1], groups[i].mMax);
        }
        // The manager's current time falls within the Today group.
        assertTrue(groups[5].inRange(manager.getDate().getTime()));
    }

    @Test
    public void weeksStartOnSundayWhateverTheLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // Monday first, four days in the first week
        try {
            TimeGroupManager manager = new TimeGroupManager();
            // The week begins on Sunday the 10th and last week on the 3rd, so this month is the
            // 1st to the 3rd.
            manager.setTime(2027, 0, 13, 12, 0, 0, 0); // Wednesday 13 January 2027; the 1st is a Friday
            TimeGroup[] groups = manager.findTimeGroups();
            assertEquals(6, groups.length);
            assertEquals(TimeGroup.TIME_GROUP.THIS_MONTH, groups[1].mGroup);
            assertEquals(day(2027, 0, 1), groups[1].mMin);
            // No gaps or overlaps, even under a Monday-first locale.
            for (int i = 1; i < groups.length; i++) {
                assertEquals(groups[i - 1].mMax, groups[i].mMin);
            }
        } finally {
            // Restores the default locale so later tests are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void theFirstOfJanuaryHasLastDecemberAndToday() {
        TimeGroupManager manager = new TimeGroupManager(new GregorianCalendar(2027, 0, 1, 9, 0).getTime());
        TimeGroup[] groups = manager.findTimeGroups();
        // On the first of the month only last month and today remain.
        assertEquals(2, groups.length);
        assertEquals(TimeGroup.TIME_GROUP.LAST_MONTH, groups[0].mGroup);
        assertEquals(day(2026, 11, 1), groups[0].mMin);
        assertEquals(day(2027, 0, 1), groups[0].mMax);
        assertEquals(TimeGroup.TIME_GROUP.TODAY, groups[1].mGroup);

        TimeGroup year = new TimeGroup(TimeGroup.TIME_GROUP.THIS_YEAR, day(2026, 0, 1), day(2027, 0, 1), 3);
        assertEquals("Jan 2026", year.toString(RuntimeEnvironment.getApplication().getResources(),
                new SimpleDateFormat("MMM yyyy")));
        manager.setViewType(TimeGroupManager.VIEW_TYPE.WEEK);
        // The WEEK view type gives null rather than an empty array.
        assertNull(manager.findTimeGroups());
    }
}

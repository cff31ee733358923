/*
 * Plain JUnit tests, run without Robolectric, for DCSTimeBase's conversion between a Calendar and
 * a long day value and its counting of days between two values, and for DCSKeyList's keyed storage
 * that keeps insertion order. One test changes the JVM's default time zone and always restores it
 * in finally.
 */
package de.privedex.dcs_checker.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

/** Time bases and the key list, plain Java. */
public class DCSTypesTest {
    @Test
    public void timeBaseEncodesDatesAndCountsTheDaysBetween() {
        // The value is the year times 10000, plus the one-based month times 100, plus the day,
        // even though Calendar numbers its months from zero.
        assertEquals(20260305L, DCSTimeBase.get(new GregorianCalendar(2026, Calendar.MARCH, 5)));
        Calendar cal = DCSTimeBase.getDate(20251231L);
        assertEquals(2025, cal.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, cal.get(Calendar.MONTH));
        assertEquals(31, cal.get(Calendar.DAY_OF_MONTH));

        // The span covers 31 days of January and 28 of February, giving 59; an end before the
        // start gives a negative count.
        assertEquals(59, DCSTimeBase.between(20260101L, 20260301L));
        assertEquals(-9, DCSTimeBase.between(20260310L, 20260301L));
        // With a Calendar field as the first argument, the count is given in that field's units,
        // and one day across a year end still counts as one day.
        assertEquals(1, DCSTimeBase.between(Calendar.MONTH, 20260101L, 20260301L));
        assertEquals(0, DCSTimeBase.between(Calendar.YEAR, 20260101L, 20261231L));
        assertEquals(1, DCSTimeBase.between(Calendar.DATE, 20251231L, 20260101L));
        // A null time base gives 0 instead of throwing.
        assertEquals(0, DCSTimeBase.between((Long) null));
    }

    @Test
    public void daysBetweenCountCalendarDaysAcrossClockChanges() {
        TimeZone zone = TimeZone.getDefault();
        // Each span below contains a clock change in Berlin, so it is a whole number of days give
        // or take an hour; cutting elapsed milliseconds down to whole days would give 1 for the
        // first span instead of 2, and 30 for the second instead of 31.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            assertEquals(2, DCSTimeBase.between(20240330L, 20240401L));
            assertEquals(31, DCSTimeBase.between(20250301L, 20250401L));
            assertEquals(2, DCSTimeBase.between(20241026L, 20241028L));
        } finally {
            // Restoring the zone keeps later tests in the same JVM on the original default.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void keyListKeepsFirstPositionsAndJoinsIntegerAndStringKeys() {
        DCSKeyList<String> list = new DCSKeyList<>();
        list.put("inet", "a");
        list.put(7, "b");
        // Putting an existing key again replaces its value but keeps its first position, so size
        // stays 2 and position 0 holds "c".
        list.put("inet", "c");

        assertEquals(2, list.size());
        assertEquals("c", list.getFromPosition(0));
        // The integer key 7 and the string "7" name the same entry.
        assertEquals("b", list.get("7"));
        assertTrue(list.containsKey(7));
        assertFalse(list.containsKey("sms"));
        assertNull(list.get("sms"));
        // The two-argument get gives the fallback for a key that is missing, while the
        // one-argument get gives null.
        assertEquals("x", list.get(8, "x"));
        list.clear();
        assertEquals(0, list.size());
    }
}

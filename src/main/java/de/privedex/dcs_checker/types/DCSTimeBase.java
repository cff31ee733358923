package de.privedex.dcs_checker.types;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Handles the time data in the context of this app
 *
 * You get a date encoded to be used in this app
 * and format it externally.
 *
 */

public class DCSTimeBase {
    /**
     * Get a time base from a given calendar (date format)
     *
     * @param cal input calendar
     * @return time base as long
     */
    public static long get(Calendar cal) {
        // The date is encoded as year*10000 + month*100 + day. Calendar.MONTH is zero-based, hence
        // the +1, so day 5 of month 3 in year Y gives Y*10000 + 305.
        return ((cal.get(Calendar.YEAR)*100)+(cal.get(Calendar.MONTH)+1))*100+
               cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Get the current date as a time base
     *
     * @return current date as time base
     */
    public static long get() {
        return get(Calendar.getInstance());
    }

    /**
     * Convert a given time base to a formatted date for this app
     *
     * reverse conversion is possible with getDate
     *
     * @param timeBase input time base to format
     * @return formatted date string
     */
    public static String get(Long timeBase) {
        Calendar cal = getDate(timeBase);
        /// get local related date format (default style)
        DateFormat df = DateFormat.getDateInstance();
        return df.format(cal.getTimeInMillis());
    }

    /**
     * Convert a given time base to a calendar base
     *
     * reverse conversion is possible with get
     *
     * @param timeBase input time base to convert
     * @return converted calendar
     */
    public static Calendar getDate(Long timeBase) {
        // A null time base stands for today.
        if (timeBase == null) {
            /// use current date if no data given
            timeBase = get();
        }

        /// convert the time base to a regular calendar value

        /// extract the single fields of the calendar format
        long YY = timeBase.longValue() / 10000;
        // This splits the value back into fields. With Y*10000 + 305, MM is 3 and DD is 5.
        long MM = (timeBase.longValue() - YY * 10000) / 100;
        long DD = timeBase.longValue() - YY * 10000 - MM * 100;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, (int)YY);
        // The month is converted back to the zero-based Calendar.MONTH.
        cal.set(Calendar.MONTH, (int)MM-1);
        cal.set(Calendar.DAY_OF_MONTH, (int)DD);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * Compare two time bases by different units
     *
     * @param unit unit of the difference (Calendar.YEAR, Calendar.MONTH, otherwise days)
     * @param timeBaseFrom time base of the start
     * @param timeBaseTo time base of the stop
     * @return compare result
     */
    public static int between(int unit, Long timeBaseFrom, Long timeBaseTo) {
        Calendar calFrom = getDate(timeBaseFrom);
        Calendar calTo = getDate(timeBaseTo);

        int days;
        switch(unit) {
            case Calendar.YEAR:
                // A year counts as 365 days and a month as 30. Integer division truncates toward
                // zero, and the result is negative when the start lies after the stop.
                days = (int)((calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / 1000 / 60 / 60 / 24 / 365);
                break;
            case Calendar.MONTH:
                days = (int)((calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / 1000 / 60 / 60 / 24 / 30);
                break;
            default:
                // Rounded to whole days, so a span with the 23- or 25-hour day of a clock change
                // still counts its calendar days.
                days = (int)Math.round((calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));
                break;
        }
        return days;
    }

    /**
     * Compare two time bases in days
     *
     * @param timeBaseFrom time base of the start
     * @param timeBaseTo time base of the stop
     * @return compare result in days
     */
    public static int between(Long timeBaseFrom, Long timeBaseTo) {
        // Any unit other than YEAR or MONTH takes the days branch.
        return between(Calendar.DAY_OF_MONTH, timeBaseFrom, timeBaseTo);
    }

    /**
     * Compare two time bases in days using todays date as stop time base
     *
     * @param timeBaseFrom time base of the start
     * @return compare result in days
     */
    public static int between(Long timeBaseFrom) {
        // A null start also means today, which gives 0.
        return between(Calendar.DAY_OF_MONTH, timeBaseFrom, get());
    }
}

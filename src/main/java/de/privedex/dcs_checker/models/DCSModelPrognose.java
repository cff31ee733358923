/*
 * Forecasts a monthly consumption value for one counter column from past months in the collect
 * data source. getPrognoseData asks getPrognosePeriod how many months to look back.
 * queryPrognoseData then returns per-month day count, sum, minimum and maximum, newest month
 * first. Each month goes into one slot of PrognoseRec.valueList, months with fewer than 30 day
 * rows are extrapolated, and calcPrognose picks the forecast and trend from the filled list. Every
 * query method opens the data source on demand and keeps it in one field until close, so callers
 * should close the instance after use, as DCSModelOverview.calcOverview does.
 */
package de.privedex.dcs_checker.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSCollectDataSource;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Klasse zur Berechnung der Prognosen
 *
 */
public class DCSModelPrognose extends DCSModel implements Closeable {
    /**
     * Aliases of the aggregate columns; the queries write them into the select list and the
     * readers look them up by the same names with getColumnIndex.
     */
    static final private String META_COL_MIN = "metaMin";
    static final private String META_COL_MAX = "metaMax";
    static final private String META_COL_SUM = "metaSum";
    static final private String META_COL_COUNT = "metaCount";
    static final private String META_COL_INDEX = "metaIdx";


    /**
     * The datasource.
     */
    private DCSCollectDataSource dataSource;

    /**
     * Result of getPrognoseData: valueList holds one monthly total per slot, slot 0 being the
     * current month and higher slots older months; progValue is the forecast, trendValue its
     * relative distance from avValue, and istLength the sum of day rows counted.
     */
    public static class PrognoseRec {
        public final String id;
        public Long progValue;
        public Long avValue;
        public Integer istLength;
        public Integer sollLength;
        public Long maxValue;
        public Long minValue;
        public double trendValue;
        public Long[] valueList;

        public PrognoseRec(String pId) {
            id = pId;
            progValue = 0L;
            avValue = 0L;
            istLength = 0;
            sollLength = 0;
            maxValue = 0L;
            minValue = 0L;
            trendValue = 0;
            valueList = new Long[0];
        }

        @Override
        public String toString() {
            String format = "%,.0f";
            float res = progValue;
            // For id "inet" the value is divided by 1024 and rounded up at most three times while
            // above 999, the last step keeping one decimal: 1,100,000,000 becomes 1,074,219, then
            // 1,050, then ceil(1050 / 102.4) / 10 = 1.1, printed with "%,.1f"; other ids print the
            // whole number.
            if (id.equals("inet") && (res > 999)) {
                res = (float) Math.ceil(res / 1024);
                if (res > 999) {
                    res = (float) Math.ceil(res / 1024);
                    if (res > 999) {
                        res = (float) Math.ceil(res / 102.4f) / 10;
                        format = "%,.1f";
                    }
                }
            }
            return (String.format(format, res));
        }

        public String getUnit() {
            // For "inet" the unit is chosen by progValue thresholds of 1000, 999·1024 and
            // 999·1024·1024; the listed message ids get the SMS or call unit, and any other id
            // gets an empty string.
            if (id.equals("inet"))
                return (progValue < 1000) ? DCSApplication.getResString(R.string.metricDataKB) : (progValue <= 999L * 1024) ? DCSApplication.getResString(R.string.metricDataMB) :
                        (progValue <= 999L * 1024 * 1024) ? DCSApplication.getResString(R.string.metricDataGB) : DCSApplication.getResString(R.string.metricDataTB);
            else if (id.equals("sms") || id.equals("sms_in"))
                return DCSApplication.getResString(R.string.metricSMS);
            else if (id.equals("mobile") || id.equals("mobile_in"))
                return DCSApplication.getResString(R.string.metricCall);
            else if (id.equals("wired") || id.equals("wired_in"))
                return DCSApplication.getResString(R.string.metricCall);
            else if (id.equals("call") || id.equals("call_in"))
                return DCSApplication.getResString(R.string.metricCall);
            else if (id.equals("extra") || id.equals("extra_in"))
                return DCSApplication.getResString(R.string.metricCall);

            return ("");
        }

        public int getIconResID() {
            int res = R.drawable.icon_wired;

            // Every branch overwrites the initial icon, so an id not listed ends with the launcher
            // icon.
            if (id.equals("inet"))
                res = R.drawable.icon_inet;
            else if (id.equals("sms") || id.equals("sms_in"))
                res = R.drawable.icon_sms;
            else if (id.equals("mobile") || id.equals("mobile_in"))
                res = R.drawable.icon_mobile;
            else if (id.equals("wired") || id.equals("wired_in"))
                res = R.drawable.icon_wired;
            else if (id.equals("call") || id.equals("call_in"))
                res = R.drawable.icon_wired;
            else if (id.equals("extra") || id.equals("extra_in"))
                res = R.drawable.icon_wired;
            else
                res = R.drawable.ic_launcher;

            return (res);
        }

        public String getQueryColumnName() {
            // The result is placed directly inside SQL aggregates; when the matching incoming flag
            // is set in the config, an id and its "_in" partner both yield the sum expression,
            // e.g. "sms_in" gives "sms + sms_in".
            if (id.equals("inet"))
                return (id);
            else if (id.equals("sms") || id.equals("sms_in"))
                return (DCSModelConfig.get("prmUseIncommingSMS", false) ? "sms + sms_in" : id);
            else if (id.equals("mobile") || id.equals("mobile_in"))
                return (DCSModelConfig.get("prmUseIncommingCall", false) ? "mobile + mobile_in" : id);
            else if (id.equals("wired") || id.equals("wired_in"))
                return (DCSModelConfig.get("prmUseIncommingCall", false) ? "wired + wired_in" : id);
            else if (id.equals("call") || id.equals("call_in"))
                return (DCSModelConfig.get("prmUseIncommingCall", false) ? "call + call_in" : id);
            else if (id.equals("extra") || id.equals("extra_in"))
                return (DCSModelConfig.get("prmUseIncommingCall", false) ? "extra + extra_in" : id);
            else
                return (id);
        }
    }


    /**
     * Open the datasource
     *
     * @return TRUE if successful, otherwise FALSE
     */
    public boolean open() {
        // The data source is created only once; a failed open resets the field so the next call
        // tries again, and the return value tells callers whether dataSource may be used.
        if (dataSource == null) {
            try {
                dataSource = new DCSCollectDataSource();
                dataSource.open();
            } catch (SQLException e) {
                dataSource = null;
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelPrognose: can't open datasource...", e);
            }
        }

        return (dataSource != null);
    }

    /**
     * Close the datasource
     */
    @Override
    public void close() {
        if (dataSource != null) {
            try {
                dataSource.close();
            } catch (Exception e) {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelPrognose: error on closing datasource", e);
            }
        }

        // Clearing the field lets a later open() create a fresh data source.
        dataSource = null;
    }

    /**
     * Berechne die Länge der Prognose und gebe die Anzahl Monate zurück
     *
     * @param pColumn     Datenfeld
     * @param pTimeBaseTo Endzeitstempel
     * @return Anzahl der Monate für die Periode
     */
    int getPrognosePeriod(String pColumn, Long pTimeBaseTo) {
        // The search window for the earliest data starts PARAM_MAX_PROG_PERIOD months before
        // pTimeBaseTo.
        Calendar cal = DCSTimeBase.getDate(pTimeBaseTo);
        cal.add(Calendar.MONTH, -DCSConstants.PARAM_MAX_PROG_PERIOD);

        Long timeBaseFrom = DCSTimeBase.get(cal);
        String select = "MIN(time_base) AS " + META_COL_MIN;
        ContentValues res = new ContentValues();

        // The default earliest month, PARAM_MIN_PROG_PERIOD months back, is stored under the
        // select text so it stands when no row qualifies.
        cal = DCSTimeBase.getDate(pTimeBaseTo);
        cal.add(Calendar.MONTH, -DCSConstants.PARAM_MIN_PROG_PERIOD);

        res.put(select, DCSTimeBase.get(cal));

        if (open()) {
            // pColumn is used as is, not the combined query expression, so only rows where that
            // raw column is positive set the earliest month.
            String filter = pColumn + " > 0 AND time_base BETWEEN ? AND ?";
            String[] filterArgs = {
                    timeBaseFrom.toString(),
                    pTimeBaseTo.toString()};


            res = dataSource.loadValue(select, filter, filterArgs, res);

            // A null minimum, meaning no matching row, falls back to the same default.
            if (res.getAsLong(select) == null)
                res.put(select, DCSTimeBase.get(cal));
        }

        // Months from the earliest data to pTimeBaseTo, counted inclusively, are rounded up to a
        // multiple of PARAM_STP_PROG_PERIOD; with a step of 3 and 4 months between, (4 + 1) / 3
        // rounds up to 2, giving a period of 6.
        int period = (int) Math.ceil((float) (DCSTimeBase.between(Calendar.MONTH, res.getAsLong(select), pTimeBaseTo) + 1) / DCSConstants.PARAM_STP_PROG_PERIOD);

        return period * DCSConstants.PARAM_STP_PROG_PERIOD;
    }

    /**
     * Berechne die Prognose
     *
     * @param pRecord PrognoseRecord mit Daten (wird verändert)
     * @return Record mit den letzten Auswertungen
     */
    private PrognoseRec calcPrognose(PrognoseRec pRecord) {
        // With at most two months the forecast is simply the highest month; when maxValue is 0 the
        // ratio below is NaN, the comparison is false and the forecast becomes maxValue.
        if (pRecord.valueList.length <= 2) {
            //too few values, use max value
            pRecord.progValue = pRecord.maxValue;
        } else if ((double) pRecord.avValue / pRecord.maxValue < DCSConstants.PARAM_PROG_MAX_DIFF) {
            //use the second highest value
            Long[] sorter = pRecord.valueList.clone();

            // Sorting a copy keeps valueList in month order; the second-last element is the second
            // highest month, used when the average lies far below the peak.
            Arrays.sort(sorter);
            if (sorter[sorter.length - 2] > 0)
                pRecord.progValue = sorter[sorter.length - 2];
            else
                pRecord.progValue = pRecord.maxValue;
        }
        //avg is at least 0.5 of max, select max
        else
            pRecord.progValue = pRecord.maxValue;

        // Trend is relative to the larger of forecast and average: forecast 100 and average 80
        // give 20 / 100 = 0.2, forecast 60 and average 80 give -20 / 80 = -0.25.
        long avDiff = pRecord.progValue - pRecord.avValue;

        if (avDiff > 0)
            pRecord.trendValue = ((double) avDiff / pRecord.progValue);
        else if (avDiff < 0)
            pRecord.trendValue = ((double) avDiff / pRecord.avValue);
        else
            pRecord.trendValue = 0;

        return (pRecord);
    }

    /**
     * Liest eine Menge Daten aus der Prognose aus
     *
     * @param pColumn       Name der Spalte ( = ID aus der Konfiguration)
     * @param pTimeBaseFrom Zeitstempel für den Beginn
     * @param pTimeBaseTo   Zeitstempel für das Ende
     * @return geöffnetes Cursor-Objekt oder null, wenn keine Daten vorhanden sind
     */
    @Nullable
    private Cursor queryPrognoseData(String pColumn, Long pTimeBaseFrom, Long pTimeBaseTo) {
        Cursor cursor = null;

        if (open()) {
            PrognoseRec record = new PrognoseRec(pColumn);

            // Dividing a YYYYMMDD time_base by 100 gives the month key YYYYMM; rows are grouped by
            // it, so each result row holds one month's day count and the sum, minimum and maximum
            // of the query column expression.
            String[] select = {
                    "round(time_base / 100) AS " + META_COL_INDEX,
                    "COUNT(time_base) AS " + META_COL_COUNT,
                    "SUM(" + record.getQueryColumnName() + ") AS " + META_COL_SUM,
                    "MIN(" + record.getQueryColumnName() + ") AS " + META_COL_MIN,
                    "MAX(" + record.getQueryColumnName() + ") AS " + META_COL_MAX,
            };
            String filter = "cast(round(time_base / 100) as integer) >= ? AND cast(round(time_base / 100) as integer) <= ?";
            // compare on month level
            String[] filterArgs = {
                    Long.toString(pTimeBaseFrom / 100),
                    Long.toString(pTimeBaseTo / 100)
            };
            String groupBy = "round(time_base / 100)";
            // Newest month first, so the current month is read before older ones.
            String orderBy = META_COL_INDEX + " desc";

            try {
                cursor = dataSource.load(select, filter, filterArgs, groupBy, null, orderBy, null);
                // The cursor is returned positioned on its first row; the caller owns it and must
                // close it.
                cursor.moveToFirst();
            } catch (SQLException e) {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelPrognose: SQL-error on queryPrognoseData", e);
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Berechnung der Daten und der Prognosen
     *
     * @param pColumn Name der Spalte
     * @return PrognoseRecord mit allen relevanten Daten
     */
    public PrognoseRec getPrognoseData(String pColumn) {
        long timeBaseTo = DCSTimeBase.get();
        int progPeriod = getPrognosePeriod(pColumn, timeBaseTo);
        Calendar cal = DCSTimeBase.getDate(timeBaseTo);
        // Going back progPeriod - 1 months makes the window, current month included, exactly
        // progPeriod months long.
        cal.add(Calendar.MONTH, -(progPeriod - 1));
        long timeBaseFrom = DCSTimeBase.get(cal);

        PrognoseRec res = new PrognoseRec(pColumn);
        res.sollLength = 120;
        res.istLength = 0;
        res.valueList = new Long[progPeriod];

        long sumAll = 0;

        // A zero period leaves the record with its defaults and an empty valueList.
        if (progPeriod != 0) {
            //clear values
            Arrays.fill(res.valueList, 0L);

            //query prognose data
            Cursor c = queryPrognoseData(pColumn, timeBaseFrom, timeBaseTo);
            if (c != null) {
                while (!c.isAfterLast()) {
                    try {
                        //calc index in array
                        int index = (int) (timeBaseTo / 100) - c.getInt(c.getColumnIndex(META_COL_INDEX));

                        // across a year boundary the month index difference is 88 too large
                        if (index >= 88) {
                            // Example: current month January and the December before differ by 89
                            // in YYYYMM keys although one month apart; 89 - 88 gives slot 1.
                            index -= 88;
                        }

                        long sumValue = c.getLong(c.getColumnIndex(META_COL_SUM));
                        int baseCount = c.getInt(c.getColumnIndex(META_COL_COUNT));

                        //less than 30 days counted until now, extrapolate
                        if (baseCount < 30) {
                            // The missing days are filled at the daily average, damped by the
                            // share already counted: 10 day rows summing 100 give 10 · 20 · (1 -
                            // 20/30) ≈ 66.7, rounded to 67, so the month counts 167; baseCount is
                            // at least 1 because every group has rows.
                            int xpolCount = 30 - baseCount;
                            long xpolSum = Math.round((((float) sumValue / baseCount) * xpolCount) * (1 - ((float) xpolCount / 30)));

                            res.valueList[index] = sumValue + xpolSum;
                        } else {
                            res.valueList[index] = sumValue;
                        }

                        // minValue takes the first row's value because istLength is still 0 then;
                        // months without rows stay 0 in valueList and never enter min or max.
                        res.maxValue = Math.max(res.valueList[index], res.maxValue);
                        res.minValue = (res.istLength == 0) ? res.valueList[index] : Math.min(res.valueList[index], res.minValue);
                        res.istLength += baseCount;
                        sumAll += res.valueList[index];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // A row whose slot falls outside valueList is logged and skipped, and the
                        // loop goes on with the next month.
                        Log.d(DCSApplication.getResString(R.string.internal_app_name), "Ups...", e);
                    }
                    c.moveToNext();
                }

                // sumAll / progPeriod is integer division done before rounding, and empty months
                // count as zero: a total of 10 over 3 months gives 3.
                res.avValue = (long) Math.round(sumAll / progPeriod);

                c.close();
            }

            // Also runs after a null cursor, on all-zero slots, which yields a forecast and trend
            // of 0.
            res = calcPrognose(res);
        }

        return (res);
    }
}

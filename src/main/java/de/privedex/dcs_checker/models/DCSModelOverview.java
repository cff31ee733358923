package de.privedex.dcs_checker.models;

import android.database.Cursor;
import android.support.annotation.Nullable;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSCollectDataSource;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.io.Closeable;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Klasse zur Berechnung der Monatsübersicht
 *
 */
public class DCSModelOverview extends DCSModel implements Closeable {
    static final private String META_COL_SUM = "metaSum";
    static final private String META_COL_MAX = "metaMax";

    /**
     * The datasource.
     */
    private DCSCollectDataSource dataSource;

    /**
     * Per-column totals for the current overview period. The id selects the unit, icon and SQL
     * column expression, so it must match a column name of the collect table.
     */
    public static class ConsumptionRec {
        public final String id;
        public Long curValue;
        public double avValue;
        public double trendValue;
        public Long maxValue;
        public int daysFilled;
        public Long[] valueList;

        public ConsumptionRec(String pID) {
            id = pID;
            curValue = 0L;
            avValue = 0;
            trendValue = 0;
            maxValue = 0L;
            daysFilled = 0;
            valueList = new Long[0];
        }

        @Override
        public String toString() {
            // Non-"inet" values print with grouping and no decimals. For "inet" the value is
            // divided by 1024, rounding up, while it stays above 999; the third step keeps one
            // decimal. Example: 1,500,000,000 gives 1,464,844, then 1,431, then ceil(1431 / 102.4)
            // / 10 = 1.4.
            String format = "%,.0f";
            float res = curValue.longValue();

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

        /**
         * The unit is the one of the number toString prints, on the same 1024 steps. Ids not
         * listed get an empty string.
         */
        public String getUnit() {
            if (id.equals("inet"))
                return (curValue < 1000) ? DCSApplication.getResString(R.string.metricDataKB) : (curValue <= 999L * 1024) ? DCSApplication.getResString(R.string.metricDataMB) :
                        (curValue <= 999L * 1024 * 1024) ? DCSApplication.getResString(R.string.metricDataGB) : DCSApplication.getResString(R.string.metricDataTB);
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

        /**
         * The initial value is always overwritten; unknown ids fall back to the launcher icon.
         */
        public int getIconResID() {
            int res = R.drawable.icon_wired;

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

        /**
         * Returns an SQL expression that is put into the query unquoted. When the incoming option
         * is set, both the outgoing and incoming ids map to the sum of the two columns.
         */
        public String getQueryColumnName() {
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
        // Idempotent: an open source is reused. After an SQLException the field is null again, so
        // the next call retries.
        if (dataSource == null) {
            try {
                dataSource = new DCSCollectDataSource();
                dataSource.open();
            } catch (SQLException e) {
                dataSource = null;
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelOverview: can't open datasource...", e);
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
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelOverview: error on closing datasource", e);
            }
        }

        // Always reset, even if close failed, so a later open() builds a new source.
        dataSource = null;
    }

    /**
     * Erstelle den Startzeitstempel der Übersicht anhand des letzten Monats
     *
     * @return Timestamp
     */
    public static long getStartTimeBase() {
        // The period starts on the configured day of this month, or of the previous month if that
        // day is still ahead. Example: start day 15, today the 10th, gives the 15th of last month.
        // A lenient Calendar rolls a day past the month end into the next month before the
        // comparison.
        int firstDay = DCSModelConfig.get("overviewStartDay", 1);
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.DAY_OF_MONTH, firstDay);
        // cal keeps the current time of day, so on the start day itself it is not after now and
        // the month is kept.
        if (cal.after(Calendar.getInstance()))
            cal.add(Calendar.MONTH, -1);

        return DCSTimeBase.get(cal);
    }

    /**
     * Erstelle den Startzeitstempel der Übersicht anhand des letzten Monats
     *
     * @return Calendar mit Datum
     */
    public static Calendar getStartDate() {
        return DCSTimeBase.getDate(getStartTimeBase());
    }

    /**
     * Berechne eine Auswertung für den aktuellen Monat anhand der Prognose
     *
     * @param pRecord Datensatz mit aktuellen Monatsdaten + ID
     * @return Datensatz mit berechnetem Trend
     */
    private ConsumptionRec calcOverview(ConsumptionRec pRecord) {
        // Each call opens and closes its own prognosis model.
        DCSModelPrognose modelPrognose = new DCSModelPrognose();

        modelPrognose.open();
        DCSModelPrognose.PrognoseRec prognoseRec = modelPrognose.getPrognoseData(pRecord.id);
        modelPrognose.close();

        long refValue = DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(pRecord.id), prognoseRec.progValue);
        // The daily average is projected to a fixed 30-day month. A positive trend is the excess
        // as a share of the projection; a negative trend is the shortfall as a share of refValue.
        // Example: avValue 10 gives 300; refValue 200 gives 100 / 300 = 0.33; refValue 400 gives
        // -100 / 400 = -0.25.
        long avDiff = Math.round((pRecord.avValue * 30.0) - refValue);

        if (avDiff > 0)
            pRecord.trendValue = avDiff / (pRecord.avValue * 30.0);
        else if (avDiff < 0)
            pRecord.trendValue = ((double) avDiff / refValue);
        else
            pRecord.trendValue = 0;

        return (pRecord);
    }

    /**
     * Frage Metadaten zur Übersicht ab z.B. SUM, MAX, etc.
     *
     * @param pColumn       Datenfeld
     * @param pTimeBaseFrom Beginn-Zeittimestempel im Format YYYYMMDD
     * @param pTimeBaseTo   Endzeit-Zeittimestempel im Format YYYYMMDD
     * @return geöffnetes Cursor-Objekt oder null, wenn keine Daten vorhanden sind
     */
    @Nullable
    private Cursor queryOverviewMetaData(String pColumn, Long pTimeBaseFrom, Long pTimeBaseTo) {
        Cursor cursor = null;

        if (open()) {
            ConsumptionRec record = new ConsumptionRec(pColumn);

            // Aggregates over the whole range, using the combined column expression when incoming
            // values are enabled.
            String[] select = {
                    "SUM(" + record.getQueryColumnName() + ") AS " + META_COL_SUM,
                    "MAX(" + record.getQueryColumnName() + ") AS " + META_COL_MAX,
                    pColumn,
            };
            // BETWEEN includes both ends; time_base values are bound as strings.
            String filter = "time_base BETWEEN ? AND ?";
            String[] filterArgs = {
                    pTimeBaseFrom.toString(),
                    pTimeBaseTo.toString()};

            try {
                // Only SQLException is caught. The caller must close the returned cursor.
                cursor = dataSource.load(select, filter, filterArgs, null, null, null, null);
                cursor.moveToFirst();
            } catch (SQLException e) {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelOverview: SQL-error on queryOverviewMetaData", e);
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Liest eine Menge Daten aus der Monatsübersicht aus
     *
     * @param pColumn       Name der Spalte ( = ID aus der Konfiguration)
     * @param pTimeBaseFrom Zeitstempel für den Beginn
     * @param pTimeBaseTo   Zeitstempel für das Ende
     * @return geöffnetes Cursor-Objekt oder null, wenn keine Daten vorhanden sind
     */
    @Nullable
    private Cursor queryOverviewData(String pColumn, Long pTimeBaseFrom, Long pTimeBaseTo) {
        Cursor cursor = null;

        if (open()) {
            ConsumptionRec record = new ConsumptionRec(pColumn);

            // The expression is aliased back to pColumn, so callers read the value by the plain
            // id.
            String[] select = {
                    "time_base",
                    record.getQueryColumnName() + " AS " + pColumn,
            };
            String filter = "time_base BETWEEN ? AND ?";
            String[] filterArgs = {
                    pTimeBaseFrom.toString(),
                    pTimeBaseTo.toString()};

            try {
                cursor = dataSource.load(select, filter, filterArgs, null, null, null, null);
                cursor.moveToFirst();
            } catch (SQLException e) {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSModelOverview: SQL-error on queryOverviewData", e);
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * Berechnung der Übersichtswerte
     *
     * @param pColumn Name der Spalte
     * @return Datenrecord für die Berechnung
     */
    public ConsumptionRec getOverviewData(String pColumn) {
        long timeBaseTo = DCSTimeBase.get();
        long timeBaseFrom = getStartTimeBase();
        Calendar calFrom = DCSTimeBase.getDate(timeBaseFrom);
        Calendar calTo = DCSTimeBase.getDate(timeBaseFrom);
        int daysBetween = DCSTimeBase.between(Calendar.DATE, timeBaseFrom, timeBaseTo);

        ConsumptionRec res = new ConsumptionRec(pColumn);
        calTo.add(Calendar.MONTH, 1);
        // Days from the start day to the same day next month, rounded so that the 23-hour day of a
        // clock change still counts. Example: a start on the 15th of a 31-day month gives 31 slots.
        int daysInMonth = (int) Math.round((calTo.getTimeInMillis() - calFrom.getTimeInMillis()) / 1000.0 / 60 / 60 / 24);
        // A start moved to a shorter month's last day (start day 31 gives April 30th) is followed
        // by a period one day longer, so the slots reach at least to today.
        daysInMonth = Math.max(daysInMonth, daysBetween + 1);

        res.valueList = new Long[daysInMonth];
        // Whole days from the start to today; on the start day itself this is 0.
        res.daysFilled = daysBetween;

        //get overview metadata (sum, max)
        Cursor c = queryOverviewMetaData(pColumn, timeBaseFrom, timeBaseTo);
        if (c != null) {
            if (!c.isAfterLast()) {
                res.curValue = c.getLong(c.getColumnIndex(META_COL_SUM));
                // A zero day count keeps the average at 0 instead of dividing by zero.
                res.avValue = (daysBetween == 0) ? 0 : ((float) res.curValue / daysBetween);
                res.maxValue = c.getLong(c.getColumnIndex(META_COL_MAX));
            }

            c.close();
        }

        //reset valueList
        for (int i = 0; i < daysInMonth; i++) {
            res.valueList[i] = 0L;
        }
        //query overview data
        c = queryOverviewData(pColumn, timeBaseFrom, timeBaseTo);
        if (c != null) {
            while (!c.isAfterLast()) {
                // day offset from the start of the overview period
                int index = DCSTimeBase.between(Calendar.DATE, timeBaseFrom, c.getLong(c.getColumnIndex("time_base")));

                // Rows lie within [from, to], so the index stays below daysInMonth. A second row
                // for the same day overwrites the first.
                res.valueList[index] = c.getLong(c.getColumnIndex(pColumn));

                c.moveToNext();
            }

            c.close();
        }

        // Must run after curValue and avValue are set, since the trend is derived from avValue.
        return calcOverview(res);
    }
}

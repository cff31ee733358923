/*
 * Tests the prognosis, overview and day-loading rules of the models, plus how records print values
 * and units, using days stored through AppHost. The days are placed relative to the real current
 * date with Calendar, so each expected value is worked out the same way at run time. Settings go
 * through DCSModelConfig and DCSConfigDataSource before each model is queried.
 */
package de.privedex.dcs_checker.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.privedex.dcs_checker.AppHost;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the prognosis and the overview, on stored days relative to today. */
@RunWith(RobolectricTestRunner.class)
public class DCSModelRulesTest {
    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
    }

    /** Stores 30 days of the month pBack months ago, pValue SMS on day pDay and none on the others. */
    private static void month(int pBack, long pValue, long pDay) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -pBack);
        // base is the timebase of the first of the month minus one, so base + d addresses day d of
        // that month.
        long base = DCSTimeBase.get(cal) - 1;
        for (int d = 1; d <= 30; d++)
            AppHost.day(base + d, 0, d == pDay ? pValue : 0, 0, 0, 0);
        // A day past 30 is stored in addition to the 30 zero-filled days.
        if (pDay > 30)
            AppHost.day(base + pDay, 0, pValue, 0, 0, 0);
    }

    /** Three full months with SMS totals pOld, pLast, pNow; the oldest value lies 75 days back, so the period is 3. */
    private static DCSModelPrognose.PrognoseRec prognose(long pOld, long pLast, long pNow) throws Exception {
        Calendar marker = Calendar.getInstance();
        marker.add(Calendar.DATE, -75);
        Calendar old = Calendar.getInstance();
        old.set(Calendar.DAY_OF_MONTH, 1);
        old.add(Calendar.MONTH, -2);
        // Dividing by 100 compares year and month only. The result is true when the day 75 days
        // back falls in the month two back.
        boolean inOldMonth = DCSTimeBase.get(marker) / 100 == DCSTimeBase.get(old) / 100;
        // If the marker day lies in the oldest month, the old total goes there. Otherwise the
        // total goes on day one, and a single SMS on the marker day keeps the oldest data 75 days
        // back.
        month(2, pOld, inOldMonth ? marker.get(Calendar.DAY_OF_MONTH) : 1);
        if (!inOldMonth)
            AppHost.day(DCSTimeBase.get(marker), 0, 1, 0, 0, 0);
        month(1, pLast, 1);
        month(0, pNow, 1);
        DCSModelPrognose model = new DCSModelPrognose();
        model.open();
        DCSModelPrognose.PrognoseRec rec = model.getPrognoseData("sms");
        model.close();
        return rec;
    }

    @Test
    public void prognosisTakesTheMaximumOrTheSecondHighestMonth() throws Exception {
        // the average 56 lies below half of the maximum 120: the second-highest month counts
        DCSModelPrognose.PrognoseRec rec = prognose(120, 20, 30);
        assertEquals(3, rec.valueList.length);
        assertEquals(30L, (long) rec.progValue);
        assertEquals(56L, (long) rec.avValue);
        assertEquals(90, (int) rec.istLength);
        assertEquals(-26.0 / 56, rec.trendValue, 1e-9);

        // The average 90 is not below 50, half of 100, so the maximum 100 counts. A rise is
        // divided by the prognosis: (100 − 90) / 100 = 0.1.
        rec = prognose(90, 80, 100);
        assertEquals(100L, (long) rec.progValue);
        assertEquals(0.1, rec.trendValue, 1e-9);

        // a second-highest month of 0 falls back to the maximum
        rec = prognose(120, 0, 0);
        assertEquals(120L, (long) rec.progValue);
        assertEquals(80.0 / 120, rec.trendValue, 1e-9);
    }

    @Test
    public void prognosisPeriodStartsWithTheFirstUsedDay() throws Exception {
        DCSModelPrognose model = new DCSModelPrognose();
        Calendar cal = Calendar.getInstance();
        AppHost.day(DCSTimeBase.get(cal), 0, 5, 0, 0, 0);
        // Data from today alone gives a period of 1. A used day 75 days back widens it to 3.
        assertEquals(1, model.getPrognosePeriod("sms", DCSTimeBase.get()));
        cal.add(Calendar.DATE, -75);
        AppHost.day(DCSTimeBase.get(cal), 0, 5, 0, 0, 0);
        assertEquals(3, model.getPrognosePeriod("sms", DCSTimeBase.get()));
        // an unused column keeps the period of the day with data only
        assertEquals(model.getPrognosePeriod("extra", DCSTimeBase.get()), model.getPrognosePeriod("wired", DCSTimeBase.get()));
        model.close();
    }

    @Test
    public void overviewStartsOnTheStartDayOfThisOrTheLastMonth() {
        DCSModelConfig.set("overviewStartDay", 1);
        assertEquals(AppHost.dayOfMonth(1), DCSModelOverview.getStartTimeBase());

        DCSModelConfig.set("overviewStartDay", 28);
        Calendar expected = Calendar.getInstance();
        // On a date before the 28th, the period began on the 28th of the previous month.
        if (expected.get(Calendar.DAY_OF_MONTH) < 28)
            expected.add(Calendar.MONTH, -1);
        expected.set(Calendar.DAY_OF_MONTH, 28);
        assertEquals(DCSTimeBase.get(expected), DCSModelOverview.getStartTimeBase());
    }

    @Test
    public void overviewSumsThePeriodAndRatesItsAverageAgainstTheLimit() throws Exception {
        DCSModelConfig.set("overviewStartDay", AppHost.startDayBeforeToday());
        Calendar before = DCSModelOverview.getStartDate();
        before.add(Calendar.DATE, -1);
        // The 500 SMS lie one day before the period starts and must not count, which leaves
        // curValue at today's 60.
        AppHost.day(DCSTimeBase.get(before), 0, 500, 0, 0, 0);
        AppHost.day(DCSTimeBase.get(), 0, 60, 0, 0, 0);
        DCSModelOverview model = new DCSModelOverview();

        DCSConfigDataSource.putLong("config_MyMaxSMS", 1000000);
        DCSModelOverview.ConsumptionRec rec = model.getOverviewData("sms");
        // valueList is indexed by days since the start, so today's value sits at index daysFilled,
        // and the average is 60 / daysFilled.
        int days = rec.daysFilled;
        assertEquals(DCSTimeBase.between(DCSModelOverview.getStartTimeBase()), days);
        assertEquals(60L, (long) rec.curValue);
        assertEquals(60L, (long) rec.valueList[days]);
        assertEquals((float) 60 / days, rec.avValue, 1e-6);
        // below the limit the trend is the shortfall as a share of the limit
        assertEquals((double) Math.round(rec.avValue * 30 - 1000000) / 1000000, rec.trendValue, 1e-9);

        DCSConfigDataSource.putLong("config_MyMaxSMS", 1);
        rec = model.getOverviewData("sms");
        // above it the excess as a share of the projected month
        assertEquals(Math.round(rec.avValue * 30 - 1) / (rec.avValue * 30), rec.trendValue, 1e-9);
        model.close();
    }

    @Test
    public void overviewPeriodAcrossASpringClockChangeKeepsAllItsDays() throws Exception {
        // the clocks go forward an hour two days ago, inside the period that began five days ago
        Calendar change = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        change.add(Calendar.DATE, -2);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(0, "Spring", change.get(Calendar.MONTH), change.get(Calendar.DAY_OF_MONTH), 0, 3600000,
                (change.get(Calendar.MONTH) + 6) % 12, 1, 0, 3600000));
        try {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -5);
            DCSModelConfig.set("overviewStartDay", start.get(Calendar.DAY_OF_MONTH));
            AppHost.day(DCSTimeBase.get(), 0, 7, 0, 0, 0);
            DCSModelOverview model = new DCSModelOverview();
            DCSModelOverview.ConsumptionRec rec = model.getOverviewData("sms");
            model.close();
            Calendar next = DCSModelOverview.getStartDate();
            next.add(Calendar.MONTH, 1);
            // The list covers every day from the start to the same day next month, with the clock
            // change inside that span.
            assertEquals(DCSTimeBase.between(DCSModelOverview.getStartTimeBase(), DCSTimeBase.get(next)), rec.valueList.length);
            assertEquals(7L, (long) rec.valueList[rec.daysFilled]);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void loadingADayWithoutARowResetsTheCounters() throws Exception {
        // Today holds 700 kB and 3 SMS. Loading a date without a row returns false and leaves both
        // counters at 0.
        AppHost.day(DCSTimeBase.get(), 700, 3, 0, 0, 0);
        DCSModelCollectData model = new DCSModelCollectData();
        assertTrue(model.loadByTimeBase(DCSTimeBase.get()));
        assertFalse(model.loadByTimeBase(20200101L));
        assertEquals(0, model.getData().inet + model.getData().sms);
        model.close();
    }

    @Test
    public void recordsFormatTheirValuesAndUnits() {
        DCSModelOverview.ConsumptionRec inet = new DCSModelOverview.ConsumptionRec("inet");
        inet.curValue = 1_500_000_000L;
        // Worked: 1,500,000,000 kB / 1024³ ≈ 1.397, which prints as "1.4" TB. 999 kB stays in kB.
        assertEquals("1.4", inet.toString());
        assertEquals("TB", inet.getUnit());
        inet.curValue = 999L;
        assertEquals("999 kB", inet + " " + inet.getUnit());

        DCSModelPrognose.PrognoseRec sms = new DCSModelPrognose.PrognoseRec("sms");
        sms.progValue = 12345L;
        assertEquals("12,345 SMS", sms + " " + sms.getUnit());
        DCSModelPrognose.PrognoseRec mb = new DCSModelPrognose.PrognoseRec("inet");
        mb.progValue = 2048L;
        // 2048 kB / 1024 prints as 2 MB, without decimals.
        assertEquals("2 MB", mb + " " + mb.getUnit());

        // 15360 kB prints as "15.0MB", while 10240 kB still prints in kB with grouping.
        assertEquals("15.0MB", DCSModelCollectData.getInet(15360));
        assertEquals("10,240kB", DCSModelCollectData.getInet(10240));
        assertEquals("1,234", DCSModelCollectData.getSMS(1234));
    }

    @Test
    public void dataUnitIsTheOneOfThePrintedNumber() {
        DCSModelOverview.ConsumptionRec overview = new DCSModelOverview.ConsumptionRec("inet");
        DCSModelPrognose.PrognoseRec prognose = new DCSModelPrognose.PrognoseRec("inet");
        // Each unit belongs to the number as printed: 1000 kB already reads "1 MB", 1,022,976 kB
        // (999 × 1024) reads "999 MB", and one kB more reads "1 GB".
        long[] kiloBytes = {999L, 1000L, 1_007_500L, 1_022_976L, 1_022_977L, 1_000_000_000L, 1_100_000_000L};
        String[] shown = {"999 kB", "1 MB", "984 MB", "999 MB", "1 GB", "954 GB", "1.1 TB"};
        for (int i = 0; i < kiloBytes.length; i++) {
            overview.curValue = kiloBytes[i];
            prognose.progValue = kiloBytes[i];
            assertEquals(shown[i], overview + " " + overview.getUnit());
            assertEquals(shown[i], prognose + " " + prognose.getUnit());
        }
    }
}

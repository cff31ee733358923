/*
 * Robolectric tests that pick a SIM country through AppHost and then check how dialled numbers are
 * typed, which directions DCSLocal counts, the schema and upgrade path of DCSSQLiteDB, the
 * key-value store in DCSConfigDataSource, and which changes reach DCSModel listeners. setUp gives
 * every test a German SIM first, and tests that switch country do it inside their own body. The
 * upgrade helper writes an old-format bht_data.db by hand, then lets DCSSQLiteDB open it so the
 * upgrade runs on real rows. Listeners are registered statically, so the listener test removes its
 * own at the end.
 */
package de.privedex.dcs_checker.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.privedex.dcs_checker.AppHost;
import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelConfig;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Number types, the SIM country's rules, the database, the configuration and the listeners. */
@RunWith(RobolectricTestRunner.class)
public class DCSDataRulesTest {
    @Before
    public void setUp() throws Exception {
        // Every test starts from a German SIM country; the asserts below show it is read back as
        // "de".
        AppHost.device("de");
    }

    @Test
    public void germanNumbersAreTypedAndAllOthersAreMobile() throws Exception {
        // Numbers dialled with an international prefix, written as + or 00, to a country other
        // than Germany are typed EXTRA.
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("+43123456"));
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("0033123456"));
        // country codes with a zero or a 4 before a 9: Greece, Turkey, Moscow
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("+302101234567"));
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("00905321234567"));
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("+74951234567"));
        // Mobile numbers count as mobile whether written nationally or after +49.
        assertEquals(DCSConstants.CALL_TYPE_MOBILE, DCSCallNumberType.getType("+491701234567"));
        assertEquals(DCSConstants.CALL_TYPE_MOBILE, DCSCallNumberType.getType("01511234567"));
        // Service ranges such as 0900 and 0180 are EXTRA, unlike ordinary national numbers.
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("0900123456"));
        assertEquals(DCSConstants.CALL_TYPE_EXTRA, DCSCallNumberType.getType("0180512345"));
        // Both the 0800 range and a three-digit emergency number are free.
        assertEquals(DCSConstants.CALL_TYPE_FREECALL, DCSCallNumberType.getType("08001234567"));
        assertEquals(DCSConstants.CALL_TYPE_FREECALL, DCSCallNumberType.getType("110"));
        // A +49 number outside the mobile ranges is typed as wired.
        assertEquals(DCSConstants.CALL_TYPE_WIRED, DCSCallNumberType.getType("+4930123456"));

        // With an Austrian SIM, the same 0900 number that was EXTRA above becomes MOBILE, because
        // the German rules no longer apply.
        AppHost.device("at");
        assertEquals(DCSConstants.CALL_TYPE_MOBILE, DCSCallNumberType.getType("0900123456"));
    }

    @Test
    public void simCountryDecidesWhatIsCountedAndTheSearch() throws Exception {
        DCSLocal local = DCSLocal.getInstance();
        assertEquals("de", local.getSimCountry());
        // With a German SIM only outgoing SMS and calls are counted, and the search button is
        // shown.
        assertFalse(local.countIncommingSMS() || local.countIncommingCall());
        assertTrue(local.countOutgoingSMS() && local.countOutgoingCall() && local.showSearchButton());

        // The country is given in upper case here but read back in lower case, so the comparison
        // does not depend on case.
        AppHost.device("AT");
        // The instance is fetched again after the switch before its answers are checked.
        local = DCSLocal.getInstance();
        assertEquals("at", local.getSimCountry());
        assertTrue(local.countIncommingSMS() && local.countIncommingCall());
        assertFalse(local.showSearchButton());
    }

    @Test
    public void databaseIsCreatedAtVersionFive() {
        SQLiteDatabase db = new DCSSQLiteDB().getWritableDatabase();
        assertEquals(5, db.getVersion());
        // Arrays.toString of the column names gives this exact order, so a new or reordered column
        // fails the test.
        assertEquals("[_id, time_base, inet, sms, sms_in, mobile, mobile_in, wired, wired_in, call, call_in, extra, extra_in]",
                columns(db, "collect_data"));
        assertEquals("[_id, identifier, config_value]", columns(db, "configuration"));
        db.close();
    }

    @Test
    public void oldDatabasesAreUpgradedStepByStep() {
        // version 1: no call column; its upgrade sums mobile and wired, clears inet and adds the rest
        assertEquals("0|5|0|1", upgrade(1, "time_base, inet, sms, mobile, wired, extra", "20260301, 500, 1, 3, 2, 0"));
        // version 3 has the call columns: inet is cleared, the configuration added
        assertEquals("0|9|0|1", upgrade(3, "time_base, inet, sms, sms_in, mobile, mobile_in, wired, wired_in, call, call_in, extra, extra_in",
                "20260301, 500, 1, 0, 3, 0, 2, 0, 9, 0, 0, 0"));
        // version 4 only gains the configuration table
        assertEquals("500|9|0|1", upgrade(4, "time_base, inet, sms, sms_in, mobile, mobile_in, wired, wired_in, call, call_in, extra, extra_in",
                "20260301, 500, 1, 0, 3, 0, 2, 0, 9, 0, 0, 0"));
    }

    /** Writes bht_data.db at pVersion with one row, opens it through the app; gives inet|call|call_in|configuration rows + 1. */
    private static String upgrade(int pVersion, String pColumns, String pValues) {
        // Deleting the file first keeps a database from an earlier test out of the way, so the
        // version set below is the one the upgrade starts from.
        AppHost.app().deleteDatabase("bht_data.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(AppHost.app().getDatabasePath("bht_data.db"), null);
        String[] cols = pColumns.split(", ");
        // Each named column is created as a non-null integer after an autoincrement _id, giving
        // the old table's shape.
        StringBuilder create = new StringBuilder("CREATE TABLE collect_data(_id integer PRIMARY KEY AUTOINCREMENT");
        for (String col : cols)
            create.append(", ").append(col).append(" integer NOT NULL");
        old.execSQL(create.append(")").toString());
        old.execSQL("INSERT INTO collect_data(" + pColumns + ") VALUES (" + pValues + ")");
        // The stored version is what DCSSQLiteDB compares with 5 when it opens the file, so it
        // chooses which upgrade steps run.
        old.setVersion(pVersion);
        // Closing before the app opens the same file lets the app see the finished old database.
        old.close();

        // The key is written before the upgrade; each case expects it back as 1 afterwards.
        DCSConfigDataSource.putLong("upgraded", 1);
        SQLiteDatabase db = new DCSSQLiteDB().getWritableDatabase();
        // The table holds the single row inserted above, so only the first row is read.
        Cursor c = db.rawQuery("SELECT inet, call, call_in FROM collect_data", null);
        c.moveToFirst();
        String res = c.getLong(0) + "|" + c.getLong(1) + "|" + c.getLong(2) + "|" + DCSConfigDataSource.asLong("upgraded", 0);
        c.close();
        assertEquals(5, db.getVersion());
        db.close();
        return res;
    }

    private static String columns(SQLiteDatabase pDB, String pTable) {
        // LIMIT 0 returns no rows but the cursor still carries the column names, so the schema is
        // read without any data.
        Cursor c = pDB.rawQuery("SELECT * FROM " + pTable + " LIMIT 0", null);
        String res = java.util.Arrays.toString(c.getColumnNames());
        c.close();
        return res;
    }

    @Test
    public void configurationInsertsUpdatesAndFallsBackOnBadValues() {
        // Writing the same key twice must replace the value, so asLong returns 7 and not the first
        // value.
        DCSConfigDataSource.putLong("k", 5);
        DCSConfigDataSource.putLong("k", 7);
        assertEquals(7L, (long) DCSConfigDataSource.asLong("k", 0));
        // A value stored as a number reads back as its decimal string.
        assertEquals("7", DCSConfigDataSource.asString("k", null));
        assertEquals("none", DCSConfigDataSource.asString("missing", "none"));

        DCSConfigDataSource.putString("k", "abc");
        // A value that does not parse as a number makes asLong fall back to the given default, 3.
        assertEquals(3L, (long) DCSConfigDataSource.asLong("k", 3));
        DCSConfigDataSource.putString("b", "yes");
        // "yes" does not count as true, so asBool returns false even with a default of true.
        assertFalse(DCSConfigDataSource.asBool("b", true));

        // incLong on a key that does not exist yet starts from 0, so two calls give 2.
        DCSConfigDataSource.incLong("n");
        DCSConfigDataSource.incLong("n");
        assertEquals(2L, (long) DCSConfigDataSource.asLong("n", 0));
        // revert flips the stored flag; on a missing key the first call gives true and the second
        // gives false.
        DCSConfigDataSource.revert("f");
        assertTrue(DCSConfigDataSource.asBool("f", false));
        DCSConfigDataSource.revert("f");
        assertFalse(DCSConfigDataSource.asBool("f", true));
    }

    @Test
    public void listenersHearSettingsAndStoredDaysButNotDuringABulkUpdate() throws Exception {
        List<ContentValues> heard = new ArrayList<>();
        // The listener only records each ContentValues it receives, so heard shows the order and
        // number of notifications.
        DCSModel.DCSModelListener listener = heard::add;
        DCSModel.registerListener(listener);

        DCSModelConfig.set("prmUseIncommingSMS", true);
        // A single set notifies at once, with that key in the values.
        assertEquals(Boolean.TRUE, heard.get(0).getAsBoolean("prmUseIncommingSMS"));
        ContentValues mixed = new ContentValues();
        mixed.put("overviewStartDay", 12);
        mixed.put("aLong", 5L);
        DCSModelConfig.set(mixed);
        assertEquals(12, (int) DCSModelConfig.get("overviewStartDay", 1));
        // The long entry is stored in the same call but left out of what listeners hear.
        assertFalse(heard.get(1).containsKey("aLong"));

        AppHost.day(20260301, 1, 2, 3, 4, 5);
        // The stored day reaches listeners with a call value of 7, which is none of the counts
        // passed in.
        assertEquals(7L, (long) heard.get(2).getAsLong("call"));
        AppHost.day(0, 1, 2, 3, 4, 5);
        // A day with time base 0 sends no notification, so the count stays at 3.
        assertEquals(3, heard.size());

        DCSModelCollectData.startBulkUpdate();
        // During a bulk update the stored day is not passed on, yet the configuration change still
        // is, which takes the count from 3 to 4.
        AppHost.day(20260302, 1, 2, 3, 4, 5);
        DCSModelConfig.set("configMainServiceOn", false);
        assertEquals(4, heard.size());
        DCSModelCollectData.endBulkUpdate();
        // Ending the bulk update sends one notification whose values are empty.
        assertEquals(5, heard.size());
        assertEquals(0, heard.get(4).size());
        // Without this the static registry would keep the listener and its list in later tests.
        DCSModel.unregisterListener(listener);
    }
}

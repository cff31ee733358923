/*
 * Sets up the Android side of the app's Robolectric tests and gives them short ways to drive and
 * read the app. A test calls device first, which grants the permissions, sets the SIM country and
 * clears the app's static state left by earlier tests. It may then install DeviceProvider, seed
 * days with day, start the service with service and the activity with launch. Time moves only when
 * idle or await run the shadowed main looper, so posted work, timers and delivered broadcasts take
 * effect there. stored and day read and write the app's per-day rows through DCSModelCollectData,
 * where time base 0 holds the meta row.
 */
package de.privedex.dcs_checker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.types.DCSLocal;
import de.privedex.dcs_checker.types.DCSSearchHandler;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part in the tests, as Android plays it on a phone: granted permissions, the SIM
 * country, the bound service, the SMS and call-log providers, and the main looper's clock.
 */
public final class AppHost {
    /**
     * Only static helpers; no instance is ever made.
     */
    private AppHost() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new device: all permissions granted, the given SIM country, no settings left over. */
    public static void device(String pSimCountry) throws Exception {
        // All four permissions are granted on every call; a test that wants one missing denies it
        // afterwards, as the activity test does with READ_CALL_LOG.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG);
        // Calling device again, as tests do with "at" after setUp's "de", replaces the country
        // while the permissions stay granted.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimCountryIso(pSimCountry);
        // The app's singletons outlive one test in Robolectric's reused sandbox.
        field(DCSLocal.class, "instance").set(null, null);
        // Clears the very SharedPreferences object DCSModelConfig holds statically, and commit
        // writes synchronously, so settings a test stores next start from empty.
        prefs().edit().clear().commit();
        // so are the model listeners: services and fragments of earlier tests drop out
        DCSSearchHandler search = DCSSearchHandler.getInstance();
        ((java.util.List<?>) field(DCSModel.class, "listeners").get(null)).clear();
        // After the clear the search handler is the only listener, registered again so it keeps
        // receiving model changes as on a fresh start.
        DCSModel.registerListener(search);
    }

    public static SharedPreferences prefs() throws Exception {
        // Read from the private static field so the host can clear the settings store the app
        // itself uses.
        return (SharedPreferences) field(DCSModelConfig.class, "prefs").get(null);
    }

    /** A private field of the app, opened for the host's part. */
    public static Field field(Class<?> pClass, String pName) throws Exception {
        // getDeclaredField finds only fields the class declares itself, not inherited ones, and
        // throws NoSuchFieldException for any other name.
        Field f = pClass.getDeclaredField(pName);
        f.setAccessible(true);
        return f;
    }

    /** Creates the service as Android would on startService and hands its binder to bindService. */
    public static DCSMainService service() {
        Intent intent = new Intent(app(), DCSMainService.class);
        // startCommand(0, 1) runs onStartCommand after create with no flags and start id 1, as a
        // first startService would.
        DCSMainService srv = Robolectric.buildService(DCSMainService.class, intent).create().startCommand(0, 1).get();
        // Without this registration a bindService from the activity would resolve to no service;
        // since the binder comes from srv, the activity and the test share one service instance.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), DCSMainService.class), srv.onBind(intent));
        return srv;
    }

    /** The launcher's start of the app. */
    public static ActivityController<DCSMainActivity> launch(Intent pIntent) {
        // setup runs create, start, postCreate, resume and visible; idle(0) then runs the work
        // those steps posted to the main looper, such as dialogs.
        ActivityController<DCSMainActivity> ctrl = Robolectric.buildActivity(DCSMainActivity.class, pIntent).setup();
        idle(0);
        return ctrl;
    }

    public static ActivityController<DCSMainActivity> launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    public static void idle(long pMillis) {
        // idleFor moves the looper's clock ahead by pMillis and runs everything due by then; the
        // extra idle runs what is due at the new time, including tasks posted meanwhile. With 0
        // only work already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pMillis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list fragment of a page, as the pager and its monitor fragment hold it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(DCSMainActivity pActivity, Class<T> pClass) {
        // Looks two levels deep, the activity's fragments and each one's children, and returns the
        // first child of type pClass; null means no such page has been created yet.
        for (Fragment mon : pActivity.getSupportFragmentManager().getFragments())
            if (mon != null)
                for (Fragment frag : mon.getChildFragmentManager().getFragments())
                    if (pClass.isInstance(frag))
                        return (T) frag;
        return null;
    }

    /** The texts of a list's rows in one view of the row layout. */
    public static String texts(ListView pList, int pId) {
        // A fixed 720 by 2000 px measure and layout makes the list create its row views; without
        // it getChildCount would be 0, and rows beyond 2000 px are not returned.
        pList.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        pList.layout(0, 0, 720, 2000);
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < pList.getChildCount(); i++)
            res.append(i == 0 ? "" : "|").append(((TextView) pList.getChildAt(i).findViewById(pId)).getText());
        return res.toString();
    }

    /** Today's time base with another day of the month, e.g. day 1 of this month. */
    public static long dayOfMonth(int pDay) {
        // Integer division by 100 and multiplying back zeroes the last two decimal digits of the
        // time base, which pDay then fills.
        return DCSTimeBase.get() / 100 * 100 + pDay;
    }

    /** A start day one to four days before today, so the overview period has a few days. */
    public static int startDayBeforeToday() {
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // On day 1 yesterday lies in the previous month, so 28 is taken, which every month has:
        // after a 28-day month that is one day back, after a 31-day month four.
        return today == 1 ? 28 : today - 1;
    }

    public static String string(int pId, Object... pArgs) {
        return app().getString(pId, pArgs);
    }

    /** Runs the main looper until pDone holds, for work on background threads. */
    public static void await(java.util.function.BooleanSupplier pDone) throws InterruptedException {
        // At most 200 rounds of 25 ms real sleep, about 5 s, each advancing the looper 10 ms so
        // results posted from background threads get delivered; on timeout it just returns and the
        // caller's assertion fails.
        for (int i = 0; i < 200 && !pDone.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(10);
        }
    }

    /** The stored day at pTimeBase, or zeros. */
    public static DCSModelCollectData.TCollectData stored(long pTimeBase) throws Exception {
        // Each call opens its own model and closes it after reading, so no handle stays open
        // between reads.
        DCSModelCollectData model = new DCSModelCollectData();
        model.loadByTimeBase(pTimeBase);
        DCSModelCollectData.TCollectData res = model.getData();
        model.close();
        return res;
    }

    /** Stores one day as the receiver does; time base 0 is the meta row of an initialized app. */
    public static void day(long pTimeBase, long pInet, long pSms, long pMobile, long pWired, long pExtra) throws Exception {
        // The incoming fields such as sms_in and mobile_in keep what dataInstance gives them. For
        // the meta row the tests pass levels and marks: inet as the last traffic level, sms and
        // mobile as times of the newest counted message and call.
        DCSModelCollectData model = new DCSModelCollectData();
        DCSModelCollectData.TCollectData data = DCSModelCollectData.dataInstance();
        data.inet = pInet;
        data.sms = pSms;
        data.mobile = pMobile;
        data.wired = pWired;
        data.extra = pExtra;
        model.setData(data);
        model.store(pTimeBase);
        model.close();
    }

    /** The phone's SMS and call-log providers, each a table that takes the app's queries. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * One in-memory database serves both authorities; each authority is also its table's name.
         */
        private SQLiteDatabase db;

        public static DeviceProvider install() {
            DeviceProvider sms = Robolectric.setupContentProvider(DeviceProvider.class, "sms");
            // Robolectric makes a second provider instance; its own database is swapped for the
            // first one's, so both authorities read and write the same tables. The sms instance
            // returned can insert into either.
            Robolectric.setupContentProvider(DeviceProvider.class, "call_log").db = sms.db;
            return sms;
        }

        @Override
        public boolean onCreate() {
            // create(null) opens a database held only in memory; the columns are those the tests
            // insert.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms(date INTEGER, type INTEGER, body TEXT, status INTEGER)");
            db.execSQL("CREATE TABLE call_log(date INTEGER, type INTEGER, number TEXT, duration INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri pUri, String[] pColumns, String pFilter, String[] pArgs, String pOrder) {
            return db.query(pUri.getAuthority(), pColumns, pFilter, pArgs, null, null, pOrder);
        }

        @Override
        public Uri insert(Uri pUri, ContentValues pValues) {
            db.insert(pUri.getAuthority(), null, pValues);
            // The change notification lets the app's content observers fire; the service test
            // relies on it to count a new SMS without any broadcast.
            getContext().getContentResolver().notifyChange(pUri, null);
            return pUri;
        }

        public void sms(long pDate, int pType, String pBody) {
            ContentValues v = new ContentValues();
            v.put("date", pDate);
            v.put("type", pType);
            v.put("body", pBody);
            v.put("status", -1);
            // The trailing slash keeps sms as the authority; query and insert never read the path.
            insert(Uri.parse("content://sms/"), v);
        }

        public void call(long pDate, int pType, String pNumber, long pSeconds) {
            ContentValues v = new ContentValues();
            v.put("date", pDate);
            v.put("type", pType);
            v.put("number", pNumber);
            v.put("duration", pSeconds);
            insert(Uri.parse("content://call_log/calls"), v);
        }

        @Override
        public String getType(Uri pUri) {
            // Only query and insert are backed by the tables; type, delete and update do nothing.
            return null;
        }

        @Override
        public int delete(Uri pUri, String pFilter, String[] pArgs) {
            return 0;
        }

        @Override
        public int update(Uri pUri, ContentValues pValues, String pFilter, String[] pArgs) {
            return 0;
        }
    }
}

/*
 * Tests how the app collects its daily counts and acts on them, on a Robolectric device with a
 * German SIM, an in-memory SMS and call log and shadowed mobile traffic counters. Each test seeds
 * the meta row at time base 0 and day rows, triggers collection by starting the service, sending
 * its action broadcasts or phone-state changes, or advancing the looper, and reads the stored rows
 * back. The meta row holds the last traffic level and the marks of the newest counted SMS and
 * call, which decide what a later run counts again. Further tests check that boot and the app's
 * own update start the service only when it is switched on, and which notifications passed limits
 * and rising trends post.
 */
package de.privedex.dcs_checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import de.privedex.dcs_checker.AppHost.DeviceProvider;
import de.privedex.dcs_checker.fragments.OverviewFragment;
import de.privedex.dcs_checker.models.DCSModelCollectData.TCollectData;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.receiver.DCSBootCompletedReceiver;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

/** Collecting data: first run, the service's triggers, boot start, limit notifications. */
@RunWith(RobolectricTestRunner.class)
public class DCSCollectTest {
    /**
     * A new char array is all '\0', so the replace gives 200 'x' characters; sent, it counts as 2
     * SMS in the first-run test, and one character more still counts as 2 in the marks test.
     */
    private static final String TEXT_200 = new String(new char[200]).replace('\0', 'x');

    private DeviceProvider device;
    private long now;
    /**
     * now and today are taken once in setUp, so all seeded rows and provider entries refer to the
     * same instant and day.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
        device = DeviceProvider.install();
        now = System.currentTimeMillis();
        today = DCSTimeBase.get();
        ShadowTrafficStats.setMobileRxBytes(0);
        // Mobile traffic starts at 0, so only a test's own traffic call moves it.
        ShadowTrafficStats.setMobileTxBytes(0);
    }

    private static void traffic(int pKiloBytes) {
        // Rx and Tx add up to exactly pKiloBytes * 1024 bytes: traffic(4096) gives 4,193,304 +
        // 1,000 = 4,194,304 bytes, read back as 4096 kB. The product is int arithmetic, so values
        // above 2,097,151 kB would overflow.
        ShadowTrafficStats.setMobileRxBytes(pKiloBytes * 1024 - 1000);
        ShadowTrafficStats.setMobileTxBytes(1000);
    }

    private static void send(String pAction) {
        OreoCompatBroadcast.sendBroadcast(AppHost.app(), new Intent(pAction));
        // idle(0) delivers the broadcast and runs its work, so stored rows can be read right
        // after.
        AppHost.idle(0);
    }

    @Test
    public void firstRunCollectsEverythingAndSwitchesTheServiceOn() throws Exception {
        // No meta row exists yet, so this is a first run and the whole 4096 kB count for today.
        traffic(4096);
        device.sms(now - 1000, Sms.MESSAGE_TYPE_SENT, TEXT_200);
        device.sms(now - 900, Sms.MESSAGE_TYPE_INBOX, "hallo");
        // Outgoing 61 s stores 2 mobile minutes and 60 s 1 wired minute, so calls are counted in
        // started minutes.
        device.call(now - 800, Calls.OUTGOING_TYPE, "01511234567", 61);
        device.call(now - 700, Calls.OUTGOING_TYPE, "030123456", 60);
        device.call(now - 600, Calls.INCOMING_TYPE, "030123456", 600);
        DCSMainService service = AppHost.service();
        DCSMainActivity activity = AppHost.launch().get();

        TCollectData day = AppHost.stored(today);
        assertEquals(4096, day.inet);
        assertEquals(2, day.sms);
        // With a German SIM the inbox message and the incoming call are not counted: sms_in and
        // wired_in stay 0.
        assertEquals(0, day.sms_in);
        assertEquals(2, day.mobile);
        assertEquals(1, day.wired);
        assertEquals(0, day.wired_in);
        // The meta row keeps the traffic level, the time of the counted sent SMS and that of the
        // newest call, the uncounted incoming one at now - 600.
        TCollectData meta = AppHost.stored(0);
        assertEquals(4096, meta.inet);
        assertEquals(now - 1000, meta.sms);
        assertEquals(now - 600, meta.mobile);
        assertTrue(DCSModelConfig.get("configMainServiceOn", false));
        assertEquals(DCSMainService.STATUS_SERVICE_ON, service.statusServiceHandler());
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        // The overview rows are data, calls and SMS: 4096 kB shown as 4 MB, 2 + 1 minutes as 3,
        // and 2 SMS.
        assertEquals("4|3|2", AppHost.texts(AppHost.page(activity, OverviewFragment.class).getListView(), R.id.ovItemAverage));
    }

    @Test
    public void serviceCollectsOnItsTimerAfterCallsAndOnNewSms() throws Exception {
        // Meta row: traffic level 1000 kB, SMS mark 5 s ago, no call mark.
        AppHost.day(0, 1000, now - 5000, 0, 0, 0);
        DCSModelConfig.set("configMainServiceOn", true);
        DCSMainService service = AppHost.service();
        // Started while switched on, the service runs in the foreground with its started text.
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(AppHost.string(R.string.app_ServiceStarted), foreground.extras.getString(Notification.EXTRA_TEXT));

        traffic(3000);
        AppHost.idle(5000);
        // 3000 kB against the stored level of 1000 gives 2000 for today once the service's timer
        // has run within 5 s.
        assertEquals(2000, AppHost.stored(today).inet);
        assertTrue(service.statusLastServiceRun() > 0);

        // a dialled call: OFFHOOK after IDLE, then IDLE
        device.call(now - 100, Calls.OUTGOING_TYPE, "01701234567", 125);
        // These broadcasts stand in for the system's; sent through the app, they reach its
        // registered receivers once the looper runs.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE})
            AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        AppHost.idle(5000);
        // The 125 s call is stored as 3 mobile minutes.
        assertEquals(3, AppHost.stored(today).mobile);

        device.sms(now - 50, Sms.MESSAGE_TYPE_SENT, "kurz");
        AppHost.idle(5000);
        // The new sent SMS after the mark counts through the provider's change notification alone;
        // inet stays 2000 because the traffic counters did not move.
        assertEquals(1, AppHost.stored(today).sms);
        assertEquals(2000, AppHost.stored(today).inet);

        DCSModelConfig.set("configMainServiceOn", false);
        // Setting the config off is enough for the service to report off; no stop call is made.
        assertEquals(DCSMainService.STATUS_SERVICE_OFF, service.statusServiceHandler());
    }

    @Test
    public void bootAndOwnUpdateStartTheServiceWhenItIsSwitchedOn() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        AppHost.app().sendBroadcast(boot);
        AppHost.idle(0);
        // After device the service is switched off, so boot starts nothing.
        assertNull(shadowOf(AppHost.app()).getNextStartedService());

        DCSModelConfig.set("configMainServiceOn", true);
        AppHost.app().sendBroadcast(boot);
        AppHost.idle(0);
        // getNextStartedService also takes the intent off Robolectric's queue, so the later null
        // checks see only new starts.
        assertEquals(DCSMainService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());

        // Robolectric's manifest filters take no data scheme: the system's delivery is done by hand
        DCSBootCompletedReceiver receiver = new DCSBootCompletedReceiver();
        // An update of another package starts nothing; only the app's own package name in the data
        // URI does.
        receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:org.example.other")));
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        receiver.onReceive(AppHost.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:de.privedex.dcs_checker")));
        assertEquals(DCSMainService.class.getName(), shadowOf(AppHost.app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * 100 SMS, 600,000 kB and 300 s of calls today against the own SMS limit pLimit, the call limit
     * left empty; the service's check runs 15 s after its start.
     */
    private Notification smsAgainstLimit(long pLimit) throws Exception {
        // The overview period starts one to four days back, so today's counts fall into it.
        DCSModelConfig.set("overviewStartDay", AppHost.startDayBeforeToday());
        DCSConfigDataSource.putBool("config_UseMyOverview", true);
        DCSConfigDataSource.putLong("config_MyMaxSMS", pLimit);
        DCSConfigDataSource.putString("config_MyMaxCall", "");
        // Meta marks at now leave no newer SMS or call to find, so the counts stay exactly the
        // seeded ones.
        AppHost.day(0, 0, now, now, 0, 0);
        AppHost.day(today, 600000, 100, 300, 0, 0);
        DCSModelConfig.set("configMainServiceOn", true);
        AppHost.service();
        // 16 s runs past the check at 15 s.
        AppHost.idle(16000);
        // Looks up id "sms".hashCode() + 1; if nothing was posted under that id the result is null
        // and the caller fails.
        return shadowOf(AppHost.app().getSystemService(NotificationManager.class)).getNotification("sms".hashCode() + 1);
    }

    /** The inbox lines of pNote under its big title "Hinweise:". */
    private static Set<String> lines(Notification pNote) {
        // Every test that reads the lines also checks the big title this way.
        assertEquals("Hinweise:", pNote.extras.getString(Notification.EXTRA_TITLE_BIG));
        Set<String> result = new HashSet<>();
        for (CharSequence line : pNote.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))
            result.add(line.toString());
        return result;
    }

    private static Set<String> lines(String... pLines) {
        return new HashSet<>(Arrays.asList(pLines));
    }

    @Test
    public void passedLimitPostsANotificationThatOpensTheOverkillDialog() throws Exception {
        DCSConfigDataSource.putLong("config_Version", 3);
        // A data limit of 500 * 1024 = 512,000 kB lies below today's 600,000 kB, so data is over
        // its limit as well as SMS.
        DCSConfigDataSource.putLong("config_MyMaxData", 500 * 1024);
        Notification note = smsAgainstLimit(10);
        assertEquals(AppHost.string(R.string.overkill_content2), note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(lines("Daten", "SMS"), lines(note));
        // Two passed limits give overkill_content2 and two lines, with 2 stored under
        // config_OverkillDate.Out.Size.
        assertEquals(2L, (long) DCSConfigDataSource.asLong("config_OverkillDate.Out.Size", 0));

        // The notification tap is replayed by launching its saved intent; prmOverkill marks sms
        // and has no call entry because the call limit is empty.
        Intent tap = shadowOf(note.contentIntent).getSavedIntents()[0];
        Bundle overkill = tap.getBundleExtra("prmOverkill");
        assertTrue(overkill.getBoolean("sms"));
        assertFalse(overkill.containsKey("call"));
        DCSMainActivity activity = AppHost.launch(tap).get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragMainView)).getCurrentItem());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        // The activity opens on page 1 and shows a dialog naming the limit of 10 SMS.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("10 SMS"));
    }

    @Test
    public void risingTrendBelowTheLimitPostsTheTrendNotification() throws Exception {
        // A limit of 100 is not passed by 100 SMS, so the trend text is posted instead, with all
        // three kinds rising, and its tap intent only selects page 1.
        Notification note = smsAgainstLimit(100);
        assertEquals(AppHost.string(R.string.overkill_content), note.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(lines("Daten stark erhöht", "SMS stark erhöht", "Telefonie stark erhöht"), lines(note));
        assertEquals(1L, (long) DCSConfigDataSource.asLong("config_OverkillDate", 0));
        Intent tap = shadowOf(note.contentIntent).getSavedIntents()[0];
        assertEquals(1, tap.getIntExtra("prmStartPage", 0));
        assertFalse(tap.hasExtra("prmOverkill"));
    }

    @Test
    public void incomingCallIsCollectedWhereItCounts() throws Exception {
        // With "at" as SIM country incoming calls count: the 90 s call is stored as 2 minutes in
        // mobile_in.
        AppHost.device("at");
        AppHost.day(0, 0, now, now - 5000, 0, 0);
        DCSModelConfig.set("configMainServiceOn", true);
        AppHost.service();
        device.call(now - 100, Calls.INCOMING_TYPE, "+43123456", 90);
        // RINGING then OFFHOOK is an answered incoming call; collection runs before IDLE arrives.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK})
            AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        AppHost.idle(5000);
        assertEquals(2, AppHost.stored(today).mobile_in);
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        AppHost.idle(0);
    }

    @Test
    public void inetCountsTheDifferenceAnOverflowOrSpreadsTheTotalAfterAReboot() throws Exception {
        AppHost.day(0, 5000, 0, 0, 0, 0);
        AppHost.day(today, 700, 0, 0, 0, 0);
        traffic(6000);
        send(DCSMainService.ACTION_INET);
        // Stored level 5000 and 700 for today: 6000 kB give 700 + (6000 - 5000) = 1700.
        assertEquals(1700, AppHost.stored(today).inet);
        // a counter below the stored level restarted: all of it counts
        traffic(300);
        send(DCSMainService.ACTION_INET);
        // The level is 6000 now, and 300 lies below it, so all 300 count: 1700 + 300 = 2000, and
        // 300 becomes the new level.
        assertEquals(2000, AppHost.stored(today).inet);
        assertEquals(300, AppHost.stored(0).inet);

        // no level stored: the total since boot, 2.5 days ago, spreads over three days
        AppHost.day(0, 0, 0, 0, 0, 0);
        AppHost.day(today, 100, 0, 0, 0, 0);
        // The clock moves 60 hours, so the day read back below is later than setUp's today; the
        // 1000 kB come back as 400, 300 and 300 over that day and the two before it.
        ShadowSystemClock.advanceBy(Duration.ofHours(60));
        traffic(1000);
        send(DCSMainService.ACTION_INET);
        Calendar cal = Calendar.getInstance();
        assertEquals(400, AppHost.stored(DCSTimeBase.get(cal)).inet);
        cal.add(Calendar.DATE, -1);
        assertEquals(300, AppHost.stored(DCSTimeBase.get(cal)).inet);
        cal.add(Calendar.DATE, -1);
        assertEquals(300, AppHost.stored(DCSTimeBase.get(cal)).inet);
    }

    @Test
    public void smsAndCallMarksCountEachMessageAndCallOnce() throws Exception {
        // Meta marks 10 s ago for SMS and calls, traffic level 1.
        AppHost.day(0, 1, now - 10000, now - 10000, 0, 0);
        device.sms(now - 20000, Sms.MESSAGE_TYPE_SENT, "alt");
        device.sms(now - 300, Sms.MESSAGE_TYPE_SENT, TEXT_200 + "x");
        device.sms(now - 200, Sms.MESSAGE_TYPE_INBOX, "nicht gezählt");
        send(DCSMainService.ACTION_SMS);
        send(DCSMainService.ACTION_SMS);
        // The SMS before the mark and the inbox one are not counted, the 201-character one counts
        // as 2, and the second run adds nothing.
        assertEquals(2, AppHost.stored(today).sms);
        // the mark stays on the newest counted message
        assertEquals(now - 300, AppHost.stored(0).sms);

        device.call(now - 20000, Calls.OUTGOING_TYPE, "01511234567", 600);
        device.call(now - 300, Calls.OUTGOING_TYPE, "+4930123456", 59);
        device.call(now - 250, Calls.OUTGOING_TYPE, "+43123456", 120);
        device.call(now - 200, Calls.OUTGOING_TYPE, "08001234567", 300);
        device.call(now - 150, Calls.OUTGOING_TYPE, "01511234567", 0);
        device.call(now - 100, Calls.INCOMING_TYPE, "01511234567", 300);
        send(DCSMainService.ACTION_CALL);
        send(DCSMainService.ACTION_CALL);
        TCollectData day = AppHost.stored(today);
        assertEquals(0, day.mobile);
        assertEquals(0, day.mobile_in);
        assertEquals(1, day.wired);
        // The 59 s call to +4930123456 gives 1 wired minute and the 120 s call to +43123456 the 2
        // of extra; the 0 s call, the 0800 call, the incoming call and the one before the mark add
        // nothing.
        assertEquals(2, day.extra);
        // the call mark moves to the newest call, counted or not
        assertEquals(now - 100, AppHost.stored(0).mobile);
    }
}

/*
 * Exercises three flows of the app under Robolectric, each starting from the locale, service and
 * stored-day state that setUp prepares through AppHost. The tariff search opens a dialog whose
 * choice starts either a mail chooser or a browser intent; both carry a URL signed with SHA-256.
 * An uncaught exception goes to the application's handler, which writes a log to Downloads, passes
 * the throwable on and starts the send-log activity; that activity then mails the log or closes.
 * The last-days tab lists stored days newest first and picks up a newly stored day while it is
 * open.
 */
package de.privedex.dcs_checker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import de.privedex.dcs_checker.fragments.LastDaysFragment;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tariff search, crash report and the list of the last 30 days. */
@RunWith(RobolectricTestRunner.class)
public class SearchCrashLastDaysTest {
    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
        AppHost.service();
        AppHost.day(0, 0, 0, 0, 0, 0);
    }

    /** Opens the search from the prognosis page and picks pButton; gives the intent started. */
    private static Intent search(DCSMainActivity pActivity, int pButton) {
        // A click opens the choice dialog, which is taken as the latest dialog shown, so nothing
        // else may open a dialog in between. getNextStartedActivity removes the intent from
        // Robolectric's queue, so each call sees only the activity its own click started, or null.
        pActivity.findViewById(R.id.layoutButtonSearch).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(pButton).performClick();
        return shadowOf(pActivity).getNextStartedActivity();
    }

    @Test
    public void tariffSearchSendsTheSignedPrognosisByMailOrOpensItOnline() throws Exception {
        // a full month: 30 days, the values on the first
        AppHost.day(AppHost.dayOfMonth(1), 2048, 5, 10, 4, 2);
        // Days two to thirty are stored with zeros, so the month is complete and the values from
        // day one are the only non-zero ones.
        for (int d = 2; d <= 30; d++)
            AppHost.day(AppHost.dayOfMonth(d), 0, 0, 0, 0, 0);
        DCSMainActivity activity = AppHost.launch().get();

        Intent chooser = search(activity, R.id.rbtn_sendemail);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Captures the signature as 64 upper-case hex digits, the value string d and the numeric
        // t. tz and l may hold any text.
        Matcher url = Pattern.compile("http://127\\.0\\.0\\.1:8766/search\\?s=([0-9A-F]{64})&d=([0-9:]+)&t=([0-9]+)&tz=[^&]+&v=1\\.0&l=\\S+").matcher(text);
        assertTrue(text, url.find());
        assertEquals("2048:5:14:10:4:2", url.group(2));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // Recomputes the signature as SHA-256 over "1.0", then t, then d, then the seed string.
        // BigInteger with sign 1 keeps the digest positive, and %064X pads it back to 64 digits
        // when it has leading zeros.
        String signum = String.format("%064X", new BigInteger(1, sha.digest(("1.0" + url.group(3) + url.group(2) + "YOUR_SEARCH_SEED").getBytes())));
        assertEquals(signum, url.group(1));
        assertTrue(text.contains(AppHost.string(R.string.txt_impressum_email)));

        // a stored day drops the cached values
        AppHost.day(AppHost.dayOfMonth(2), 0, 7, 0, 0, 0);
        // Day two now holds 7, so the second field of d grows from 5 to 12 (5 + 7). That only
        // happens if the values cached for the first search were dropped and summed again.
        Intent online = search(activity, R.id.rbtn_checkonline);
        assertEquals(Intent.ACTION_VIEW, online.getAction());
        assertTrue(online.getDataString().contains("&d=2048:12:14:10:4:2&"));

        // With checkActivities on, Robolectric refuses intents that no activity resolves, so both
        // choices end in their not-found toast instead of starting anything.
        shadowOf(AppHost.app()).checkActivities(true);
        search(activity, R.id.rbtn_checkonline);
        assertEquals(AppHost.string(R.string.msg_BrowserNotFound), ShadowToast.getTextOfLatestToast());
        search(activity, R.id.rbtn_sendemail);
        assertEquals(AppHost.string(R.string.msg_EMailClientNotFound), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uncaughtExceptionWritesTheLogAndOffersToMailIt() throws Exception {
        // A one-element array lets the lambda hand the throwable back to the test.
        Throwable[] handedOn = new Throwable[1];
        // Replaces the application's private androidDefaultUEH by reflection, so the handed-on
        // throwable is recorded and does not end the test run.
        AppHost.field(DCSApplication.class, "androidDefaultUEH").set(AppHost.app(), (Thread.UncaughtExceptionHandler) (t, e) -> handedOn[0] = e);
        IllegalStateException crash = new IllegalStateException("kaputt");
        // Calls the process default handler directly, which is the one the application installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, handedOn[0]);
        Intent sendLog = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("privedex.de.dcs_checker.SEND_LOG", sendLog.getAction());
        File log = new File(sendLog.getStringExtra("prmLogFileName"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), log.getParentFile());
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log starts with the throwable's toString and then its first stack frame, each line
        // ending in a newline.
        assertTrue(text.startsWith("java.lang.IllegalStateException: kaputt\n" + crash.getStackTrace()[0] + "\n"));

        // Starts the send-log activity with the same intent, so it reads the log path from
        // prmLogFileName.
        DCSSendLogActivity activity = Robolectric.buildActivity(DCSSendLogActivity.class, sendLog).setup().get();
        activity.findViewById(R.id.rbtn_checkCrashEmail).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{AppHost.string(R.string.txt_CrashreportMailTo)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("DCS-Checker - Fehlerbericht", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nApp version: 1.3\n"));
        assertEquals(Uri.parse("file://" + log), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());

        // Builds a new instance, because the first one is already finishing after the mail choice.
        activity = Robolectric.buildActivity(DCSSendLogActivity.class, sendLog).setup().get();
        activity.findViewById(R.id.rbtn_checkCrashClose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lastDaysPageListsTheStoredDaysNewestFirstAndRequeries() throws Exception {
        // cal moves back step by step: before is two days ago, earlier is seven days ago, and the
        // last row lies 47 days back, outside the 30 days, so it must not be listed.
        Calendar cal = Calendar.getInstance();
        long today = DCSTimeBase.get(cal);
        cal.add(Calendar.DATE, -2);
        long before = DCSTimeBase.get(cal);
        cal.add(Calendar.DATE, -5);
        long earlier = DCSTimeBase.get(cal);
        cal.add(Calendar.DATE, -40);
        AppHost.day(DCSTimeBase.get(cal), 9, 9, 9, 9, 9);
        AppHost.day(earlier, 512, 0, 1, 2, 3);
        AppHost.day(before, 15360, 3, 10, 5, 1);
        DCSMainActivity activity = AppHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        // Tab 3 holds the last-days page. Idling 1000 ms lets the pager and the list finish before
        // the rows are read.
        bar.selectTab(bar.getTabAt(3));
        AppHost.idle(1000);
        ListView list = AppHost.page(activity, LastDaysFragment.class).getListView();

        // Opening the page once raises its view counter in config_PageViews.LastDays to 1.
        assertEquals(1L, (long) DCSConfigDataSource.asLong("config_PageViews.LastDays", 0));
        assertEquals(DCSTimeBase.get(before) + "|" + DCSTimeBase.get(earlier), AppHost.texts(list, R.id.ldItemTimeBase));
        // Inet is stored in kB: 15360 prints as "15.0MB", while 512 stays "512kB". Each column
        // lists the newest day first.
        assertEquals("15.0MB|512kB 3|0 10|1 5|2 1|3", AppHost.texts(list, R.id.ldItemInet) + " " + AppHost.texts(list, R.id.ldItemSMS) + " "
                + AppHost.texts(list, R.id.ldItemMobile) + " " + AppHost.texts(list, R.id.ldItemWired) + " " + AppHost.texts(list, R.id.ldItemExtra));

        // stored as the receiver does: the model tells the activity, which hands it to the pages
        AppHost.day(today, 2048, 0, 0, 0, 0);
        // Storing today while the page is open puts it at the top without selecting the tab again.
        assertEquals(DCSTimeBase.get(today) + "|" + DCSTimeBase.get(before) + "|" + DCSTimeBase.get(earlier), AppHost.texts(list, R.id.ldItemTimeBase));
        assertEquals("2,048kB|15.0MB|512kB", AppHost.texts(list, R.id.ldItemInet));
    }
}

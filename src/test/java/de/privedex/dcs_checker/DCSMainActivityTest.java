/*
 * Tests the main activity under Robolectric with a German SIM and a started, bound service: its
 * four tabs and pager, the permission and new-release checks at launch, the prognosis and overview
 * pages with their option dialogs, the snackbars, the options menu and the imprint. Each test
 * seeds settings or day rows through AppHost and DCSConfigDataSource before launch, because the
 * pages read them while being created, then drives the UI by tab selection, clicks and dialog
 * buttons. Results are read back from views, dialogs, toasts and stored settings. The service's
 * timer ticks only when the looper is advanced, so snackbars from the service appear after idle.
 */
package de.privedex.dcs_checker;

import static de.privedex.dcs_checker.AppHost.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.text.format.DateFormat;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.privedex.dcs_checker.fragments.OverviewFragment;
import de.privedex.dcs_checker.fragments.PrognoseFragment;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.models.DCSModelOverview;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DCSMainActivityTest {
    /**
     * The instance bindService hands to the activity, so its status reflects the activity's menu
     * actions.
     */
    private DCSMainService service;

    @Before
    public void setUp() throws Exception {
        AppHost.device("de");
        service = AppHost.service();
    }

    @Test
    public void launcherShowsFourTabsAndPrognosisRows() {
        DCSMainActivity activity = AppHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();

        assertEquals(4, bar.getTabCount());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Titles come from each tab's custom view and are joined with a trailing space; each
            // tab must also show an icon drawable.
            titles.append(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.txtNavTabIcon)).getText()).append(' ');
            assertNotNull(((ImageView) bar.getTabAt(i).getCustomView().findViewById(R.id.imageNavTabIcon)).getDrawable());
        }
        assertEquals("Prognose Übersicht Mehr 30 Tage ", titles.toString());

        // The prognosis page is loaded at launch, so it is found without selecting a tab.
        PrognoseFragment prognose = AppHost.page(activity, PrognoseFragment.class);
        assertEquals("Daten|Telefonie|SMS", AppHost.texts(prognose.getListView(), R.id.progItemIName));
    }

    @Test
    public void tabsAndPagerStayInStepAndCountPageViews() {
        DCSMainActivity activity = AppHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.fragMainView);

        bar.selectTab(bar.getTabAt(1));
        // Selecting a tab moves the pager, and moving the pager selects the tab.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, bar.getSelectedNavigationIndex());
        pager.setCurrentItem(1);
        // The overview was viewed by the tab selection and by setCurrentItem(1), giving 2; the
        // third page once.
        assertEquals(2L, (long) DCSConfigDataSource.asLong("config_PageViews.Overview", 0));
        assertEquals(1L, (long) DCSConfigDataSource.asLong("config_PageViews.More", 0));
    }

    @Test
    public void missingPermissionsOpenTheAppSettingsInsteadOfTheReleaseCheck() {
        // Denying only the call log fails the check; the settings screen opens for this package
        // and config_Version stays 0.
        shadowOf(AppHost.app()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        DCSMainActivity activity = AppHost.launch().get();

        assertEquals(string(R.string.msg_grant_all_permissions), ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:de.privedex.dcs_checker", settings.getDataString());
        assertEquals(0L, (long) DCSConfigDataSource.asLong("config_Version", 0));
    }

    @Test
    public void newReleaseListsTheChangesSinceTheStoredVersion() {
        DCSConfigDataSource.putLong("config_Version", 1);
        DCSConfigDataSource.putLong("config_MarketLaunch", 4);
        DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", 60);
        AppHost.launch();

        ListView changes = ShadowDialog.getLatestDialog().findViewById(R.id.list_newversion_Versions);
        // From stored version 1 the dialog lists the two changes after it and the version becomes
        // 3; config_MarketLaunch is reset to 0 and config_SnackEnjoyPeriod goes from 60 to 180.
        assertEquals(2, changes.getAdapter().getCount());
        assertEquals("Hinweise bei überschrittenen Limits", changes.getAdapter().getItem(0));
        assertEquals("Übersicht mit eigenen Limits", changes.getAdapter().getItem(1));
        assertEquals(3L, (long) DCSConfigDataSource.asLong("config_Version", 0));
        assertEquals(0L, (long) DCSConfigDataSource.asLong("config_MarketLaunch", -1));
        assertEquals(180L, (long) DCSConfigDataSource.asLong("config_SnackEnjoyPeriod", 0));
    }

    @Test
    public void prognosisPageShowsTheComputedRowsAndOpensItsOptions() throws Exception {
        AppHost.day(0, 0, 0, 0, 0, 0);
        // ten days of this month: 2048 kB and 45 minutes on the first, 10 SMS each
        AppHost.day(AppHost.dayOfMonth(1), 2048, 10, 30, 15, 0);
        for (int d = 2; d <= 10; d++)
            AppHost.day(AppHost.dayOfMonth(d), 0, 10, 0, 0, 0);
        DCSMainActivity activity = AppHost.launch().get();
        ListView rows = AppHost.page(activity, PrognoseFragment.class).getListView();

        // a month of ten days is extrapolated: 100 SMS give 167
        assertEquals("4|75|167", AppHost.texts(rows, R.id.progItemPrognose));
        // The other rows scale alike: 2048 kB (2 MB) show as 4 and 45 minutes as 75.
        assertEquals("MB|Min.|SMS", AppHost.texts(rows, R.id.progItemUnit));
        assertEquals(string(R.string.txt_progDescriptionTitle), ((TextView) activity.findViewById(R.id.monitorDescriptionCaption)).getText());
        assertEquals(string(R.string.txt_progDescriptionTextLow), ((TextView) activity.findViewById(R.id.monitorDescriptionText)).getText());
        // The search button is there with a German SIM; the next test shows it missing for "at".
        assertNotNull(activity.findViewById(R.id.layoutButtonSearch));

        // Clicking row 1, calls, opens the prognosis options dialog.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Dialog options = ShadowDialog.getLatestDialog();
        assertNotNull(options.findViewById(R.id.textOptPrognoseDesc));
        // a German SIM counts no incoming SMS or calls, so neither choice is offered
        assertNull(options.findViewById(R.id.chkOptPrognoseIncommingSMS));
        assertNull(options.findViewById(R.id.chkOptPrognoseIncommingCall));
        options.dismiss();

        activity.findViewById(R.id.layoutPrognoseDescription).performClick();
        // The description opens a second, separate dialog.
        assertTrue(ShadowDialog.getLatestDialog() != options && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void prognosisOptionsStoreIncomingChoicesOutsideGermany() throws Exception {
        AppHost.device("at");
        DCSMainActivity activity = AppHost.launch().get();
        // With "at" there is no search button, and the options offer the incoming choices.
        assertNull(activity.findViewById(R.id.layoutButtonSearch));

        activity.findViewById(R.id.layoutPrognoseDescription).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        ((CheckBox) options.findViewById(R.id.chkOptPrognoseIncommingSMS)).performClick();
        // One click stores prmUseIncommingSMS at once; the call choice stays false.
        assertTrue(DCSModelConfig.get("prmUseIncommingSMS", false));
        assertFalse(DCSModelConfig.get("prmUseIncommingCall", false));
    }

    @Test
    public void overviewPageShowsSumsSinceTheStartDayAndSavesItsOptionsOnBack() throws Exception {
        AppHost.day(0, 0, 0, 0, 0, 0);
        AppHost.day(AppHost.dayOfMonth(1), 2048, 3, 10, 5, 0);
        DCSMainActivity activity = AppHost.launch().get();
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        ListView rows = AppHost.page(activity, OverviewFragment.class).getListView();

        // The sums since the start day: 2048 kB as 2 MB, 10 + 5 minutes as 15, and 3 SMS.
        assertEquals("2|15|3", AppHost.texts(rows, R.id.ovItemAverage));
        assertEquals("MB|Min.|SMS", AppHost.texts(rows, R.id.ovItemMetric));
        TextView description = (TextView) activity.findViewById(R.id.overviewDescriptionText);
        assertEquals(string(R.string.txt_ovDescriptionText, DateFormat.format("dd.MM.yyyy", DCSModelOverview.getStartDate())), description.getText());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Dialog options = ShadowDialog.getLatestDialog();
        ((NumberPicker) options.findViewById(R.id.numberPickerStartdayOverview)).setValue(28);
        // This click turns on the own limits, stored as config_UseMyOverview.
        options.findViewById(R.id.configMyOverviewValues).performClick();
        ((EditText) options.findViewById(R.id.ed_inet)).setText("5");
        ((EditText) options.findViewById(R.id.ed_call)).setText("");
        ((EditText) options.findViewById(R.id.ed_sms)).setText("50");
        // Limits are typed in MB, minutes and SMS: 5 MB is stored as 5120 kB and an empty call
        // limit as an empty string.
        options.onBackPressed();

        assertTrue(DCSConfigDataSource.asBool("config_UseMyOverview", false));
        assertEquals(5120L, (long) DCSConfigDataSource.asLong("config_MyMaxData", 0));
        assertEquals("", DCSConfigDataSource.asString("config_MyMaxCall", "unset"));
        assertEquals(50L, (long) DCSConfigDataSource.asLong("config_MyMaxSMS", 0));
        assertEquals(28, (int) DCSModelConfig.get("overviewStartDay", 1));
        // The rows are laid out again before the description is compared with the start date for
        // day 28.
        AppHost.texts(rows, R.id.ovItemAverage);
        assertEquals(string(R.string.txt_ovDescriptionText, DateFormat.format("dd.MM.yyyy", DCSModelOverview.getStartDate())), description.getText());
    }

    @Test
    public void remindersShowTheOverviewAndRateUsSnackbars() {
        DCSModelConfig.set("configMainServiceOn", true);
        AppHost.service();
        DCSMainActivity activity = AppHost.launch().get();
        ActionBar bar = activity.getSupportActionBar();
        // Each round shows the overview and returns to the prognosis; with the selection after the
        // loop the overview is shown four times.
        for (int i = 0; i < 3; i++) {
            bar.selectTab(bar.getTabAt(1));
            bar.selectTab(bar.getTabAt(0));
        }
        bar.selectTab(bar.getTabAt(1));
        AppHost.idle(100);
        // the third view of the overview shows the reminder, the next one at nine
        assertEquals(1L, (long) DCSConfigDataSource.asLong("config_OverviewReminderCount", 0));
        assertEquals(string(R.string.snack_overview), snackbarText(activity));

        // the service's timer ticks after 30 s
        AppHost.idle(30000);
        // After the tick the rate-us snackbar replaces the reminder and config_SnackEnjoyPeriod is
        // stored as 120.
        assertEquals(string(R.string.snack_enjoy, string(R.string.app_name)), snackbarText(activity));
        assertEquals(120L, (long) DCSConfigDataSource.asLong("config_SnackEnjoyPeriod", 0));
    }

    @Test
    public void limitSnackbarFromTheServiceTurnsToTheOverview() throws Exception {
        DCSModelConfig.set("overviewStartDay", AppHost.startDayBeforeToday());
        DCSConfigDataSource.putBool("config_UseMyOverview", true);
        DCSConfigDataSource.putLong("config_MyMaxSMS", 10);
        DCSConfigDataSource.putLong("config_Version", 3);
        DCSConfigDataSource.putLong("config_MarketLaunch", 1);
        AppHost.day(0, 0, 0, 0, 0, 0);
        // Today's 100 SMS exceed the own limit of 10.
        AppHost.day(DCSTimeBase.get(), 0, 100, 0, 0, 0);
        DCSMainActivity activity = AppHost.launch().get();

        // ACTION_TIMER makes the service check at once instead of waiting for its timer.
        AppHost.app().sendBroadcast(new Intent(DCSMainService.ACTION_TIMER));
        AppHost.idle(100);
        assertEquals(string(R.string.overkill_inbox) + " SMS " + string(R.string.overkill_heavy), snackbarText(activity));
        // The snackbar's action switches the pager to the overview at index 1.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.fragMainView)).getCurrentItem());
    }

    @Test
    public void menuSwitchesTheServiceAndOffersOptionsRatingAndImprint() throws Exception {
        DCSMainActivity activity = AppHost.launch().get();
        // The menu is inflated by hand and prepared twice: the overview option is hidden on the
        // prognosis page and shown once tab 1 is selected.
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.dcsmain, menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_OptionOverview).isVisible());
        activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_OptionOverview).isVisible());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_MainService));
        assertTrue(DCSModelConfig.get("configMainServiceOn", false));
        assertEquals(DCSMainService.STATUS_SERVICE_ON, service.statusServiceHandler());
        RoboMenuItem checked = new RoboMenuItem(R.id.action_MainService);
        checked.setChecked(true);
        // An unchecked service item switches the service on, a checked one switches it off.
        activity.onOptionsItemSelected(checked);
        assertEquals(DCSMainService.STATUS_SERVICE_OFF, service.statusServiceHandler());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rateUs));
        // The first rating attempt starts the store intent and counts config_MarketLaunch to 1.
        assertEquals("market://details?id=de.privedex.dcs_checker", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(1L, (long) DCSConfigDataSource.asLong("config_MarketLaunch", 0));
        // With checkActivities on, an intent no activity resolves throws, so the second attempt
        // shows the error toast.
        shadowOf(AppHost.app()).checkActivities(true);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_rateUs));
        assertEquals(string(R.string.msg_err_unable_load_market), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_OptionOverview));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.numberPickerStartdayOverview));
    }

    @Test
    public void imprintShowsStatusAndVersionAndEightLogoTapsDumpTheDays() throws Exception {
        AppHost.day(0, 0, 0, 0, 0, 0);
        AppHost.day(AppHost.dayOfMonth(1), 2048, 3, 10, 5, 0);
        DCSMainActivity activity = AppHost.launch().get();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_Impressum));
        Dialog imprint = ShadowDialog.getLatestDialog();
        assertEquals("1.3", ((TextView) imprint.findViewById(R.id.txtImpressumVersion)).getText());
        // Not active, because the service was never switched on.
        assertEquals(string(R.string.txt_ServiceNotActive), ((TextView) imprint.findViewById(R.id.txtImpressumStatus)).getText());

        // Eight logo taps close the imprint and open a developer dialog; its positive button
        // writes the dump off the main thread, so await polls until the toast appears.
        for (int i = 0; i < 8; i++)
            imprint.findViewById(R.id.imgImpressumLogo).performClick();
        assertFalse(imprint.isShowing());
        AlertDialog developer = (AlertDialog) ShadowDialog.getLatestDialog();
        developer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.await(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast is "dump saved to ", 14 characters, followed by the file path.
        assertEquals("dump saved to ", ShadowToast.getTextOfLatestToast().substring(0, 14));
        File file = new File(ShadowToast.getTextOfLatestToast().substring(14));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        String dump = new String(Files.readAllBytes(file.toPath()));
        // Each day is dumped as a VALUES row; its last value 15 equals the 10 + 5 minutes seeded.
        assertTrue(dump.contains("VALUES (  " + AppHost.dayOfMonth(1) + ",  2048,  3,  10,  5,  0,  15);"));
        // The meta row at time base 0 is dumped too.
        assertTrue(dump.contains("VALUES (  0,"));
    }

    private static String snackbarText(DCSMainActivity pActivity) {
        TextView text = (TextView) pActivity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown, so a missing snackbar fails the equality check instead
        // of throwing.
        return text == null ? null : text.getText().toString();
    }
}

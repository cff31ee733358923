/*
 * Hosts the app's main screen: a ViewPager of fragments paired with action-bar tabs, plus the
 * option, imprint, release-note and debug dialogs. While resumed, the activity registers two
 * broadcast receivers and a model listener, then binds to DCSMainService. It undoes all of these
 * in onPause. Status broadcasts and model changes both go through onStateChange, which adds the
 * service state and hands the values to every DCSFragment. Timer broadcasts drive the rating and
 * notification snackbars. Counters and flags kept in DCSConfigDataSource decide when reminders,
 * release notes and the first-run initialization appear.
 */
package de.privedex.dcs_checker;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import de.privedex.dcs_checker.fragments.DCSFragment;
import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.types.DCSCollectDataSource;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSLocal;
import de.privedex.dcs_checker.types.DCSMainPageAdapter;

import java.io.File;
import java.io.FileWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Implements three listener interfaces: commands sent by fragments, data changes from DCSModel,
 * and action-bar tab selection.
 */
public class DCSMainActivity extends ActionBarActivity
	implements DCSFragment.OnFragmentInteractionListener, DCSModel.DCSModelListener, ActionBar.TabListener {

	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind, so it is null before the
	 * connection arrives. Every reader outside the connection callback checks it for null.
	 */
	private DCSMainService mainService;
	/**
	 * Holds the result of bindService, so unbindService is only called after a bind that
	 * succeeded, and only once.
	 */
	private boolean mainServiceBound = false;
	/**
	 * Set to true only after the notification snackbar has been shown and never reset here, so
	 * that snackbar appears at most once per activity instance.
	 */
	private Boolean mNotificationShowed = false;
	/**
	 * Snackbar tied to the current page. A page change dismisses and drops it. Because
	 * handleNotifications stores its snackbar here too, switching pages also removes the
	 * notification message.
	 */
	private Snackbar mPageSnackbar;
	private Intent srvIntent = null;
	private ViewPager viewPager;
	private View layoutMainRoot;

	private static final int STATE_NORMAL = 0;
	private static final int STATE_INIT = 1;
	private static final int STATE_CLOSED = 2;
	private static final int STATE_START = 3;
	/**
	 * Lifecycle marker. onStart sets START; onResume sets INIT or NORMAL depending on
	 * isInitialized; onPause sets CLOSED; onInitialized sets NORMAL. Only INIT is ever tested, in
	 * onServiceConnected.
	 */
	private int activityState = STATE_CLOSED;

	private final ServiceConnection srvConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName pName, IBinder pService) {
			// The cast assumes the service hands out a DCSServiceBinder; any other binder type
			// would throw ClassCastException here.
			DCSMainService.DCSServiceBinder mService = (DCSMainService.DCSServiceBinder)pService;
			mainService = mService.getService();
			// Only when onResume found no collect records does the activity switch the service
			// handler off and trigger the init broadcast. srvStatus later reacts to the
			// init-completed action by calling onInitialized.
			if ( activityState == STATE_INIT) {
				Log.i(getString(R.string.internal_app_name), "initializing app...");
				mainService.ctrlServiceHandler(DCSMainService.STATUS_SERVICE_OFF);
				mainService.triggerEvent(getString(R.string.action_broadcast_init));
			}
			Log.i(getString(R.string.internal_app_name), "AXMainActivity service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the connection is lost unexpectedly. Clearing the field
			// makes the status readers report the service as not running.
			mainService = null;
			Log.i(getString(R.string.internal_app_name), "AXMainActivity service disconnected");
		}
	};

	/**
	 * onResume registers this receiver for two filters, the status action and the init-completed
	 * action, so both kinds of broadcast arrive in this one method.
	 */
	private final BroadcastReceiver srvStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			String action = pIntent.getAction();
			if (action.equals(getString(R.string.action_broadcast_initcompleted))) {
				// on init completed we need additional initializing
				onInitialized();
				Log.d(getString(R.string.internal_app_name), "DCSMainActivity: init_completed broadcast recieved");
			}
			else {
				// Any action other than init-completed counts as a status update. It is forwarded
				// with null data, and onStateChange then builds fresh values.
				DCSMainActivity.this.onStateChange(null);
				Log.d(getString(R.string.internal_app_name), "DCSMainActivity: status broadcast recieved");
			}
		}
	};

	/**
	 * Because of the short-circuit, the notification snackbar is only tried when the rating
	 * snackbar was not shown, so a single tick shows at most one snackbar.
	 */
	private final BroadcastReceiver srvTimer = new BroadcastReceiver() {
		@Override
		public void onReceive(Context pContext, Intent pIntent) {
			if (!DCSMainActivity.this.handleSnackEnjoy() && !DCSMainActivity.this.handleNotifications())
				Log.d(getString(R.string.internal_app_name), "DCSMainActivity: time broadcast not handled");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		srvIntent = new Intent(this, DCSMainService.class);
		setContentView(R.layout.activity_main);

		layoutMainRoot = findViewById(R.id.layoutMainRoot);
		viewPager = (ViewPager)findViewById(R.id.fragMainView);
		// The adapter is built before the tabs because the tab count, titles and icons all come
		// from it.
		DCSMainPageAdapter pageAdapter = new DCSMainPageAdapter(getSupportFragmentManager());
		final ActionBar actionBar = getSupportActionBar();
		Bundle extras = getIntent().getExtras();
		if (actionBar != null) {
			actionBar.setLogo(R.drawable.dcs_icon);
			actionBar.setDisplayOptions(
				ActionBar.DISPLAY_SHOW_HOME|
				ActionBar.DISPLAY_USE_LOGO|
				ActionBar.DISPLAY_SHOW_TITLE);
			// Creates one tab per adapter page, in page order, so each tab's position equals its
			// page index.
			for (int i = 0; i < pageAdapter.getCount(); i++) {
				actionBar.addTab(createTab(
					actionBar,
					pageAdapter.getPageTitle(i),
					pageAdapter.getPageIcon(i)
				));
			}
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// Page changes select the matching tab and count a page view. onTabSelected moves the
			// pager in the other direction, so the two listeners keep tab and page in step.
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int pPosition) {
					DCSMainActivity.this.handlePageView(pPosition);
					actionBar.setSelectedNavigationItem(pPosition);
				}
			});
		}
		viewPager.setAdapter(pageAdapter);

		// The extra prmStartPage picks the first page and falls back to CURRENT_PAGE. A
		// prmOverkill bundle opens the overkill dialog straight away.
		if (extras != null) {
			viewPager.setCurrentItem(extras.getInt("prmStartPage", DCSConstants.CURRENT_PAGE));
			if (extras.containsKey("prmOverkill"))
				showOverkillInfo(extras.getBundle("prmOverkill"));
		}
		else {
			viewPager.setCurrentItem(DCSConstants.CURRENT_PAGE);
		}

		// ask for missing permissions, otherwise show changes after a release-upgrade
		try {
			// On API 23 and above, if any of the four runtime permissions is missing, the app
			// settings screen opens instead. The release-note check is then skipped for this
			// launch.
			if (Build.VERSION.SDK_INT >= 23) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
					) {
					Toast.makeText(this, R.string.msg_grant_all_permissions, Toast.LENGTH_LONG).show();

					Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:" + getPackageName()));
					myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
					myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivityForResult(myAppSettings, 1);
				}
				else {
					// The stored config_Version defaults to 0, so a fresh install also counts as
					// an upgrade. For example, stored 0 and versionCode 12 call
					// handleNewRelease(12, 0), and every change note up to 12 is listed.
					int packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					long oldVersion = DCSConfigDataSource.asLong("config_Version", 0L);
					if (packageVersion > oldVersion)
						handleNewRelease(packageVersion, oldVersion);
				}
			}
			else {
				// Below API 23 permissions are granted at install time, so only the release-note
				// check runs.
				int packageVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				long oldVersion = DCSConfigDataSource.asLong("config_Version", 0L);
				if (packageVersion > oldVersion)
					handleNewRelease(packageVersion, oldVersion);
			}
		}
		catch (PackageManager.NameNotFoundException exc) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name), "Package-Version not found");
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the user has not enabled the main-service option, the service is unbound and
		// stopped with the activity. Otherwise it keeps running after the activity is gone.
		if (!DCSModelConfig.get("configMainServiceOn", false))
			stopMainService();
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityState = STATE_START;
	}

	/**
	 * Mirrors onResume step by step. unregisterReceiver drops every filter of a receiver, so a
	 * single call also removes both registrations of srvStatus.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unbindMainService();
		unregisterReceiver(srvStatus);
		unregisterReceiver(srvTimer);
		DCSModel.unregisterListener(this);
		activityState = STATE_CLOSED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers and the model listener are registered before binding, so the init-completed
		// broadcast that follows onServiceConnected cannot arrive before srvStatus is listening.
		registerReceiver(srvTimer, new IntentFilter(DCSMainService.ACTION_TIMER));
		registerReceiver(srvStatus, new IntentFilter(DCSMainService.ACTION_STATUS));
		registerReceiver(srvStatus, new IntentFilter(getString(R.string.action_broadcast_initcompleted)));
		DCSModel.registerListener(this);
		// Queries the collect database on every resume. A query failure leaves the activity in
		// INIT, which triggers initialization again once the service connects.
		if (!isInitialized())
			activityState = STATE_INIT;
		else
			activityState = STATE_NORMAL;

		bindToMainService();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dcsmain, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu pMenu) {
		// The checkmark mirrors the stored option, not the service's actual state. The overview
		// option is shown only while the overview page is current.
		pMenu.findItem(R.id.action_MainService).setChecked(DCSModelConfig.get("configMainServiceOn", false));
		pMenu.findItem(R.id.action_OptionOverview).setVisible(viewPager.getCurrentItem() == DCSConstants.PAGE_OVERVIEW);
		return super.onPrepareOptionsMenu(pMenu);
	}

	/**
	 * on init completed we need additional actions.<br/>
	 * <li>set {@link #activityState} to {@link #STATE_NORMAL}</li>
	 * <li>enable main-service on next startup.
	 */
	void onInitialized() {
		activityState = STATE_NORMAL;
		DCSModelConfig.set("configMainServiceOn", true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean res = false;
		// res reports whether the item was handled here; when it stays false, the superclass gets
		// the item.
		switch (item.getItemId()) {
			case R.id.action_MainService:
				// Checkable menu items do not toggle themselves, so isChecked is the state before
				// the tap. An unchecked item means the user is switching the service on, and only
				// that direction checks permissions.
				if (!item.isChecked()) {
					if (Build.VERSION.SDK_INT >= 23) {
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
							) {
							Toast.makeText(this, R.string.msg_grant_all_permissions, Toast.LENGTH_LONG).show();
					
							Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
								Uri.parse("package:" + getPackageName()));
							myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
							myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// The option stays off and res stays false, so the checkmark remains
							// unset until the user grants the permissions and taps again.
							startActivityForResult(myAppSettings, 1);
						}
						else {
							DCSModelConfig.set("configMainServiceOn", !item.isChecked());
							res = true;
						}
					}
					else {
						DCSModelConfig.set("configMainServiceOn", !item.isChecked());
						res = true;
					}
				}
				else {
					// Switching off stores false without any permission check.
					// onPrepareOptionsMenu updates the checkmark the next time the menu is shown.
					DCSModelConfig.set("configMainServiceOn", !item.isChecked());
					res = true;
				}
				break;
			case R.id.action_OptionOverview:
				res = showOptionOverview();
				break;
			case R.id.action_rateUs:
				res = launchMarket();
				break;
			case R.id.action_Impressum:
				res = showImpressum();
				break;
		}
		return (res || super.onOptionsItemSelected(item));
	}

	/** Enable ActionBarOverflowMenu **/
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pEvent) {
		// On devices whose brand is LGE, the menu key-down is consumed so that onKeyUp alone opens
		// the options menu.
		if ((pKeyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
			return true;
		} else {
			return super.onKeyDown(pKeyCode, pEvent);
		}
	}

	/** Enable ActionBarOverflowMenu **/
	@Override
	public boolean onKeyUp(int pKeyCode, @NonNull KeyEvent pEvent) {
		if ((pKeyCode == KeyEvent.KEYCODE_MENU) && ("LGE".equalsIgnoreCase(Build.BRAND))) {
			openOptionsMenu();
			return true;
		} else {
			return super.onKeyUp(pKeyCode, pEvent);
		}
	}

	/**
	 * Both the status receiver (with null) and DCSModel changes end here, so fragments get one
	 * unified update path.
	 */
	void onStateChange(ContentValues pData) {
		if (pData == null)
			// if method called by intent-receiver data is undefined
			// no provider for xchg data yet
			pData = new ContentValues();

		// Puts the two service keys into the caller's ContentValues object itself. Without a bound
		// service, the values are false and 0L.
		pData.put("MainServiceRunning", mainService != null && mainService.statusServiceHandler() == DCSMainService.STATUS_SERVICE_ON);
		pData.put("MainServiceLastRun", mainService != null?  mainService.statusLastServiceRun() : 0L);

		/**
		 * if intent-receiver or activity data changed all fragments must update data if exists
		 */
		for (Fragment frag: getSupportFragmentManager().getFragments()) {
			if (frag instanceof DCSFragment)
				((DCSFragment)frag).onActivityStateChange(pData);
		}
	}

	@Override
	public void onModelDataChange(ContentValues pData) {
		onStateChange(pData);
	}

	@Override
	public void onFragmentInteraction(String pFragment, ContentValues pValues) {
		if (pValues.containsKey("command")) {
			int cmd = pValues.getAsInteger("command");
			switch (cmd) {
				case DCSConstants.CMD_SHOW_OPTION_PROGNOSE:
					showOptionPrognose();
					break;
				case DCSConstants.CMD_SHOW_OPTION_OVERVIEW:
					showOptionOverview();
					break;
				case DCSConstants.CMD_PROG_SET_DESCRIPTION:
					/**
					 * Der prognosen-Text einer Tarif-Gruppe ändert sich.
					 * Update der View-Komponenten auf Main-View
					 */
					Resources res = getResources();

					// The view id is found by name: a prefix such as "tariff" gives
					// "tariffDescriptionCaption". An unknown name yields id 0, no view matches it,
					// and the null checks below skip the update.
					TextView prognoseTitle = (TextView)findViewById(res.getIdentifier(
						pValues.getAsString("prmProgPrefix") + "DescriptionCaption",
						"id", getPackageName()
					));
					TextView prognoseDesc = (TextView)findViewById(res.getIdentifier(
						pValues.getAsString("prmProgPrefix") + "DescriptionText",
						"id", getPackageName()
					));
					if (prognoseTitle != null)
						prognoseTitle.setText(pValues.getAsString("prmProgTitle"));

					if (prognoseDesc != null)
						prognoseDesc.setText(pValues.getAsString("prmProgDescription"));

					break;
				default:
					/**
					 * Unbekannt. Wird ignoriert.
					 */
					break;
			}
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab pTab, FragmentTransaction pFragmentTransaction) {
		// Scrolls smoothly to the tab's page. The pager's page-change listener then counts the
		// page view.
		viewPager.setCurrentItem(pTab.getPosition(),true);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab pTtab, FragmentTransaction pFragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab pTab, FragmentTransaction pFragmentTransaction) {
	}

	public void onLayoutDescriptionClick(View pView) {
		// Opens the dialog that matches the tapped description layout; taps on any other view do
		// nothing.
		switch (pView.getId()) {
			case R.id.layoutOverviewDescription:
				showOptionOverview();
				break;
			case R.id.layoutPrognoseDescription:
				showOptionPrognose();
				break;
		}
	}


	void bindToMainService() {
		// Flags 0 means binding alone does not create the service. startService creates it, and
		// the connection callback follows once it runs. mainServiceBound is already true before
		// that callback arrives.
		mainServiceBound = bindService(srvIntent, srvConnection, 0);
		if (mainServiceBound)
			startService(srvIntent);
	}

	void unbindMainService() {
		// A bind whose connection has not arrived yet is released as well.
		if (mainServiceBound) {
			unbindService(srvConnection);
			mainServiceBound = false;
			// onServiceConnected's counterpart is not called for a deliberate unbind, so the
			// reference is cleared here.
			mainService = null;
		}
	}

	void stopMainService() {
		// Unbinds first because a started service that still has bound clients is not destroyed by
		// stopService.
		unbindMainService();
		stopService(srvIntent);
	}

	private ActionBar.Tab createTab(ActionBar pActionBar, CharSequence pTitle, int pImage) {
		ActionBar.Tab tab = pActionBar.newTab();
		// The tab shows a custom layout whose text and image views are filled from the adapter's
		// title and icon.
		tab.setCustomView(R.layout.layout_navtab);
		tab.setTabListener(this);

		View tabView = tab.getCustomView();
		((TextView)tabView.findViewById(R.id.txtNavTabIcon)).setText(pTitle);
		((ImageView)tabView.findViewById(R.id.imageNavTabIcon)).setImageResource(pImage);

		return tab;
	}

	private void handlePageView(int pPosition) {
		// The counter is incremented and then read back, so pageViews includes this view.
		// CONFIG_PAGEVIEWS needs one key for each page index.
		DCSConfigDataSource.incLong(DCSConstants.CONFIG_PAGEVIEWS[pPosition]);
		long pageViews = DCSConfigDataSource.asLong(DCSConstants.CONFIG_PAGEVIEWS[pPosition], 0L);

		/**
		 * if tab changed, close (and delete!!!) existing message
		 */
		if (mPageSnackbar != null) {
			if (mPageSnackbar.isShown())
				mPageSnackbar.dismiss();
			mPageSnackbar = null;
		}
		// Reminders appear only on the overview page, and only while the user has not switched to
		// their own overview values.
		if (pPosition == DCSConstants.PAGE_OVERVIEW) {
			long reminderCount = DCSConfigDataSource.asLong("config_OverviewReminderCount", 0L);
			/**
			 * calculate reminder-steps: 3, 9, 15, 21...
			 */
			long stepper = (DCSConstants.USE_OVERVIEW_TRIGGER * (1 + reminderCount))
				+ (DCSConstants.USE_OVERVIEW_TRIGGER * reminderCount);
			if (!DCSConfigDataSource.asBool("config_UseMyOverview", false)) {
				// Reminders stop once the count exceeds USE_OVERVIEW_GIVE_UP, and become
				// indefinite once it exceeds USE_OVERVIEW_PERMANENT.
				if (reminderCount <= DCSConstants.USE_OVERVIEW_GIVE_UP
					&& (pageViews % stepper) == 0) {
					// after 3 reminders the message stays until it is dismissed
					int snackDuration = reminderCount > DCSConstants.USE_OVERVIEW_PERMANENT
						? Snackbar.LENGTH_INDEFINITE
						: Snackbar.LENGTH_LONG;
					// The count rises before the snackbar is shown, so the next step is larger
					// even if the user ignores this one.
					DCSConfigDataSource.incLong("config_OverviewReminderCount");
					mPageSnackbar = Snackbar.make(
						layoutMainRoot,
						getString(R.string.snack_overview),
						snackDuration)
						.setAction(R.string.snack_overview_action,
							new View.OnClickListener() {
								@Override
								public void onClick(View pView) {
									showOptionOverview();
								}
							});
					mPageSnackbar.show();
				}
			}
		}
	}

	private boolean handleSnackEnjoy() {
		// Runs only while config_MarketLaunch is 0. A successful launchMarket increments it and
		// silences this reminder until handleNewRelease resets it.
		if (DCSConfigDataSource.asLong("config_MarketLaunch", 0L) == 0) {
			// wenn die App noch nicht im Store gestarted wurde
			long curTime = Calendar.getInstance().getTimeInMillis();
			long enjoyTime = DCSConfigDataSource.asLong("config_SnackEnjoyTime", 0L);
			if (DCSConfigDataSource.asLong("config_SnackEnjoyCount", 0L) < DCSConstants.ENJOY_COUNT_MAX) {
				// sende max 5 msgs
				long enjoyPeriod = DCSConfigDataSource.asLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD1);

				// The stored period is multiplied by 1000 and added to the time of the last
				// showing. The snackbar fires once the current millisecond time has passed that
				// point.
				if (curTime > (enjoyPeriod*1000) + enjoyTime) {
					int snackDuration = Snackbar.LENGTH_LONG;
					// The first threshold the period reaches decides the next period. Only a
					// period below all three thresholds gives an indefinite snackbar and increases
					// the count, so ENJOY_COUNT_MAX limits the indefinite ones.
					if (enjoyPeriod >= DCSConstants.ENJOY_PERIOD1) {
						DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD2);
					} else if (enjoyPeriod >= DCSConstants.ENJOY_PERIOD2) {
						DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD3);
					} else if (enjoyPeriod >= DCSConstants.ENJOY_PERIOD3) {
						DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD4);
					} else {
						snackDuration = Snackbar.LENGTH_INDEFINITE;
						DCSConfigDataSource.incLong("config_SnackEnjoyCount");
						Log.d(getString(R.string.internal_app_name), "handleSnackEnjoy: " + Long.toString(DCSConfigDataSource.asLong("config_SnackEnjoyCount", 0L)));
					}
					// The time of this showing becomes the base for the next interval.
					DCSConfigDataSource.putLong("config_SnackEnjoyTime", curTime);

					Snackbar.make(layoutMainRoot,
						getString(R.string.snack_enjoy, getString(R.string.app_name)),
						snackDuration)
						.setAction(R.string.snack_enjoy_action, new View.OnClickListener() {
							@Override
							public void onClick(View pView) {
								launchMarket();
							}
						}).show();
					// Returning true makes srvTimer skip the notification snackbar on this tick.
					return true;
				}
			} else if (curTime > (DCSConstants.ENJOY_PERIOD_RESTART + enjoyTime)) {
				DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD1);
				DCSConfigDataSource.putLong("config_SnackEnjoyCount", 0L);
			}
		}
		return false;
	}

	/**
	 * Inf Main-ActionBar Notifications liegen wird in tab-overview eine Reminder-osnackbar angezeigt (persistant)
	 * @return true = handled
	 */
	private boolean handleNotifications() {
		// Once shown, this snackbar is not offered again for the lifetime of this activity
		// instance.
		if (!mNotificationShowed) {
			if (DCSConfigDataSource.asBool("config_UseMyOverview", false)
				&& mainService != null) {
				HashMap<String, String> notifications = mainService.notificationMessages();
				if (notifications != null && notifications.size()> 0) {
					// Builds the inbox text followed by the messages joined with ", ". For
					// example, messages A and B give "<inbox> A, B". The order follows the
					// HashMap's iteration order.
					String msg = getString(R.string.overkill_inbox)
						.concat(" ")
						.concat(TextUtils.join(", ", notifications.values()));
					mNotificationShowed = true;
					// Stored in mPageSnackbar so that a page change dismisses it; its action jumps
					// to the overview page.
					mPageSnackbar = Snackbar.make(layoutMainRoot, msg, Snackbar.LENGTH_INDEFINITE)
						.setAction(R.string.app_TitlePage1, new View.OnClickListener() {
							@Override
							public void onClick(View pView) {
								// goto Overview
								viewPager.setCurrentItem(DCSConstants.PAGE_OVERVIEW);
							}
						});
					mPageSnackbar.show();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether collect-records already exist, i.e. the initialization is done.
	 */
	boolean isInitialized() {
		// Stays false on SQLException, so a database error is treated like missing data and puts
		// the activity into the INIT state.
		boolean res = false;
		try {
			DCSModelCollectData model = new DCSModelCollectData();
			res = model.loadByTimeBase();
			model.close();
		}
		catch (SQLException exc) {
			Log.e(getString(R.string.internal_app_name), "SQLException can't check isInitialized", exc);
		}
		return res;
	}

	/**
	 * Die Methode zeigt pro überschrittenen Wert einen entspr. Text mit den Überschreitungen, vereinbarten Werten usw. an
	 *
	 * @param pOverkills - Bundle mit der Liste der Überschreitungen (BOOL)
	 */
	void showOverkillInfo(Bundle pOverkills) {
		// An empty bundle shows nothing. A bundle with every flag false still opens the dialog,
		// with an empty message.
		if (!pOverkills.isEmpty()) {
			String msg = "";
			// Only keys whose flag is true and that equal "call", "sms" or "inet" add a paragraph.
			// Paragraphs are joined in the bundle's key order, and Html.fromHtml lets the strings
			// carry markup.
			for (String key : pOverkills.keySet()) {
				if (pOverkills.getBoolean(key)) {
					switch (key) {
						case "call":
							msg = msg
								+ getString(R.string.overkill_long_content_call,
								DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key), 0L)
							);
							break;
						case "sms":
							msg = msg
								+ getString(R.string.overkill_long_content_sms,
								DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key), 0L)
							);
							break;
						case "inet":
							msg = msg
								+ getString(R.string.overkill_long_content_data,
								DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key), 0L) / 1024
							);
							break;
					}
				}
			}

			AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
			alertDlg
				.setTitle(getString(R.string.overkill_title))
				.setMessage(Html.fromHtml(msg))
				.setCancelable(true)
				.setNegativeButton(
					getString(R.string.txt_optOverview_close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface pDialog, int pWhich) {
							pDialog.cancel();
						}
					})
				.create()
				.show();
		}
	}

	/**
	 * Zeigt das Impressum mit App- und ServiceStatus
	 *
	 * @return immer true
	 */
	boolean showImpressum() {

		// Anonymous Dialog whose logo counts taps as a hidden developer entry.
		Dialog dialog = new Dialog(this) {
			private int dbgClicks = 0;
			private final Handler dbgHandler = new Handler();
			// Resets the tap counter; it runs only after 3000 ms without a further tap.
			private final Runnable dbgFunc = new Runnable() {
				@Override
				public void run() {
					dbgClicks = 0;
					Log.d(getString(R.string.internal_app_name), "Devel: reset debug-clicks");
				}
			};

			@Override
			protected void onCreate(Bundle pSavedInstanceState) {
				super.onCreate(pSavedInstanceState);
				setContentView(R.layout.layout_impressum);
				setTitle(R.string.txt_impressum_title);

				Button dlgButton = (Button) findViewById(R.id.buttonImpressumOK);
				TextView vStatus = (TextView) findViewById(R.id.txtImpressumStatus);
				TextView vLastRun = (TextView) findViewById(R.id.txtImpressumLastRun);
				TextView version = (TextView) findViewById(R.id.txtImpressumVersion);
				View logo = findViewById(R.id.imgImpressumLogo);

				dlgButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pVew) {
						dismiss();
					}
				});
				boolean statusRunning = false;
				long lastRun = 0;

				// Without a bound service, the dialog shows the service as not active and leaves
				// the last-run text empty.
				if (mainService != null) {
					statusRunning = (mainService.statusServiceHandler() == DCSMainService.STATUS_SERVICE_ON);
					lastRun = mainService.statusLastServiceRun();
				}

				vStatus.setText(statusRunning
					? R.string.txt_ServiceActive
					: R.string.txt_ServiceNotActive);
				vLastRun.setText(lastRun == 0
					? ""
					: getString(R.string.txt_ServiceLastRun) + " " + DateFormat.getDateTimeInstance().format((new Date(lastRun))));

				// add version infos
				try {
					version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} catch (PackageManager.NameNotFoundException exc) {
					version.setText("");
				}

				// add click handler for debug...
				if (logo != null) {
					logo.setClickable(true);
					logo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pView) {
							dbgClicks++;
							// Removing and reposting the reset restarts the 3-second window on
							// every tap, so the taps must follow each other within 3 s.
							dbgHandler.removeCallbacks(dbgFunc);
							dbgHandler.postDelayed(dbgFunc, 3000);
							Log.d(getString(R.string.internal_app_name), "Devel: count debug-click (" + dbgClicks + ")");
							// From the fourth tap on, every tap clears the three overkill dates.
							// The eighth tap closes the dialog and opens the database-dump prompt.
							if (dbgClicks >= 4) {
								DCSConfigDataSource.putLong("config_OverkillDate", 0L);
								DCSConfigDataSource.putLong("config_OverkillDate.Out", 0L);
								DCSConfigDataSource.putLong("config_OverkillDate.Out.Size", 0L);
							}
							if (dbgClicks >= 8) {
								dismiss();
								debugHandler();
							}

						}
					});
				}
			}
		};
		dialog.show();
		return true;
	}

	/**
	 * Detailierte Beschreibung der Prognose-Optionen<br/>
	 */
	boolean showOptionPrognose() {
		// Decides which incoming-count checkboxes the dialog keeps.
		final DCSLocal dcsLocal = DCSLocal.getInstance();

		Dialog dialog = new Dialog(this) {
			@Override
			protected void onCreate(Bundle pSavedInstanceState) {
				super.onCreate(pSavedInstanceState);
				setContentView(R.layout.layout_option_prognose);
				setTitle(R.string.txt_progDescriptionTitle);

				TextView textView = (TextView) findViewById(R.id.textOptPrognoseDesc);
				if (textView != null) {
					textView.setClickable(true);
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pView) {
							dismiss();
						}
					});
				}

				CheckBox cbxIncommingSMS = (CheckBox) findViewById(R.id.chkOptPrognoseIncommingSMS);
				CheckBox cbxIncommingCall = (CheckBox) findViewById(R.id.chkOptPrognoseIncommingCall);

				if (cbxIncommingSMS != null) {
					// The checkbox stays only when incoming SMS are counted; otherwise it is
					// removed from its parent. Each click is saved immediately, unlike the
					// overview dialog.
					if (dcsLocal.countIncommingSMS()) {
						cbxIncommingSMS.setChecked(DCSModelConfig.get("prmUseIncommingSMS", false));
						cbxIncommingSMS.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View pView) {
								DCSModelConfig.set("prmUseIncommingSMS", ((CheckBox)pView).isChecked());
							}
						});
					} else {
						((ViewGroup) cbxIncommingSMS.getParent()).removeView(cbxIncommingSMS);
					}
				}
				if (cbxIncommingCall != null) {
					if (dcsLocal.countIncommingCall()) {
						cbxIncommingCall.setChecked(DCSModelConfig.get("prmUseIncommingCall", false));
						cbxIncommingCall.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View pView) {
								DCSModelConfig.set("prmUseIncommingCall", ((CheckBox)pView).isChecked());
							}
						});
					} else {
						((ViewGroup) cbxIncommingCall.getParent()).removeView(cbxIncommingCall);
					}
				}
			}
		};
		dialog.show();
		return true;
	}

	/**
	 * Detailierte Beschreibung der Overview-Optionen<br/>
	 */
	boolean showOptionOverview() {
		// Values are stored only in onBackPressed. Closing through the description text calls
		// dismiss, which bypasses onBackPressed, so edits made before that tap are not stored.
		Dialog dialog = new Dialog(this) {
			LinearLayout contMyOverviewValues ;
			CheckBox dlgMyOverwiewValues;
			NumberPicker dlgNumber;
			// Maps each CONFIG_MY_OVERVIEW key to the EditText whose id name is "ed_" plus the
			// key.
			final HashMap<String, EditText> edValues = new HashMap<>(3);

			@Override
			protected void onCreate(Bundle pSavedInstanceState) {
				super.onCreate(pSavedInstanceState);
				setContentView(R.layout.layout_option_overview);
				setTitle(R.string.txt_ovDescriptionTitle);

				contMyOverviewValues = (LinearLayout) findViewById(R.id.contMyOverviewValues);

				dlgNumber = (NumberPicker) findViewById(R.id.numberPickerStartdayOverview);
				// Start day of the overview period, limited to 1..31 and defaulting to 1.
				dlgNumber.setMinValue(1);
				dlgNumber.setMaxValue(31);
				dlgNumber.setValue(DCSModelConfig.get("overviewStartDay", 1));

				dlgMyOverwiewValues = (CheckBox) findViewById(R.id.configMyOverviewValues);
				if (dlgMyOverwiewValues != null) {
					dlgMyOverwiewValues.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pView) {
							// The value container is visible only while own values are enabled.
							contMyOverviewValues.setVisibility(((CheckBox) pView).isChecked()
								? View.VISIBLE
								: View.GONE);
						}
					});
					dlgMyOverwiewValues.setChecked(DCSConfigDataSource.asBool("config_UseMyOverview", false));
					contMyOverviewValues.setVisibility(dlgMyOverwiewValues.isChecked() ? View.VISIBLE : View.GONE);
				}
				for (String key : DCSConstants.CONFIG_MY_OVERVIEW.keySet()) {
					try {
						Long intVal = DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key), 0L);
						// inet is stored multiplied by 1024 and shown divided: a stored 5120
						// appears as 5. A value of zero or less shows an empty field.
						if (key.equals("inet"))
							intVal = intVal / 1024;
						edValues.put(key, (EditText) findViewById(
							getResources().getIdentifier("ed_" + key,
								"id",
								DCSMainActivity.this.getPackageName())));
						edValues.get(key).setText(intVal > 0 ? intVal.toString() : "");
					} catch (Exception exc) {
						Log.e(DCSApplication.getResString(R.string.internal_app_name), "EditText ed_" + key + "does not exist!");
					}
				}

				TextView textView = (TextView) findViewById(R.id.textOptOverviewDesc);
				if (textView != null) {
					textView.setClickable(true);
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View pView) {
							dismiss();
						}
					});
				}
			}

			@Override
			public void onBackPressed() {
				// Persists the checkbox state and the fields before the dialog closes.
				Boolean useOwnValues = dlgMyOverwiewValues.isChecked();
				DCSConfigDataSource.putBool("config_UseMyOverview", useOwnValues);
				for (String key : DCSConstants.CONFIG_MY_OVERVIEW.keySet()) {
					try {
						if (useOwnValues) {
							// Text "5" for inet stores 5120. Empty or non-numeric text throws
							// NumberFormatException, which stores an empty string instead.
							Long intVal = Long.valueOf(edValues.get(key).getText().toString());
							if (key.equals("inet"))
								intVal = intVal * 1024;
							DCSConfigDataSource.putLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key), intVal);
						} else
							DCSConfigDataSource.putString(DCSConstants.CONFIG_MY_OVERVIEW.get(key), "");
					} catch (NumberFormatException e) {
						/** if new data empty! remove from DB... */
						DCSConfigDataSource.putString(DCSConstants.CONFIG_MY_OVERVIEW.get(key), "");
					} catch (Exception exc) {
						Log.e(DCSApplication.getResString(R.string.internal_app_name), "EditText ed_" + key + "does not exist!");
					}
				}
				// The start day is saved whether or not own values are enabled.
				DCSModelConfig.set("overviewStartDay", dlgNumber.getValue());

				super.onBackPressed();
			}
		};
		dialog.show();
		return true;
	}

	/**
	 * Zeigt den Dialog mit den wichtigsten Änderungen seit der letzten Versions zu der jetzigen Version an.<br/>
	 * <li>reset Marketlaunch counter to 0 (show always again)</li>
	 * @param pPackageVer - aktuelle Versions-Information
	 * @param pOldVer - zuletz gespeicherte Verstions-Information
	 * @return true
	 */
	boolean handleNewRelease(final long pPackageVer, final long pOldVer) {
		// The new version is stored before the dialog appears, so the notes show once per upgrade.
		// The market and rating counters are reset so the rating reminders start again.
		DCSConfigDataSource.putLong("config_Version", pPackageVer);
		DCSConfigDataSource.putLong("config_MarketLaunch", 0L);
		DCSConfigDataSource.putLong("config_SnackEnjoyPeriod", DCSConstants.ENJOY_PERIOD1);
		DCSConfigDataSource.putLong("config_SnackEnjoyCount", 0L);

		Dialog dialog = new Dialog(this) {
			@Override
			protected void onCreate(Bundle pSavedInstanceState) {
				super.onCreate(pSavedInstanceState);
				setContentView(R.layout.layout_newversion);
				Button dlgButton = (Button) findViewById(R.id.buttonOK);
				TextView enjoy = (TextView) findViewById(R.id.enjoyAndRate);
				ListView listVersions = (ListView)findViewById(R.id.list_newversion_Versions);

				try {
					setTitle(getString(R.string.lbl_newInVersionTitle
						, getString(R.string.app_name)
						, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
				} catch (PackageManager.NameNotFoundException exc) {
					setTitle(R.string.app_name);
				}

				// Parallel resource arrays: the note at index i belongs to version number i.
				int[] versionNumbers = getResources().getIntArray(R.array.versionNumbers);
				String[] versionChanges = getResources().getStringArray(R.array.versionChanges);
				ArrayList<String> changes = new ArrayList<>();
				for (int i=0; i < versionNumbers.length; i++) {
					// Keeps notes with old < number <= current, and add(0, …) puts the newest
					// first. For example, old 10, current 12 and numbers [10, 11, 12] give
					// [note12, note11].
					if (versionNumbers[i] > pOldVer && versionNumbers[i] <= pPackageVer) {
						changes.add(0, versionChanges[i]);
					}
				}
				listVersions.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, changes));

				enjoy.setClickable(true);
				enjoy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pView) {
						launchMarket();
					}
				});
				dlgButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pVew) {
						dismiss();
					}
				});
			}
		};
		dialog.show();

		return true;
	}

	/**
	 * Öffnet market://details?id=pkg.name um die Bewerung der App im Play-Store anzuzeigen.
	 */
	public boolean launchMarket() {
		boolean res = true;
		// The market: scheme is handled by an installed store app. If none is installed,
		// ActivityNotFoundException shows a toast and the method returns false without counting.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent market = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(market);
			DCSConfigDataSource.incLong("config_MarketLaunch");
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.msg_err_unable_load_market), Toast.LENGTH_LONG).show();
			res = false;
		}
		return res;
	}

	/**
	 * Über diesen Dialog kann ein Dump der DB auf SD-Karte geschrieben werden.
	 */
	public void debugHandler() {
		Log.d(getString(R.string.internal_app_name), "Devel: debugHandler called");
		// Asks for confirmation; only "Ja" starts the background dump.
		new AlertDialog.Builder(this)
			.setTitle("Nur für Entwickler!")
			.setMessage("Wollen Sie einen Dump der App-Datenbank auf SD-Karte speichern?")
			.setCancelable(true)
			.setPositiveButton("Ja",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialog, int pWhich) {
						dumpDB();
						pDialog.cancel();
					}
				})
			.setNegativeButton("Nein",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface pDialog, int pWhich) {
						pDialog.cancel();
					}
				})
			.create()
			.show();
	}

	@SuppressWarnings("SpellCheckingInspection")
	private final class DumpTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			DCSCollectDataSource dataSource = new DCSCollectDataSource();
			String result;
			try {
				// Stays as the result when the cursor has no rows; no file is written then.
				result = "Dump nicht gespeichert!";
				dataSource.open();
				Cursor c = dataSource.load(null, null, null);
				if (c.moveToFirst()) {
					String logName = DCSApplication.getResString(R.string.internal_app_name)
						+ "_dbdump_"
						+ Calendar.getInstance().getTimeInMillis() + ".sql";
					File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
					// mkdirs returns false when the folder already exists, so the log entry
					// appears only when the folder is created.
					if (path.mkdirs()) {
						Log.i(getString(R.string.internal_app_name), "dumpDB: create Download-Path (" + path.toString() + ")");
					}

					File file = new File(path, logName);
					FileWriter writeStream = new FileWriter(file);
					while (!c.isAfterLast()) {
						writeStream.write("INSERT INTO collect_data(");
						writeStream.write("  time_base,");
						writeStream.write("  inet,");
						writeStream.write("  sms,");
						writeStream.write("  mobile,");
						writeStream.write("  wired,");
						writeStream.write("  extra,");
						writeStream.write("  call)\n");
						writeStream.write("VALUES (");
						// Column values are written unquoted as getString returns them; a null
						// column becomes the text "null" through string concatenation.
						writeStream.write("  " + c.getString(c.getColumnIndex("time_base")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("inet")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("sms")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("mobile")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("wired")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("extra")) + ",");
						writeStream.write("  " + c.getString(c.getColumnIndex("call")) + ");\n");
						c.moveToNext();
					}
					writeStream.close();
					result = "dump saved to " + file.toString();
				}
				c.close();
			} catch (Exception exc) {
				// Any failure during loading or writing becomes the toast text.
				result = exc.getMessage();

			} finally {
				// Closes the data source on both the success and the failure path.
				dataSource.close();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String pResult) {
			Toast.makeText(DCSMainActivity.this, pResult, Toast.LENGTH_LONG).show();
		}
	}

	public void dumpDB() {
		new DumpTask().execute("debug");
	}
}

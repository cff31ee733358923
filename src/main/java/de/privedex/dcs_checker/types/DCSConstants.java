/*
 * Collects shared constants: intent command and parameter keys, pager page indices, prognosis and
 * overkill tuning values, SMS provider columns and URIs, and the call-type codes returned by
 * DCSCallNumberType. It also holds service intervals and the identifiers under which
 * DCSConfigDataSource keeps settings. Most are compile-time finals; the SMS URIs, the two URLs and
 * the overview map are filled by the static blocks when the class is first used.
 */
package de.privedex.dcs_checker.types;

import android.net.Uri;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.HashMap;

public class DCSConstants {

	public static final int NOTIFY_MESSAGE_ID = 1;

	// -- Intents Commands and Params --
	public static final int CMD_PROG_SET_DESCRIPTION = 1;
	public static final int CMD_SHOW_OPTION_OVERVIEW = 2;
    public static final int CMD_SHOW_OPTION_PROGNOSE = 4;
	public static final String PARAM_COMMAND = "command";
    public static final String PARAM_OVERKILL = "prmOverkill";
	public static final String PARAM_PROG_TITLE = "prmProgTitle";
    public static final String PARAM_PROG_PREFIX = "prmProgPrefix";
	public static final String PARAM_PROG_DESCRIPTION = "prmProgDescription";
	public static final String PARAM_LOGFILENAME = "prmLogFileName";
    public static final String PARAM_STARTPAGE = "prmStartPage";
    public static final String PARAM_STARTDAY_OVERVIEW = "overviewStartDay";
    public static final String PARAM_USE_INCOMMING_SMS = "prmUseIncommingSMS";
    public static final String PARAM_USE_INCOMMING_CALL = "prmUseIncommingCall";
    public static final String PARAM_SERVICE_RUNNING = "MainServiceRunning";
    public static final String PARAM_SERVICE_LASTRUN = "MainServiceLastRun";

    /**
     * Prognosis period in months: the step it is rounded up to, the look-back used when no data
     * is found, and the longest look-back.
     */
    public static final int PARAM_STP_PROG_PERIOD = 1;
    public static final int PARAM_MIN_PROG_PERIOD = 2;
    public static final int PARAM_MAX_PROG_PERIOD = 4;

	// -- Pages --
	public static final int PAGE_PROGNOSE = 0;
	public static final int PAGE_OVERVIEW = 1;
	public static final int PAGE_MORE = 2;

    /**
     * CURRENT_PAGE has the same value as PAGE_PROGNOSE, index 0.
     */
    public static final int CURRENT_PAGE = 0;
	public static final int DAYLIST_LENGTH = 30;
	/**
	 * Written as a fraction of 1, so 0.5 stands for 50%.
	 */
	public static final double PARAM_PROG_MAX_DIFF = 0.5; // 50%

    /**
     * Like the two thresholds below, this is a fraction of 1, so 0.05 stands for 5%.
     */
    public static final double PARAM_OVERKILL_BASE = 0.05;
    public static final double PARAM_OVERKILL_LIGHT = 0.15; // 15%
    public static final double PARAM_OVERKILL_HEAVY = 0.50; // 50%
    public static final double PARAM_OVERKILL_WEIGHT = 0.30; // weight between 0-1

	public static final int PARAM_OVERKILL_DAYS = 7;
    public static final boolean ENJOY_RESET = true;
    // 10 days in milliseconds
    public static final int ENJOY_PERIOD_RESTART = 10*24*60*60*1000;

    // -- WebService --
	public static final int RSS_CACHE_TIME = 24;
	public static final String SECRET_WORD = "SECRET_WORD_PLACEHOLDER";
	/**
	 * A SimpleDateFormat pattern with an abbreviated day name, day, abbreviated month name,
	 * four-digit year, 24-hour time and numeric zone offset.
	 */
	public static final String RSS_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss ZZZ";
	public static final String RSS_NEWS_ENCODING = "UTF-8";
	public static final int RSS_CONNECTIMEOUT = 10000;
	public static final int RSS_READTIMEOUT = 10000;
	public static String RSS_NEWS_URL;

	public static String PROGNOSE_SEARCH_URL;

	// -- Contant Vars --
	public static final int SMS_STATUS_COMPLETE = 0;
	public static final int SMS_STATUS_NONE = -1;
	/**
	 * These match the type column values of the Android SMS provider: 1 for inbox messages and 2
	 * for sent ones.
	 */
	public static final int SMS_TYPE_INCOMMING = 1;
	public static final int SMS_TYPE_SENT = 2;
	public static final String SMS_COL_DATE = "date";
	public static final String SMS_COL_BODY = "body";
	public static final String SMS_COL_TYPE = "type";
	public static final String SMS_COL_STATUS = "status";
	public static Uri SMS_OUTGOING_PATH;
    public static Uri SMS_INCOMMING_PATH;
	public static Uri SMS_OBSERVE_PATH;
	public static final String CALLSTATE_OUTGOING = "outgoing";

	public static final int ENJOY_COUNT_MAX = 5;
    /**
     * The four periods step down through 180, 120, 90 and 60.
     */
    public static final int ENJOY_PERIOD1 = 60*3;
    public static final int ENJOY_PERIOD2 = 60*2;
    public static final int ENJOY_PERIOD3 = 60*1+30;
    public static final int ENJOY_PERIOD4 = 60*1;
	public static final int USE_OVERVIEW_TRIGGER = 3;
	public static final int USE_OVERVIEW_PERMANENT = 3;
	public static final int USE_OVERVIEW_GIVE_UP = 5;

	/**
	 * DCSCallNumberType returns UNKNOWN only when its German number pattern finds no match; every
	 * other outcome is one of the four codes below.
	 */
	public static final int CALL_TYPE_UNKNOWN = 0;
	public static final int CALL_TYPE_MOBILE = 1;
	public static final int CALL_TYPE_WIRED = 2;
	public static final int CALL_TYPE_EXTRA = 3;
	public static final int CALL_TYPE_FREECALL = 4;

	// -- Pending intents --
	public static final int PENDINGCREATE_INTERVAL = 5000;

	// -- Service Values --
	public static final int SRVC_DELAYED_INTERVAL = 5000;
	public static final int SRVC_TIMER_INTERVAL = 30000;
	public static final int SRVC_NEXTTIMER_INTERVAL = 600000;
	public static final int SRVC_BROADCASTDELAYED_INTERVAL = 5000;

    // -- Config --
    public static final String CONFIG_NAME = "preferences";
    public static final String CONFIG_VERSION = "config_Version";
    public static final String CONFIG_OVERKILL = "config_OverkillDate";
    public static final String CONFIG_OVERKILL_OUT = "config_OverkillDate.Out";
    /**
     * Derived from CONFIG_OVERKILL_OUT by appending ".Size", giving
     * "config_OverkillDate.Out.Size".
     */
    public static final String CONFIG_OVERKILL_OUT_SIZE = CONFIG_OVERKILL_OUT + ".Size";
    public static final String CONFIG_MARKETLAUNCH = "config_MarketLaunch";
    public static final String CONFIG_SNACKENJOYPERIOD = "config_SnackEnjoyPeriod";
    public static final String CONFIG_SNACKENJOYTIME = "config_SnackEnjoyTime";
    public static final String CONFIG_SNACKENJOYCOUNT = "config_SnackEnjoyCount";
    public static final String CONFIG_OVERVIEW_REMINDER = "config_OverviewReminderCount";
    /**
     * Index order must match the pager positions: 0 Prognose, 1 Overview, 2 More, 3 LastDays.
     */
    public static final String[] CONFIG_PAGEVIEWS = { "config_PageViews.Prognose", "config_PageViews.Overview", "config_PageViews.More", "config_PageViews.LastDays" };
    /**
     * Maps the names "inet", "call" and "sms", which are also column names of the collect_data
     * table, to their config identifiers. The first static block fills it.
     */
    public static final HashMap<String, String> CONFIG_MY_OVERVIEW = new HashMap<String, String>(3);
    public static final String CONFIG_USE_MY_OVERVIEW = "config_UseMyOverview";

    static {
        CONFIG_MY_OVERVIEW.put("inet", "config_MyMaxData");
        CONFIG_MY_OVERVIEW.put("call", "config_MyMaxCall");
        CONFIG_MY_OVERVIEW.put("sms",  "config_MyMaxSMS");
    }

	static {
        PROGNOSE_SEARCH_URL = DCSApplication.getResString(R.string.url_PrognoseSearch);
		SMS_OBSERVE_PATH = Uri.parse("content://sms/");
		SMS_OUTGOING_PATH = Uri.parse("content://sms/sent");
		SMS_INCOMMING_PATH = Uri.parse("content://sms/inbox");
		RSS_NEWS_URL = DCSApplication.getResString(R.string.url_RSSNews);
	}
}

/*
 * A background service that, once the "configMainServiceOn" config entry is on, runs two repeating
 * handler timers and watches phone-state broadcasts and an SMS content path. It turns these events
 * into app-wide broadcasts of action strings, most of them delayed. Config changes arrive through
 * onModelDataChange, which switches the watchers on or off through ctrlServiceHandler. The
 * serviceCancel flag both guards that switching and stops the timers from reposting. Counted
 * calls, SMS changes and the internet timer also schedule checkActionNotification. It compares
 * overview consumption against configured limits and trend thresholds, posts an inbox-style
 * notice, and keeps its dates and counts in DCSConfigDataSource.
 */
package de.privedex.dcs_checker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.ArrayMap;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.models.DCSModelOverview;
import de.privedex.dcs_checker.types.DCSConfigDataSource;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSLocal;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Registered as a DCSModelConfig listener in onCreate and removed in onDestroy, so
 * onModelDataChange only arrives while the service exists.
 */
public class DCSMainService extends Service implements DCSModel.DCSModelListener {

    /**
     * The background channel carries the foreground "started" notice on Android O and later;
     * CHANNEL_ID_NOTIFY carries the limit and trend alerts built in alertNotify.
     */
    public static final String CHANNEL_ID_BACKGROUND = "privedex.de.dcs_checker.DCSMainServiceIDB.Background";
    public static final String CHANNEL_ID_NOTIFY = "privedex.de.dcs_checker.DCSMainServiceIDB.Notify";
    /**
     * Accepted by ctrlServiceHandler and returned by statusServiceHandler; ctrlServiceHandler
     * ignores any other value.
     */
    public static final int STATUS_SERVICE_OFF = 0;
    public static final int STATUS_SERVICE_ON = 1;

    /**
     * Static, so it is shared by every instance of the service. It holds the last classified call
     * state, including the marker "outgoing" for an off-hook that came straight from idle.
     */
    private static String savedState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Last raw state received, used only to drop repeated broadcasts that report an unchanged
     * state.
     */
    private static String origState = TelephonyManager.EXTRA_STATE_IDLE;

    /**
     * Resolved once when the class initialises, so DCSApplication must be able to read resources
     * by then.
     */
    public static final String ACTION_INET = DCSApplication.getResString(R.string.action_broadcast_inet);
    public static final String ACTION_TIMER = DCSApplication.getResString(R.string.action_broadcast_timer);
    public static final String ACTION_SMS = DCSApplication.getResString(R.string.action_broadcast_sms);
    public static final String ACTION_CALL = DCSApplication.getResString(R.string.action_broadcast_call);
    public static final String ACTION_STATUS = DCSApplication.getResString(R.string.action_broadcast_status);
    public static final String ACTION_INIT = DCSApplication.getResString(R.string.action_broadcast_init);
    /**
     * The only action this service receives itself, through srvServiceState; the others are sent
     * by triggerEvent.
     */
    public static final String ACTION_RUN = DCSApplication.getResString(R.string.action_broadcast_status_run);

    /**
     * Keyed by action, so every request for one action reuses one runnable and can cancel its
     * pending post. Each service instance keeps its own, bound to its own handler.
     */
    private final Map<String, Runnable> triggerEventDelayedRunnables = new ArrayMap<>();
    /**
     * True for PENDINGCREATE_INTERVAL after onCreate; only a start command inside that window
     * shows the started notice or enters the foreground.
     */
    private boolean pendingCreate = false;
    /**
     * Starts true, meaning off. Both timer runnables test it before reposting, and
     * ctrlServiceHandler uses it so registration and unregistration happen at most once each.
     */
    private boolean serviceCancel = true;
    /**
     * Updated from ACTION_RUN broadcasts and read by bound clients through statusLastServiceRun; 0
     * means no value was received.
     */
    private Long lastServiceRun = 0L;

    /**
     * Created without a Looper, so it uses the looper of the thread constructing the service, the
     * main thread for Android services. Every runnable posted here therefore runs on that thread,
     * together with the receivers.
     */
    private final Handler srvHandler = new Handler();

    // Binder from DCSServiceBinder returned in onBind
    private final IBinder srvBinder = new DCSMainService.DCSServiceBinder();

    /**
     * The first run comes SRVC_DELAYED_INTERVAL after switching on, then one every
     * SRVC_NEXTTIMER_INTERVAL. The serviceCancel test ends the chain even if a run was already
     * executing when removeCallbacks was called.
     */
    private final Runnable srvTimedInet = new Runnable() {
        public void run() {
            if (!serviceCancel) {
                Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification called by timer");
                // The notification check is only scheduled here and runs ten seconds later, while
                // the ACTION_INET broadcast goes out at once.
                checkActionNotificationDelayed();
                triggerEvent(ACTION_INET);
                srvHandler.postDelayed(this, DCSConstants.SRVC_NEXTTIMER_INTERVAL);
            }
        }
    };

    /**
     * Repeats every SRVC_TIMER_INTERVAL, including its first run, and only sends ACTION_TIMER.
     */
    private final Runnable srvTimedTimer = new Runnable() {
        public void run() {
            if (!serviceCancel) {
                triggerEvent(ACTION_TIMER);
                srvHandler.postDelayed(this, DCSConstants.SRVC_TIMER_INTERVAL);
            }
        }
    };

    /**
     * A call is classified from state pairs. Idle then off-hook marks "outgoing", and the
     * following idle counts an outgoing call. Ringing then off-hook counts an incoming call, and
     * the later idle just resets savedState. Ringing then idle counts nothing.
     */
    private final BroadcastReceiver srvPhoneState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            Bundle extras = pIntent.getExtras();
            String state;

            if (extras != null) {
                state = extras.getString(TelephonyManager.EXTRA_STATE);
            } else {
                state = null;
            }

            // A null state, or one equal to the previous raw state, leaves both static fields
            // untouched.
            if (state != null && !state.equals(origState)) {
                origState = state;
                DCSLocal dcsLocal = DCSLocal.getInstance();

                // Off-hook is treated as outgoing only when the previous classified state was
                // idle; after ringing, the third branch handles it instead.
                if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && savedState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    savedState = "outgoing";
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) && savedState.equals("outgoing")) {
                    savedState = state;
                    // The notification check and the ACTION_CALL broadcast happen only when
                    // DCSLocal reports that the call was counted.
                    if (dcsLocal.countOutgoingCall()) {
                        Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification called by EXTRA_STATE_IDLE");
                        checkActionNotificationDelayed();
                        // Sent through triggerEventDelayed, so several calls ending close together
                        // give one ACTION_CALL broadcast.
                        triggerEventDelayed(ACTION_CALL,DCSConstants.SRVC_BROADCASTDELAYED_INTERVAL);
                    }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && savedState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    // From here until the next idle, savedState is off-hook, so that idle falls
                    // into the last branch and is not counted again.
                    savedState = state;
                    if (dcsLocal.countIncommingCall()) {
                        Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification called by EXTRA_STATE_OFFHOOK");
                        checkActionNotificationDelayed();
                        triggerEventDelayed(ACTION_CALL,DCSConstants.SRVC_BROADCASTDELAYED_INTERVAL);
                    }
                } else {
                    // Covers ringing, an idle that follows an incoming call, and any other state,
                    // so the next transition is compared against it.
                    savedState = state;
                }
            }
        }
    };

    /**
     * Receives ACTION_RUN and stores its long extra under the action_param_status_run key. A
     * missing extra or missing extras give 0. It then schedules a merged ACTION_STATUS broadcast.
     */
    private final BroadcastReceiver srvServiceState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContext, Intent pIntent) {
            Bundle extras = pIntent.getExtras();

            if (extras != null) {
                lastServiceRun = extras.getLong(getString(R.string.action_param_status_run), 0L);
            } else {
                lastServiceRun = 0L;
            }
            triggerEventDelayed(ACTION_STATUS);
        }
    };

    /**
     * Registered with notifyForDescendants set to true, so changes below SMS_OBSERVE_PATH also
     * arrive. Callbacks run on the handler created here, on the main thread.
     */
    private final ContentObserver srvOutgoingSMS = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {

            // Returning false means that changes marked as caused by this observer's own process
            // are not delivered here.
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older one-argument callback into the two-argument one, so both paths
            // share the same logic; the uri is not used.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            DCSLocal dcsLocal = DCSLocal.getInstance();

            // With ||, countOutgoingSMS is called only when countIncommingSMS returns false, so
            // each change counts at most one of the two.
            if (dcsLocal.countIncommingSMS() || dcsLocal.countOutgoingSMS()) {
                Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification called by SMS changed");
                checkActionNotificationDelayed();
                triggerEventDelayed(ACTION_SMS,DCSConstants.SRVC_BROADCASTDELAYED_INTERVAL);
            }
        }
    };

    // Binder class DCSServiceBinder
    class DCSServiceBinder extends Binder {
        /**
         * Hands out the running instance itself, so a client bound in the same process can call
         * the public status methods directly.
         */
        DCSMainService getService() {
            return DCSMainService.this;
        }
    }

    // end of the binder class

    //Override from Service
    @Override
    public void onCreate() {

        super.onCreate();
        // Opens the window that lets the first start command show the started notice; the delayed
        // runnable closes it even if no start command arrives.
        pendingCreate = true;
        srvHandler.postDelayed(new Runnable() {
            public void run() {
                pendingCreate = false;
            }
        }, DCSConstants.PENDINGCREATE_INTERVAL);
        // Switches the watchers on at creation when the stored config says so, which also covers a
        // sticky restart by the system.
        if (DCSModelConfig.get("configMainServiceOn", false)) {
            ctrlServiceHandler(STATUS_SERVICE_ON);
        }
        // Registered after the initial switch, so later config changes drive ctrlServiceHandler
        // through onModelDataChange.
        DCSModelConfig.registerListener(this);
        Log.i(getString(R.string.internal_app_name), "DCSMainService created");
    }

    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {

        // A null intent comes from a system restart after START_STICKY and shows no notice.
        // Clearing pendingCreate limits the notice to one start command per creation.
        if ((pIntent != null) && pendingCreate) {
            pendingCreate = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification status;
                // On O and later the channel has to exist before the notification built on it is
                // posted; startForeground then keeps the service in the foreground.
                createNoticicationChannel(CHANNEL_ID_BACKGROUND, getString(R.string.app_ServiceStarted));
                status = new Notification.Builder(this, CHANNEL_ID_BACKGROUND)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.app_ServiceStarted))
                        .setSmallIcon(R.drawable.dcs_icon)
                        .setAutoCancel(true)
                        .build();
                startForeground(DCSConstants.NOTIFY_MESSAGE_ID,status);
            } else {
                Toast.makeText(this, getString(R.string.app_ServiceStarted), Toast.LENGTH_SHORT).show();
            }
        }
        // Every start command, including a sticky restart, produces one merged status broadcast.
        triggerEventDelayed(ACTION_STATUS);
        Log.i(getString(R.string.internal_app_name), "DCSMainService StartCommand from " + ((pIntent==null) ? "null" : pIntent.toString()));

        // START_STICKY is used for services that are explicitly started and stopped as needed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Done before switching off, so no config change can switch the watchers back on during
        // teardown.
        DCSModelConfig.unregisterListener(this);
        // Has no effect when the watchers are already off, so onDestroy never unregisters
        // receivers that are not registered.
        ctrlServiceHandler(STATUS_SERVICE_OFF);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notice shown at start.
            stopForeground(true);
        } else {

            Toast.makeText(this, getString(R.string.app_ServiceStopped), Toast.LENGTH_SHORT).show();
        }
        Log.i(getString(R.string.internal_app_name), "DCSMainService destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent pIntent) {

        // Binding also schedules a status broadcast, merged with any pending one through
        // triggerEventDelayed.
        triggerEventDelayed(ACTION_STATUS);
        Log.i(getString(R.string.internal_app_name), "DCSMainService bind to " + pIntent.toString());
        // Return the communication channel to the service.
        return srvBinder;
    }

    // implements from DCSModelListener
    public void onModelDataChange(ContentValues pData) {

        // Other keys are ignored. A value equal to the current state does nothing, because
        // ctrlServiceHandler checks serviceCancel.
        if (pData.containsKey("configMainServiceOn")) {
            if (pData.getAsBoolean("configMainServiceOn")) {
                ctrlServiceHandler(STATUS_SERVICE_ON);
            } else {
                ctrlServiceHandler(STATUS_SERVICE_OFF);
            }
        }
    }

    // other methods

    public void triggerEvent(final String pEvent) {
        // The intent carries only the action and no extras; delivery goes through
        // OreoCompatBroadcast with the application context.
        Intent event = new Intent().setAction(pEvent);
        OreoCompatBroadcast.sendBroadcast(DCSApplication.getAppContext(), event);
        Log.i(getString(R.string.internal_app_name), "DCSMainService sending broadcast " + pEvent);
    }

    /**
     * Uses the default SRVC_BROADCASTDELAYED_INTERVAL.
     */
    void triggerEventDelayed(String pEvent) {
        triggerEventDelayed(pEvent,DCSConstants.SRVC_BROADCASTDELAYED_INTERVAL);
    }

    /**
     * Merges bursts: each call cancels the pending post for the same action and posts it again.
     * For example, two ACTION_STATUS requests at 0 ms and 200 ms with delay D give one broadcast
     * at 200 + D ms. Reusing one runnable per action is what lets removeCallbacks find the earlier
     * post.
     */
    void triggerEventDelayed(final String pEvent, long pDelayMillis) {
        Runnable r;
        if (triggerEventDelayedRunnables.containsKey(pEvent)) {
            r = triggerEventDelayedRunnables.get(pEvent);
        } else {
            r = new Runnable() {
                @Override
                public void run() {
                    triggerEvent(pEvent);
                }
            };
            triggerEventDelayedRunnables.put(pEvent, r);
        }
        srvHandler.removeCallbacks(r);
        srvHandler.postDelayed(r, pDelayMillis);
    }

    /**
     * Does nothing below O. An existing channel only gets its name replaced;
     * createNotificationChannel then updates the name and keeps the settings the channel already
     * has.
     */
    private void createNoticicationChannel(String pChannel, String pName) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager srv = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (srv != null) {
                NotificationChannel myChannel = srv.getNotificationChannel(pChannel);

                if (myChannel != null) {
                    // App update: if always there!
                    myChannel.setName(pName);
                } else {
                    myChannel = new NotificationChannel(pChannel, pName, NotificationManager.IMPORTANCE_DEFAULT);
                    // Private lockscreen visibility is set only when the channel is first created.
                    myChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                }
                srv.createNotificationChannel(myChannel);
            }
        }

    }

    // Methods from the functional Application Part

    private void alertNotify(int pID, Boolean pOverkills, String pTitle, String pMessage,
                             @Nullable HashMap<String, String> pNotifications) {
        // Builds the same notice on both platform paths. It has a title, text, an inbox list of
        // the category lines and a tap action that opens DCSMainActivity on the overview page
        // through a task stack.
        Intent notifyIntent = new Intent(DCSApplication.getAppContext(), DCSMainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(DCSApplication.getAppContext());
        Bundle overKills = new Bundle();
        NotificationManager notifyManager = (NotificationManager)DCSApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Notification.Builder notifyBuilderPlus;
        NotificationCompat.Builder notifyBuilder;
        NotificationCompat.InboxStyle inboxStyle;
        Notification.InboxStyle inboxStylePlus;

        stackBuilder.addParentStack(DCSMainActivity.class);
        // The extra tells DCSMainActivity which page to open; PAGE_OVERVIEW is used for every
        // notice.
        notifyIntent.putExtra("prmStartPage",DCSConstants.PAGE_OVERVIEW);
        if (notifyManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                inboxStyle = new NotificationCompat.InboxStyle();
                notifyBuilder = new NotificationCompat.Builder(DCSApplication.getAppContext())
                        .setSmallIcon(R.drawable.dcs_icon)
                        .setContentTitle(pTitle)
                        .setContentText(pMessage)
                        .setAutoCancel(true);
                inboxStyle.setBigContentTitle(DCSApplication.getResString(R.string.overkill_inbox));
                // Each entry becomes one inbox line. When pOverkills is true, the entry's key is
                // also stored as true in the bundle passed on as prmOverkill.
                if (pNotifications != null) {
                    for (String key: pNotifications.keySet()) {
                        if (pOverkills) {
                            overKills.putBoolean(key, true);
                        }
                        inboxStyle.addLine(pNotifications.get(key));
                    }
                }
                // With pOverkills false the bundle stays empty, so trend notices carry no
                // prmOverkill extra.
                if (overKills.size() >0) {
                    notifyIntent.putExtra("prmOverkill",overKills);
                }
                stackBuilder.addNextIntent(notifyIntent);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras. An older notice still showing then opens with the newest extras.
                notification =  notifyBuilder.setStyle(inboxStyle).setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                        ).build();
                notifyManager.notify(pID, notification);
            } else {
                // The alert channel's name is set to the title of each alert, so the last title
                // shown names the channel.
                createNoticicationChannel(CHANNEL_ID_NOTIFY,pTitle);
                inboxStylePlus = new Notification.InboxStyle();
                notifyBuilderPlus = new Notification.Builder(DCSApplication.getAppContext(),CHANNEL_ID_NOTIFY)
                        .setSmallIcon(R.drawable.dcs_icon)
                        .setContentTitle(pTitle)
                        .setContentText(pMessage)
                        .setAutoCancel(true);
                inboxStylePlus.setBigContentTitle(DCSApplication.getResString(R.string.overkill_inbox));
                if (pNotifications != null) {
                    for (String key: pNotifications.keySet()) {
                        if (pOverkills) {
                            overKills.putBoolean(key, true);
                        }
                        inboxStylePlus.addLine(pNotifications.get(key));
                    }
                }
                if (overKills.size() >0) {
                    notifyIntent.putExtra("prmOverkill",overKills);
                }
                stackBuilder.addNextIntent(notifyIntent);
                notification =  notifyBuilderPlus.setStyle(inboxStylePlus).setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
                ).build();
                notifyManager.notify(pID, notification);
            }
        }
    }

    /**
     * Picks the label of the highest threshold that pValue exceeds: above HEAVY gives heavy, else
     * above WEIGHT, else above LIGHT, else at or below LIGHT gives light. Only NaN fails every
     * test and yields the empty string.
     */
    private String getOverkillWeight(double pValue) {
        return (pValue > DCSConstants.PARAM_OVERKILL_HEAVY) ? DCSApplication.getResString(R.string.overkill_heavy) :
                (pValue > DCSConstants.PARAM_OVERKILL_WEIGHT) ? DCSApplication.getResString(R.string.overkill_weight) :
                        (pValue > DCSConstants.PARAM_OVERKILL_LIGHT) ? DCSApplication.getResString(R.string.overkill_little) :
                                (pValue <= DCSConstants.PARAM_OVERKILL_LIGHT) ? DCSApplication.getResString(R.string.overkill_light):
                                        "";
    }

    /**
     * Opens one DCSModelOverview, reads the three fixed categories and closes it again, so every
     * call reads the database afresh.
     */
    private @NonNull HashMap<String, DCSModelOverview.ConsumptionRec> getOverkillData() {
        HashMap<String, DCSModelOverview.ConsumptionRec> result = new HashMap<>();
        DCSModelOverview model = new DCSModelOverview();

        model.open();
        result.put("inet", model.getOverviewData("inet"));
        result.put("call", model.getOverviewData("call"));
        result.put("sms", model.getOverviewData("sms"));
        model.close();
        return result;
    }

    /**
     * Adds a line "category weight" for each category whose trendValue exceeds
     * PARAM_OVERKILL_BASE. Keys other than inet, call and sms are skipped unless an earlier key
     * already set category.
     */
    private @NonNull HashMap<String, String> getOverkillNotification(HashMap<String, DCSModelOverview.ConsumptionRec> pData) {
        HashMap<String, String> result = new HashMap<>();
        String category = null;
        String weight;

        for (String key : pData.keySet()) {

            if (pData.get(key).trendValue > DCSConstants.PARAM_OVERKILL_BASE ) {
                weight = getOverkillWeight(pData.get(key).trendValue);
                switch (key) {
                    case "inet":
                        category = DCSApplication.getResString(R.string.overkill_data);
                        break;
                    case "call":
                        category = DCSApplication.getResString(R.string.overkill_call);
                        break;
                    case "sms":
                        category = DCSApplication.getResString(R.string.overkill_SMS);
                        break;
                    default:
                        break;
                }
                if (category != null) {
                    Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: " + key + " = " + weight);
                    result.put(key, category.concat(" ").concat(weight));
                }
            }
        }
        return result;
    }

    /**
     * Reports each category whose current value exceeds its configured limit. The limit is read
     * from the config key in CONFIG_MY_OVERVIEW, with curValue as the default. A category with no
     * limit configured therefore compares curValue with itself and is never reported.
     */
    private @NonNull HashMap<String, String> getOverkillOutNotification(HashMap<String, DCSModelOverview.ConsumptionRec> pData) {
        HashMap<String, String> result = new HashMap<>();
        String category = null;

        for (String key : pData.keySet()) {

            if (pData.get(key).curValue > DCSConfigDataSource.asLong(DCSConstants.CONFIG_MY_OVERVIEW.get(key),pData.get(key).curValue)) {
                switch (key) {
                    case "inet":
                        category = DCSApplication.getResString(R.string.overkill_data);
                        break;
                    case "call":
                        category = DCSApplication.getResString(R.string.overkill_call);
                        break;
                    case "sms":
                        category = DCSApplication.getResString(R.string.overkill_SMS);
                        break;
                    default:
                        break;
                }
                if (category != null) {
                    Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: " + key + " = " + pData.get(key).curValue);
                    result.put(key, category);
                }
            }
        }
        return result;
    }

    /**
     * The fixed 10 000 ms posts are neither merged nor removed when switching off, so several
     * events within ten seconds each run their own check.
     */
    private void checkActionNotificationDelayed() {
        srvHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkActionNotification();
            }
        }, 10000);
    }

    /**
     * Runs only when config_UseMyOverview is true. Exceeded limits take precedence, and the trend
     * check runs only when no limit is exceeded.
     */
    private void checkActionNotification() {
        Calendar nowDate;
        HashMap<String,String> notifications;
        HashMap<String, DCSModelOverview.ConsumptionRec> overkillData;
        long periodStart;
        long lastNotify;
        long lastNotifyOut;
        long lastNotifySize;

        Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification");
        if (DCSConfigDataSource.asBool("config_UseMyOverview",false)) {

            nowDate = Calendar.getInstance();
            periodStart = DCSModelOverview.getStartTimeBase();
            lastNotify = DCSConfigDataSource.asLong("config_OverkillDate",0);
            lastNotifyOut = DCSConfigDataSource.asLong("config_OverkillDate.Out",0);
            lastNotifySize = DCSConfigDataSource.asLong("config_OverkillDate.Out.Size",0);
            overkillData = getOverkillData();

            Log.d(DCSApplication.getResString(R.string.internal_app_name), "DCSMainService: checkActionNotification lastNotify = " + String.valueOf(lastNotify));
            Log.d(DCSApplication.getResString(R.string.internal_app_name), "DCSMainService: checkActionNotification lastNotifyOut = " + String.valueOf(lastNotifyOut));
            Log.d(DCSApplication.getResString(R.string.internal_app_name), "DCSMainService: checkActionNotification lastNotifySize = " + String.valueOf(lastNotifySize));
            Log.d(DCSApplication.getResString(R.string.internal_app_name), "DCSMainService: checkActionNotification periodStart = " + String.valueOf(periodStart));
            // Limits are checked against the same overview snapshot that the trend check uses
            // later in this call.
            notifications = getOverkillOutNotification(overkillData);

            if (notifications.size() > 0) {
                // Notify about exceeded limits when more categories are over than at the last
                // notice, when no notice date is stored yet, or when the stored notice date lies
                // before the start of the current period. Example: startDay 15, last notice on the
                // 15th of last month; from the 15th of this month on a new period began.
                if ( (lastNotifySize < notifications.size()) ||
                     (lastNotifyOut == 0) ||
                     (lastNotifyOut < periodStart)) {

                    Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification overkillout NOTIFY!");
                    // Stores the full date as a time base, so a notice on the start day itself is
                    // told apart from the next period's start day.
                    DCSConfigDataSource.putLong("config_OverkillDate.Out",DCSTimeBase.get(nowDate));
                    DCSConfigDataSource.putLong("config_OverkillDate.Out.Size",notifications.size());
                    // Both kinds of notice use the same id, so a limit notice replaces a trend
                    // notice on screen and the other way round.
                    alertNotify("sms".hashCode()+1,true, DCSApplication.getResString(R.string.overkill_title), DCSApplication.getResString(R.string.overkill_content2), notifications);
                }
            } else if (lastNotify % DCSConstants.PARAM_OVERKILL_DAYS == 0) {
                notifications = getOverkillNotification(overkillData);
                Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification checknow");
                if (notifications.size() > 0) {
                    Log.d(DCSApplication.getResString(R.string.internal_app_name),"DCSMainService: checkActionNotification NOTIFY!");
                    // Raising the counter by one takes it off a multiple of PARAM_OVERKILL_DAYS
                    // whenever that value is greater than 1.
                    lastNotify += 1;
                    DCSConfigDataSource.putLong("config_OverkillDate", lastNotify);
                    alertNotify("sms".hashCode() + 1, false, DCSApplication.getResString(R.string.overkill_title), DCSApplication.getResString(R.string.overkill_content), notifications);
                } else {
                    DCSConfigDataSource.putLong("config_OverkillDate", 0);
                }
            } else {
                // Clearing the stored date and count makes the next over-limit result notify at
                // once through the lastNotifyOut == 0 test. This branch runs only when nothing is
                // over its limit and no trend check is due.
                DCSConfigDataSource.putLong("config_OverkillDate.Out", 0);
                DCSConfigDataSource.putLong("config_OverkillDate.Out.Size", 0);
            }
        }
    }


    /**
     * Guarded by serviceCancel, so repeated calls with the same state do nothing. This keeps
     * register and unregister calls paired, and unregisterReceiver throws on a receiver that is
     * not registered. Both directions send ACTION_STATUS at once, so listeners see the new state
     * without the merge delay.
     */
    public void ctrlServiceHandler(int pState) {

        switch (pState) {
            case STATUS_SERVICE_OFF:
                if (!serviceCancel) {
                    // Set first, so a timer runnable that is already running sees it and does not
                    // repost.
                    serviceCancel = true;
                    // unregister all
                    srvHandler.removeCallbacks(srvTimedInet);
                    srvHandler.removeCallbacks(srvTimedTimer);
                    unregisterReceiver(srvPhoneState);
                    unregisterReceiver(srvServiceState);
                    getApplicationContext().getContentResolver().unregisterContentObserver(srvOutgoingSMS);
                    triggerEvent(DCSMainService.ACTION_STATUS);
                    Log.i(getString(R.string.internal_app_name), "DCSMainService: Servicestatus set to OFF");
                }
                break;
            case STATUS_SERVICE_ON:
                if (serviceCancel) {
                    serviceCancel = false;
                    // The internet timer starts after SRVC_DELAYED_INTERVAL, while the plain timer
                    // waits one full SRVC_TIMER_INTERVAL.
                    srvHandler.postDelayed(srvTimedInet, DCSConstants.SRVC_DELAYED_INTERVAL);
                    srvHandler.postDelayed(srvTimedTimer, DCSConstants.SRVC_TIMER_INTERVAL);
                    registerReceiver(srvPhoneState, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
                    registerReceiver(srvServiceState, new IntentFilter(ACTION_RUN));
                    // Registered on the application context's resolver, the same one used to
                    // unregister in the OFF branch.
                    getApplicationContext().getContentResolver().registerContentObserver(DCSConstants.SMS_OBSERVE_PATH, true, srvOutgoingSMS);
                    triggerEvent(DCSMainService.ACTION_STATUS);
                    Log.i(getString(R.string.internal_app_name), "DCSMainService: Servicestatus set to ON");
                }
                break;
            default:
        }
    }

    /**
     * Reports the switched state, not whether the service process is running.
     */
    public int statusServiceHandler() {

        return (serviceCancel) ? STATUS_SERVICE_OFF : STATUS_SERVICE_ON;
    }

    public long statusLastServiceRun() {

        // Auto-unboxed from the Long field, which always holds a value because it is initialised
        // to 0.
        return lastServiceRun;
    }

    /**
     * Reads fresh overview data on each call and returns the trend lines whether or not
     * config_UseMyOverview is set.
     */
    public HashMap<String, String> notificationMessages() {

        return getOverkillNotification(getOverkillData());
    }
}

package de.privedex.dcs_checker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.Telephony.Sms;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.DCSMainService;
import de.privedex.dcs_checker.OreoCompatBroadcast;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelCollectData.TCollectData;
import de.privedex.dcs_checker.types.DCSCallNumberType;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSLocal;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;

/**
 * handle broadcasts from {@link de.privedex.dcs_checker.DCSMainService} - which are initiated by
 * android system events
 */
public class DCSServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        String action = pIntent.getAction();
        Log.i(DCSApplication.getResString(R.string.internal_app_name), "DCSServiceReceiver: received " + action);
        try {
            DCSModelCollectData model = new DCSModelCollectData();
            // One bulk update covers every store the handler makes, so one action's writes land
            // together.
            DCSModelCollectData.startBulkUpdate();
            handleAction(action, model);
            DCSModelCollectData.endBulkUpdate();
            model.close();
        } catch (SQLException e) {
            Log.e(DCSApplication.getResString(R.string.internal_app_name), "SQLException - action handling canceled", e);
        }
    }

    /**
     * handle action from database-intent and start evaluation and/or saving
     *
     * @param pAction action string to handle
     * @param pModel  model to store collected data
     */
    private void handleAction(String pAction, DCSModelCollectData pModel) {
        // The row at time base 0 holds metadata, not a day. It has the last raw traffic level in
        // KB and the dates of the newest counted SMS and call. Handlers read and update it, then
        // store it again.
        TCollectData metaData = getCollectData(pModel);  // get data from database

        if (DCSMainService.ACTION_INET.equals(pAction)) {
            handleActionInet(pModel, metaData);
        }
        if (DCSMainService.ACTION_SMS.equals(pAction)) {
            handleActionSMS(pModel, metaData);
        }
        if (DCSMainService.ACTION_CALL.equals(pAction)) {
            handleActionCall(pModel, metaData);
        }
        if (DCSMainService.ACTION_INIT.equals(pAction)) {
            handleActionInit(pModel, metaData);
        }

        // event for displaying status of RUN
        Intent event = new Intent().setAction(DCSApplication.getResString(R.string.action_broadcast_status_run));
        // A status broadcast with the current time in ms goes out after every action, including
        // unrecognised ones.
        event.putExtra(DCSApplication.getResString(R.string.action_param_status_run),
                Calendar.getInstance().getTimeInMillis());
        OreoCompatBroadcast.sendBroadcast(DCSApplication.getAppContext(), event);
    }

    /**
     * handle action "Internet" by trying to collect data and save it to the database
     *
     * @param pModel    model to store collected data
     * @param pMetaData return-parameter: data for precision results
     */
    private void handleActionInet(DCSModelCollectData pModel, TCollectData pMetaData) {
        Calendar calMetaTime = Calendar.getInstance();
        // check transmitted data (since reboot - return 0 for older devices)
        // newer android supports additional values: TrafficStats.getTotalRxBytes() and TrafficStats.getTotalTxBytes()
        long collectInet = Math.round((TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes()) / 1024);
        // collectInet is in KB and truncated by long division before Math.round (2047 bytes give
        // 1). If it is 0, the stored level is reused, so the difference below adds nothing.
        if (collectInet == 0) {                     // preserve old level, if no data is available
            collectInet = pMetaData.inet;
        }
        // A level of 0 means first run or a reboot, which resets the counters. The whole total
        // since boot is then spread over the days since boot, working back from today.
        if (pMetaData.inet == 0) {                  // already reboot since last capture -> insert overall values snychronized over all days since last reboot
            long calculatedInet = collectInet;
            Calendar calLastBoot = Calendar.getInstance();
            // metaTime - elapsedRealtime = lastBoot (approximately)
            calLastBoot.setTimeInMillis(calMetaTime.getTimeInMillis() - SystemClock.elapsedRealtime());
            // This equals elapsedRealtime in whole days, rounded up: 30 hours since boot gives 2
            // days.
            long daysFromBoot = (long) Math.ceil(((float) (calMetaTime.getTimeInMillis() - calLastBoot.getTimeInMillis())
                    / 24 / 60 / 60 / 1000));

            // calculatedInet shrinks across iterations by each day's existing value, and each day
            // gets calculatedInet / daysFromBoot (long division). With 1000 KB over 3 days and
            // today already holding 100, today gets 100 + 300 and an empty day gets 300.
            for (int i = 0; i < daysFromBoot; i++) {
                TCollectData data = getCollectData(pModel, DCSTimeBase.get(calMetaTime));
                if (data.inet > 0) {
                    if (calculatedInet > data.inet) {
                        calculatedInet -= data.inet;
                    } else {
                        calculatedInet = 0;
                    }
                    data.inet += Math.floor(calculatedInet / daysFromBoot);
                } else {
                    data.inet = (long) Math.floor(calculatedInet / daysFromBoot);
                }
                pModel.setData(data);                   // set current data in model
                pModel.store(DCSTimeBase.get(calMetaTime));   // write hole data to database (now use variable time base)
                calMetaTime.add(Calendar.DATE, -1);
            }
        } else {                                    // no reboot since last capture -> calculate diff of transmitted data -> classical algorithm
            TCollectData data = getCollectData(pModel, DCSTimeBase.get(calMetaTime));
            // A stored level above the current counter means the counter restarted, so only the
            // current value is added.
            if (pMetaData.inet > collectInet) {         // overflow on counter detected (no reboot, high transmission amount)
                data.inet += collectInet;
            } else {                                    // no overflow on counter detected
                data.inet = data.inet + collectInet - pMetaData.inet;
            }
            pModel.setData(data);                   // set current data in model
            pModel.store(DCSTimeBase.get(calMetaTime));   // write data for current time base to database
        }

        // update meta-data
        pMetaData.inet = collectInet;                 // everytime the current traffic-stats should be stored in database, for further calculations
        // The raw counter level is stored, not the day total, so the next run can take the
        // difference.
        pModel.setData(pMetaData);
        pModel.store();                             // write metadata to database
    }

    /**
     * handle action "SMS" by trying to collect data and save it to the database
     *
     * @param pModel    model to store collected data
     * @param pMetaData precalculated data (need for precise calculation)
     */
    private void handleActionSMS(DCSModelCollectData pModel, TCollectData pMetaData) {
        // structure is a temporary building copy of database-time-structure
        Map<Long, TCollectData> dataMap = new ArrayMap<>();
        Calendar calMetaTime = Calendar.getInstance();

        String[] select = new String[]{"date", "type", "body"};
        // Only sent or inbox messages newer than the stored SMS date, with status complete or
        // none, are returned. The five filterVars bind to the placeholders in this order.
        String filter = Sms.DATE + " > ? AND " + Sms.TYPE + " IN (?, ?) AND (" // date > ? AND type IN (?, ?) AND (
                + Sms.STATUS + " = ? OR " + Sms.STATUS + " = ? " +            // status = ? OR status = ?
                ")";                                                        // )
        String filterVars[] = new String[]{Long.toString(pMetaData.sms), Integer.toString(Sms.MESSAGE_TYPE_SENT),
                Integer.toString(Sms.MESSAGE_TYPE_INBOX), Integer.toString(Sms.STATUS_COMPLETE),
                Integer.toString(Sms.STATUS_NONE)};
        String order = Sms.DATE + " DESC";
        DCSLocal dcsLocal = DCSLocal.getInstance();

        // get all data via uri SMS_OBSERVE_PATH
        Cursor c = null;
        try {
            c = DCSApplication.getAppContext().getContentResolver().query(
                    DCSConstants.SMS_OBSERVE_PATH, select, filter, filterVars, order);
            if (c != null) {                        // we get the whole table?
                if (c.moveToFirst()) {              // at least one entry
                    while (!c.isAfterLast()) {
                        long metaDataSMS = c.getLong(c.getColumnIndex(Sms.DATE));
                        int smsType = c.getInt(c.getColumnIndex(Sms.TYPE));
                        if (smsType == Sms.MESSAGE_TYPE_SENT
                                && dcsLocal.countOutgoingSMS()
                                || smsType == Sms.MESSAGE_TYPE_INBOX
                                && dcsLocal.countIncommingSMS()) {
                            calMetaTime.setTimeInMillis(c.getLong(c.getColumnIndex("date")));
                            long timeBase = DCSTimeBase.get(calMetaTime);
                            TCollectData data;
                            if (dataMap.containsKey(timeBase)) {   // data already known? - use for copy
                                data = dataMap.get(timeBase);
                            } else {
                                data = DCSModelCollectData.dataInstance();
                            }
                            // count message parts of 160 characters
                            if (smsType == Sms.MESSAGE_TYPE_SENT) {
                                // Each message counts as ceil(length / 160) parts: 160 characters
                                // give 1, 161 give 2, an empty body 0.
                                data.sms += Math.ceil((float) c.getString(c.getColumnIndex("body")).length() / 160);
                            } else {
                                data.sms_in += Math.ceil((float) c.getString(c.getColumnIndex("body")).length() / 160);
                            }
                            dataMap.put(timeBase, data);
                            // The SMS date mark moves only past counted messages. Skipped
                            // directions leave it where it was, so their messages are returned
                            // again next time.
                            if (metaDataSMS > pMetaData.sms) {
                                pMetaData.sms = metaDataSMS;        // set metaDataSMS to latest cursor entry
                            }
                        }
                        c.moveToNext();
                    }

                    // use iterator from dataMap to update or insert object in database:
                    for (Long key : dataMap.keySet()) {
                        // load entry for time base or create a new one
                        TCollectData data = getCollectData(pModel, key);
                        if (pMetaData.sms == 0) {
                            if (data.sms < dataMap.get(key).sms)
                                data.sms = dataMap.get(key).sms;
                            if (data.sms_in < dataMap.get(key).sms_in)
                                data.sms_in = dataMap.get(key).sms_in;
                        } else {
                            // The map holds only messages newer than the old mark, so adding to
                            // the stored day totals counts each message once.
                            data.sms += dataMap.get(key).sms;
                            data.sms_in += dataMap.get(key).sms_in;
                        }
                        pModel.setData(data);
                        pModel.store(key);
                    }
                }
            } else {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSServiceReceiver: " + "empty content cursor");
            }
        } catch (Exception e) {
            // Any exception here skips the remaining day stores. The metadata below is still
            // written, including a date mark already advanced in the loop.
            Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSServiceReceiver: " + "error on handleActionSMS", e);
        } finally {
            // The cursor is released on the error path as well.
            if (c != null)
                c.close();
        }

        // writing received data with highest seenSMS to database
        pModel.setData(pMetaData);
        pModel.store();
    }

    /**
     * handle action "Call" by trying to collect data and save it to the database
     *
     * @param pModel    model to store collected data
     * @param pMetaData precalculated data (need for precise calculation)
     */
    private void handleActionCall(DCSModelCollectData pModel, TCollectData pMetaData) {
        // structure is a temporary building copy of database-time-structure
        Map<Long, TCollectData> dataMap = new ArrayMap<>();
        Calendar calMetaTime = Calendar.getInstance();

        String[] select = new String[]{Calls.DATE, Calls.TYPE, Calls.NUMBER, Calls.DURATION};
        String filter = Calls.DATE + " > ? AND "
                + Calls.TYPE + " IN (?, ?)";
        String[] filterVars = new String[]{Long.toString(pMetaData.mobile),
                Integer.toString(Calls.OUTGOING_TYPE), Integer.toString(Calls.INCOMING_TYPE)};
        String order = Calls.DATE + " DESC";
        DCSLocal dcsLocal = DCSLocal.getInstance();

        // get all data from uri CallLog
        try {
            Cursor c = DCSApplication.getAppContext().getContentResolver().query(
                    Calls.CONTENT_URI, select, filter, filterVars, order);
            if (c != null) {                        // we get the whole table?
                if (c.moveToFirst()) {              // at least one entry
                    // With DATE DESC, the first row is the newest matching call. The call mark is
                    // set to it regardless of duration or counting settings, unlike SMS.
                    pMetaData.mobile = c.getLong(c.getColumnIndex(Calls.DATE));
                    while (!c.isAfterLast()) {
                        long callDuration = c.getLong(c.getColumnIndex(Calls.DURATION));
                        // Zero-duration calls are not counted.
                        if (callDuration > 0) {     // count duration on billed calls
                            calMetaTime.setTimeInMillis(c.getLong(c.getColumnIndex("date")));
                            long timeBase = DCSTimeBase.get(calMetaTime);
                            TCollectData data;
                            if (dataMap.containsKey(timeBase)) {   // data already known? - use for copy
                                data = dataMap.get(timeBase);
                            } else {
                                data = DCSModelCollectData.dataInstance();
                            }
                            // 60 s gives 1 minute and 61 s gives 2.
                            callDuration = (long) Math.ceil(callDuration / 60d);   // seconds -> started minutes
                            int callType = c.getInt(c.getColumnIndex(Calls.TYPE));
                            // Calls in a direction that is not counted are skipped, but the mark
                            // set above has already moved past them.
                            if (callType == Calls.OUTGOING_TYPE && dcsLocal.countOutgoingCall()
                                    || callType == Calls.INCOMING_TYPE && dcsLocal.countIncommingCall()) {
                                // Types other than 1, 2 and 3 add nothing, though the day entry is
                                // still placed in the map.
                                switch (getCallNumberType(c.getString(c.getColumnIndex(Calls.NUMBER)))) {
                                    case DCSConstants.CALL_TYPE_MOBILE:
                                        if (callType == Calls.OUTGOING_TYPE) {
                                            data.mobile += callDuration;
                                        } else {
                                            data.mobile_in += callDuration;
                                        }
                                        break;
                                    case DCSConstants.CALL_TYPE_WIRED:
                                        if (callType == Calls.OUTGOING_TYPE) {
                                            data.wired += callDuration;
                                        } else {
                                            data.wired_in += callDuration;
                                        }
                                        break;
                                    case DCSConstants.CALL_TYPE_EXTRA:
                                        if (callType == Calls.OUTGOING_TYPE) {
                                            data.extra += callDuration;
                                        } else {
                                            data.extra_in += callDuration;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                dataMap.put(timeBase, data);
                            }
                        }
                        c.moveToNext();
                    }

                    // use iterator from dataMap to update or insert object in database:
                    for (Long key : dataMap.keySet()) {
                        // load entry for time base or create a new one
                        TCollectData data = getCollectData(pModel, key);
                        if (pMetaData.mobile == 0) {
                            if (data.mobile < dataMap.get(key).mobile)
                                data.mobile = dataMap.get(key).mobile;
                            if (data.mobile_in < dataMap.get(key).mobile_in)
                                data.mobile_in = dataMap.get(key).mobile_in;
                            if (data.wired < dataMap.get(key).wired)
                                data.wired = dataMap.get(key).wired;
                            if (data.wired_in < dataMap.get(key).wired_in)
                                data.wired_in = dataMap.get(key).wired_in;
                            if (data.extra < dataMap.get(key).extra)
                                data.extra = dataMap.get(key).extra;
                            if (data.extra_in < dataMap.get(key).extra_in)
                                data.extra_in = dataMap.get(key).extra_in;
                        } else {
                            // Only calls newer than the old mark are in the map, so adding counts
                            // each call once.
                            data.mobile += dataMap.get(key).mobile;
                            data.mobile_in += dataMap.get(key).mobile_in;
                            data.wired += dataMap.get(key).wired;
                            data.wired_in += dataMap.get(key).wired_in;
                            data.extra += dataMap.get(key).extra;
                            data.extra_in += dataMap.get(key).extra_in;
                        }
                        pModel.setData(data);
                        pModel.store(key);
                    }
                }
                c.close();
            } else {
                Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSServiceReceiver: " + "empty content cursor");
            }
        } catch (Exception e) {
            Log.e(DCSApplication.getResString(R.string.internal_app_name), "DCSServiceReceiver: " + "error on handleActionCall", e);
        }
        // writing received data with highest seenCallLog to database
        pModel.setData(pMetaData);
        // The metadata is stored even if the query failed or returned nothing.
        pModel.store();
    }

    /**
     * handle action "Init" by collecting data of all existing categories
     *
     * @param pModel    model to store collected data
     * @param pMetaData precalculated data (need for precise calculation)
     */
    private void handleActionInit(DCSModelCollectData pModel, TCollectData pMetaData) {
        // All three handlers share one metadata object, and each stores it. Later stores therefore
        // carry the earlier handlers' updates.
        handleActionInet(pModel, pMetaData);
        handleActionSMS(pModel, pMetaData);
        handleActionCall(pModel, pMetaData);
        Intent event = new Intent().setAction(DCSApplication.getResString(R.string.action_broadcast_initcompleted));
        OreoCompatBroadcast.sendBroadcast(DCSApplication.getAppContext(), event);
    }

    /**
     * {@link #getCollectData(DCSModelCollectData)}
     *
     * @param pModel    model to load data from
     * @param pTimeBase base to load data from
     * @return data collected for given date-timebase
     */
    TCollectData getCollectData(DCSModelCollectData pModel, long pTimeBase) {
        TCollectData res;
        // A time base with no stored row yields a fresh, empty instance, so callers always get an
        // object to add to.
        if (pModel.loadByTimeBase(pTimeBase)) {  // get data from database
            res = pModel.getData();
        } else {
            res = DCSModelCollectData.dataInstance();
        }
        return res;
    }

    /**
     * get data for given model
     *
     * @param pModel model to load data from
     * @return meta data stored with time base 0 as TCollectData
     */
    private TCollectData getCollectData(DCSModelCollectData pModel) {
        // Time base 0 is reserved for the metadata row.
        return getCollectData(pModel, DCSModelCollectData.metaTimeBase);
    }

    /**
     * get {@link DCSCallNumberType} for given phone-number (use static method in {@link DCSCallNumberType})
     *
     * @param pPhoneNumber phone number to get type for
     * @return type of given phone number
     */
    private static int getCallNumberType(String pPhoneNumber) {
        return DCSCallNumberType.getType(pPhoneNumber);
    }
}

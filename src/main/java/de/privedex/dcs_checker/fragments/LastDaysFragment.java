/*
 * Lists the collected records newer than DCSConstants.DAYLIST_LENGTH days ago, newest first.
 * onAttach creates the adapter and opens DCSCollectDataSource, then runs the query. onDetach
 * closes the cursor, then the source. Every activity state change reruns the same query and swaps
 * in the new cursor. The inner CursorAdapter reads each row's columns as longs and formats them
 * for display through DCSTimeBase and DCSModelCollectData.
 */
package de.privedex.dcs_checker.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.types.DCSCollectDataSource;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSTimeBase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Fragment für letzte 30 Tage
 */
public final class LastDaysFragment extends DCSBaseListFragment {
    /**
     * Exists only between attach and detach; detach sets it back to null.
     */
    private LastDayDataAdapter dataAdapter;
    /**
     * Null when opening failed or after detach, which tells onDetach whether there is anything to
     * close.
     */
    private DCSCollectDataSource dataSource;

    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);

        dataAdapter = new LastDayDataAdapter();
        dataSource = new DCSCollectDataSource();

        try {
            dataSource.open();

            doQuery();
        } catch (SQLException e) {
            // Clearing the source makes onDetach skip close; the adapter is still set below, so
            // the list shows empty instead of failing.
            dataSource = null;

            Log.e(getString(R.string.internal_app_name), "can't open datasource...", e);
        }

        setListAdapter(dataAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The adapter's cursor is closed before its data source.
        dataAdapter.changeCursor(null);
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }

        dataAdapter = null;
    }

    /**
     * Goes back DAYLIST_LENGTH days from the current time and converts that moment with
     * DCSTimeBase.get. It then loads only rows whose time_base is strictly greater, ordered newest
     * first.
     */
    void doQuery() throws SQLException {
        Calendar cal = Calendar.getInstance();
        String filter;
        String[] filterArgs;

        cal.add(Calendar.DATE, -DCSConstants.DAYLIST_LENGTH);

        filter = "time_base > ?";
        filterArgs = new String[]{Long.toString(DCSTimeBase.get(cal))};

        Cursor c = dataSource.load(filter, filterArgs, "time_base DESC", null);

        // changeCursor also closes the cursor it replaces, so requerying does not leak the
        // previous one.
        dataAdapter.changeCursor(c);
    }

    @Override
    public void onActivityStateChange(ContentValues pEventValues) {
        try {
            // Requeries on every state event, whatever its keys.
            doQuery();
        } catch (SQLException e) {
            Log.e(getString(R.string.internal_app_name), "can't requery...", e);
        }
    }

    private final class LastDayDataAdapter extends CursorAdapter {
        public LastDayDataAdapter() {
            // It starts with no cursor and flags 0, so no content observer is registered; new data
            // shows only when doQuery swaps in a new cursor.
            super(DCSApplication.getAppContext(), null, 0);
        }

        @Override
        public View newView(Context pContext, Cursor pCursor, ViewGroup pParent) {
            return LayoutInflater.from(pContext).inflate(R.layout.fragment_last_days, pParent, false);
        }

        @Override
        public void bindView(View pView, Context pContext, Cursor pCursor) {
            TextView timebase = pView.findViewById(R.id.ldItemTimeBase);
            TextView inet = pView.findViewById(R.id.ldItemInet);
            TextView sms = pView.findViewById(R.id.ldItemSMS);
            TextView mobile = pView.findViewById(R.id.ldItemMobile);
            TextView wired = pView.findViewById(R.id.ldItemWired);
            TextView extra = pView.findViewById(R.id.ldItemExtra);

            // Columns are found by name on each bind, so the query must return time_base, inet,
            // sms, mobile, wired and extra.
            timebase.setText(DCSTimeBase.get(pCursor.getLong(pCursor.getColumnIndex("time_base"))));
            inet.setText(DCSModelCollectData.getInet(pCursor.getLong(pCursor.getColumnIndex("inet"))));
            sms.setText(DCSModelCollectData.getSMS(pCursor.getLong(pCursor.getColumnIndex("sms"))));
            mobile.setText(DCSModelCollectData.getMobile(pCursor.getLong(pCursor.getColumnIndex("mobile"))));
            wired.setText(DCSModelCollectData.getWired(pCursor.getLong(pCursor.getColumnIndex("wired"))));
            extra.setText(DCSModelCollectData.getExtra(pCursor.getLong(pCursor.getColumnIndex("extra"))));
        }
    }

}

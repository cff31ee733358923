/*
 * Shows one summary row each for inet, call and sms. Each row has an average with its unit, a
 * history chart, a trend icon and a pictogram. The fragment listens to DCSModelConfig and
 * DCSModelCollectData from onCreate to onDetach, and any change redraws the rows. Activity state
 * events redraw them only when they carry the inet, sms, mobile or wired key. A tap on any row
 * asks the host to show the overview options, and each bind of the last row sends a legend
 * description to the host.
 */
package de.privedex.dcs_checker.fragments;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.models.DCSModel;
import de.privedex.dcs_checker.models.DCSModelCollectData;
import de.privedex.dcs_checker.models.DCSModelConfig;
import de.privedex.dcs_checker.models.DCSModelOverview;
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSOverviewAdapter;
import de.privedex.dcs_checker.views.DCSHistoryView;
import de.privedex.dcs_checker.views.DCSTrendView;

import java.util.Calendar;

public final class OverviewFragment extends DCSBaseListFragment implements DCSModel.DCSModelListener {
    private OverviewAdapter dataAdapter;

    public OverviewFragment() {
        super();
    }

    /**
     * The arguments bundle is empty but set, so getArguments never returns null for instances made
     * here.
     */
    public static OverviewFragment newInstance() {
        OverviewFragment fragment = new OverviewFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        dataAdapter = new OverviewAdapter();

        // Listeners are registered after onAttach has run and removed in onDetach, so model
        // callbacks only come while attached.
        DCSModelConfig.registerListener(this);
        DCSModelCollectData.registerListener(this);
        setListAdapter(dataAdapter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        DCSModelConfig.unregisterListener(this);
        DCSModelCollectData.unregisterListener(this);

        dataAdapter = null;
    }

    @Override
    public void onListItemClick(ListView pList, View pView, int pPosition, long pId) {
        // The tapped position is ignored; every row sends the same command.
        ContentValues interActValues = new ContentValues();

        interActValues.put("command", DCSConstants.CMD_SHOW_OPTION_OVERVIEW);

        onFragmentInteraction(interActValues);
    }

// -----------------------------------------------------------

    private final class OverviewAdapter extends DCSOverviewAdapter {
        private final LayoutInflater inflater;

        public OverviewAdapter() {
            // The order of these calls fixes the rows: inet at position 0, call at 1 and sms at 2.
            addItem("inet", false);
            addItem("call", false);
            addItem("sms", false);
            notifyDataSetChanged();

            // The inflater uses the application context, which outlives the fragment.
            inflater = LayoutInflater.from(DCSApplication.getAppContext());
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            DataItem record = getItem(pPosition);
            viewHolder mViewHolder;

            if (pConvertView == null) {
                mViewHolder = new viewHolder();

                // Layout für einen Eintrag besorgen
                pConvertView = inflater.inflate(R.layout.layout_overview, pParent, false);

                mViewHolder.average = pConvertView.findViewById(R.id.ovItemAverage);
                mViewHolder.avMetric = pConvertView.findViewById(R.id.ovItemMetric);
                mViewHolder.trendView = pConvertView.findViewById(R.id.ovViewTrend);
                mViewHolder.trendIcon = pConvertView.findViewById(R.id.ovTrendIcon);
                mViewHolder.imgPict = pConvertView.findViewById(R.id.ovItemPictogram);

                pConvertView.setTag(mViewHolder);
            } else {
                mViewHolder = (viewHolder) pConvertView.getTag();
            }

            // Every visible part of the row comes from record.data, so a redraw after a model
            // change picks up new values.
            mViewHolder.average.setText(record.data.toString());
            mViewHolder.avMetric.setText(record.data.getUnit());
            mViewHolder.trendView.setTrendData(record.data);
            mViewHolder.trendIcon.setTrend(record.data.trendValue);
            mViewHolder.imgPict.setImageResource(record.data.getIconResID());

            // f. Legende nur beim letzten Eintrag vorbereiten
            if (pPosition == (getCount() - 1)) {
                ContentValues interActValues = new ContentValues();
                Calendar cal = DCSModelOverview.getStartDate();

                interActValues.put("command", DCSConstants.CMD_PROG_SET_DESCRIPTION);
                interActValues.put("prmProgPrefix", "overview");
                interActValues.put("prmProgTitle", getString(R.string.txt_ovDescriptionTitle));
                // The start date from DCSModelOverview is formatted with the pattern string from
                // resources and inserted into the description text.
                interActValues.put("prmProgDescription",
                        getString(R.string.txt_ovDescriptionText,
                                DateFormat.format(getString(R.string.txt_ovDateFormat), cal)));

                // Qualified with OverviewFragment.this so the call goes to the fragment's
                // forwarder, which adds the fragment as source.
                OverviewFragment.this.onFragmentInteraction(interActValues);
            }

            return pConvertView;
        }

        class viewHolder {
            TextView average;
            TextView avMetric;
            DCSHistoryView trendView;
            DCSTrendView trendIcon;
            ImageView imgPict;
        }
    }

    @Override
    public void onActivityStateChange(ContentValues pEventValues) {
        // Only the presence of these keys counts, not their values; an event without them causes
        // no redraw.
        boolean modelsChanged = pEventValues.containsKey("inet") ||
                pEventValues.containsKey("sms") ||
                pEventValues.containsKey("mobile") ||
                pEventValues.containsKey("wired");

        if (modelsChanged) {
            dataAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onModelDataChange(ContentValues pValues) {
        // Any model change redraws all rows, since every row reads its values fresh while binding.
        dataAdapter.notifyDataSetChanged();
    }

}

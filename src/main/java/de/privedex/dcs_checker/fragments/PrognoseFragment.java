/*
 * Shows a list of three prognosis rows, added as "inet", "call" and "sms", through an adapter
 * built on DCSPrognoseAdapter, and redraws it when model data changes or when an activity state
 * change names one of four counter keys. The fragment joins the shared listener list in onCreate
 * and leaves it in onDetach, after which the adapter is null. Drawing the last row sends a
 * description command to the host through onFragmentInteraction. The description text depends on a
 * flag and a length taken from the first row.
 */
package de.privedex.dcs_checker.fragments;

import android.content.ContentValues;
import android.os.Bundle;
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
import de.privedex.dcs_checker.types.DCSConstants;
import de.privedex.dcs_checker.types.DCSPrognoseAdapter;
import de.privedex.dcs_checker.views.DCSTrendView;

public class PrognoseFragment extends DCSBaseListFragment
                              implements DCSModel.DCSModelListener
{
	/**
	 * Created in onCreate and cleared in onDetach, so the callbacks below may only run between
	 * those two points.
	 */
	private PrognoseAdapter dataAdapter;



	/**
	 * Attaches an empty argument bundle, so the fragment reads no arguments.
	 */
	public static PrognoseFragment newInstance()
	{
		PrognoseFragment fragment = new PrognoseFragment();
		Bundle           args     = new Bundle();

		fragment.setArguments(args);

		return fragment;
	} // static PrognoseFragment newInstance()



	@Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);

		dataAdapter = new PrognoseAdapter();

		// The list is the static one kept in DCSModel, so changes sent through DCSModelConfig.set
		// reach onModelDataChange here too, not only collect-data stores.
		DCSModelCollectData.registerListener(this);

		setListAdapter(dataAdapter);
	} // public void onCreate(Bundle pSavedInstanceState)



	@Override
	public void onDetach()
	{
		super.onDetach();

		// Unregisters before the adapter is cleared because onModelDataChange dereferences
		// dataAdapter without a null check.
		DCSModelCollectData.unregisterListener(this);

		dataAdapter = null;
	} // public void onDetach()



	@Override
	public void onListItemClick(ListView pList, View pView, int pPosition, long pId)
	{
		// Every row sends the same command, whatever its position or id.
		ContentValues intermValues = new ContentValues();
		intermValues.put("command", DCSConstants.CMD_SHOW_OPTION_PROGNOSE);
		onFragmentInteraction(intermValues);
	}

	@Override
	public void onModelDataChange(ContentValues pValues)
	{
		dataAdapter.notifyDataSetChanged();
	}



	@Override
	public void onActivityStateChange(ContentValues pValues)
	{
		// Only these keys trigger a redraw; any other key in pValues is ignored.
		if( pValues.containsKey("inet")
		 || pValues.containsKey("sms")
		 || pValues.containsKey("mobile")
		 || pValues.containsKey("wired") ){
			dataAdapter.notifyDataSetChanged();
		}
	} // public void onActivityStateChange(ContentValues pValues)



	private final class PrognoseAdapter extends DCSPrognoseAdapter
	{
		/**
		 * Sticky flag: the shown code only ever sets it to true, so once the first row has been
		 * short it stays low until a new adapter is built.
		 */
		private boolean    isLowDataBase = false;
		private Integer    istLength     = 0;

		private final LayoutInflater inflater;



		public PrognoseAdapter()
		{
			addItem("inet", false);
			addItem("call", false);
			addItem("sms",  false);

			notifyDataSetChanged();

			inflater = LayoutInflater.from(DCSApplication.getAppContext());
		} // public PrognoseAdapter()



		/*(non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */

		@Override
		public View getView(final int pPosition, View pConvertView, ViewGroup pParent)
		{
			final DataItem     record = getItem(pPosition);
			final viewHolder   mViewHolder;



			// Only row 0 feeds the description state. For example, istLength 3 with sollLength 7
			// sets the flag, and the low description text is chosen.
			if(pPosition == 0)
			{
				if( !isLowDataBase
				 && record.data.istLength < record.data.sollLength )
					isLowDataBase = true;

				istLength = record.data.istLength;
			}

			// View-holder reuse: a fresh row is inflated and its child views are looked up once.
			// Recycled rows take the holder from the tag.
			if(pConvertView == null)
			{
				mViewHolder  = new viewHolder();
				pConvertView = inflater.inflate(R.layout.layout_prognose, pParent, false);

				mViewHolder.prognose  = (TextView) pConvertView.findViewById(R.id.progItemPrognose);
				mViewHolder.progUnit  = (TextView) pConvertView.findViewById(R.id.progItemUnit);
				mViewHolder.iTitle    = (TextView) pConvertView.findViewById(R.id.progItemIName);
				mViewHolder.title     = (TextView) pConvertView.findViewById(R.id.progItemName);
				mViewHolder.trendIcon = (DCSTrendView) pConvertView.findViewById(R.id.progTrendIcon);
				mViewHolder.imgIcon   = (ImageView) pConvertView.findViewById(R.id.progItemIcon);

				pConvertView.setTag(mViewHolder);
			}
			else
				mViewHolder = (viewHolder) pConvertView.getTag();



			mViewHolder.prognose.setText(record.data.toString());
			mViewHolder.progUnit.setText(record.data.getUnit());
			// The string resource is found by name, so for an item id X the resource
			// txt_progITitle_X must exist in the app package.
			mViewHolder.iTitle.setText(
					PrognoseFragment.this.getString(
							 PrognoseFragment.this.getResources().getIdentifier(
									  "txt_progITitle_" + record.data.id, "string",
									  DCSApplication.getAppContext().getPackageName()))
				);
			mViewHolder.title.setText(
				PrognoseFragment.this.getString(
						 PrognoseFragment.this.getResources().getIdentifier(
								  "txt_progTitle_" + record.data.id, "string",
								  DCSApplication.getAppContext().getPackageName()))
				);
			mViewHolder.trendIcon.setTrend(record.data.trendValue);
			mViewHolder.imgIcon.setImageResource(record.data.getIconResID());

			// Runs each time the last row is drawn, so the description can be sent many times. It
			// uses whatever row 0 last stored in isLowDataBase and istLength.
			if(pPosition == (getCount()-1))
			{
				ContentValues intermValues = new ContentValues();
				intermValues.put("command", DCSConstants.CMD_PROG_SET_DESCRIPTION);
				intermValues.put("prmProgPrefix", "monitor");
				intermValues.put("prmProgTitle", PrognoseFragment.this.getString(R.string.txt_progDescriptionTitle));
				// The high text is a format string that receives istLength as its argument.
				intermValues.put("prmProgDescription", isLowDataBase
					? PrognoseFragment.this.getString(R.string.txt_progDescriptionTextLow)
					: PrognoseFragment.this.getString(R.string.txt_progDescriptionTextHigh, istLength));
				PrognoseFragment.this.onFragmentInteraction(intermValues);
			}



			return pConvertView;
		} // public View getView(int pPosition, View pConvertView, ViewGroup pParent)



		/**
		 * Caches the six child views of one inflated row so getView skips findViewById on reuse.
		 */
		class viewHolder
		{
			ImageView    imgIcon;
			TextView     prognose;
			TextView     progUnit;
			TextView     iTitle;
			TextView     title;
			DCSTrendView trendIcon;
		}
	} // private final class PrognoseAdapter extends DCSPrognoseAdapter
}

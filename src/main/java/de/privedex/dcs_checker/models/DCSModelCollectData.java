/*
 * Holds one record of nine usage counters and moves it to and from a DCSCollectDataSource row
 * keyed by time_base. Time base 0 (metaTimeBase) is a special row. The constructor opens the
 * source and close releases it, after which loads return false and stores do nothing. A store with
 * a positive time base notifies the shared listeners, unless a bulk update has switched
 * notifications off. endBulkUpdate turns them back on and sends one empty notification.
 */
package de.privedex.dcs_checker.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;
import de.privedex.dcs_checker.types.DCSCollectDataSource;

import java.io.Closeable;
import java.sql.SQLException;

public class DCSModelCollectData extends DCSModel implements Closeable
{
	/**
	 * All fields are primitive longs, so the shallow clone from Object.clone gives an independent
	 * copy.
	 */
	public static class TCollectData implements Cloneable
	{
		public long inet      = 0;
		public long sms       = 0;
		public long sms_in    = 0;
		public long mobile    = 0;
		public long mobile_in = 0;
		public long wired     = 0;
		public long wired_in  = 0;
		public long extra     = 0;
		public long extra_in  = 0;

		@Override
		public String toString() {
			return "Inet: "        + Long.toString(inet)
			     + ", SMS out: "   + Long.toString(sms)
			     + ", SMS in: "    + Long.toString(sms_in)
			     + ", Mobile out: "+ Long.toString(mobile)
			     + ", Mobile in: " + Long.toString(mobile_in)
			     + ", Wired out: " + Long.toString(wired)
			     + ", Wired in: "  + Long.toString(wired_in)
			     + ", Extra out: " + Long.toString(extra)
			     + ", Extra in: "  + Long.toString(extra_in);
		}

		@Override
		protected TCollectData clone() throws CloneNotSupportedException
		{
			return (TCollectData) super.clone();
		}
	} // public static class TCollectData



	/**
	 * Stores under this base write call and call_in as 0 and send no notification.
	 */
	public  static final long metaTimeBase = 0;

	/**
	 * Static, so one bulk update silences notifications from every instance until endBulkUpdate
	 * runs.
	 */
	private static boolean    triggerDataStore = true;

	private final TCollectData data = new TCollectData();

	private DCSCollectDataSource dataSource;



	/**
	 * Any failure from open is wrapped in java.sql.SQLException, so callers handle a single
	 * checked type.
	 */
	public DCSModelCollectData() throws SQLException
	{
		dataSource = new DCSCollectDataSource();
		try
		{
			dataSource.open();
		}
		catch(Exception e)
		{
			throw new SQLException(e);
		}
	} // public DCSModelCollectData() throws SQLException



	/**
	 * Hides DCSModel.onModelChange for calls in this class. While a bulk update runs, changes are
	 * dropped, not queued.
	 */
	static void onModelChange(ContentValues pData)
	{
		if(triggerDataStore)
			DCSModel.onModelChange(pData);
	} // static void onModelChange(ContentValues pData)



	@Override
	public void close()
	{
		// dataSource is set to null afterwards; the null checks in loadByTimeBase and store depend
		// on this.
		dataSource.close();
		dataSource = null;
	} // public void close()



	public static TCollectData dataInstance()
	{
		return new TCollectData();
	} // public static TCollectData dataInstance()



	public static void startBulkUpdate()
	{
		triggerDataStore = false;
	} // public static void startBulkUpdate()



	/**
	 * Listeners get one empty ContentValues, so they must refresh from the model and not from the
	 * payload.
	 */
	public static void endBulkUpdate()
	{
		triggerDataStore = true;
		onModelChange(new ContentValues());
	} // public static void endBulkUpdate()



	/**
	 * Copies the fields one by one, so the caller's object is not kept by this instance.
	 */
	public void setData(TCollectData pData)
	{
		setInet(pData.inet);
		setSMS(pData.sms);
		setSMSIn(pData.sms_in);
		setMobile(pData.mobile);
		setMobileIn(pData.mobile_in);
		setWired(pData.wired);
		setWiredIn(pData.wired_in);
		setExtra(pData.extra);
		setExtraIn(pData.extra_in);
	} // public void setData(TCollectData pData)



	void setInet(long pData)
	{
		data.inet = pData;
	} // void setInet(long pData)



	void setSMS(long pData)
	{
		data.sms = pData;
	} // void setSMS(long pData)



	void setSMSIn(long pData)
	{
		data.sms_in = pData;
	} // void setSMSIn(long pData)



	void setMobile(long pData)
	{
		data.mobile = pData;
	} // void setMobile(long pData)



	void setMobileIn(long pData)
	{
		data.mobile_in = pData;
	} // void setMobileIn(long pData)



	void setWired(long pData)
	{
		data.wired = pData;
	} // void setWired(long pData)



	void setWiredIn(long pData)
	{
		data.wired_in = pData;
	} // void setWiredIn(long pData)



	void setExtra(long pData)
	{
		data.extra = pData;
	} // void setExtra(long pData)



	void setExtraIn(long pData)
	{
		data.extra_in = pData;
	} // void setExtraIn(long pData)



	/**
	 * Hands out a copy so callers cannot change the held record. The fallback cannot be reached
	 * because TCollectData implements Cloneable.
	 */
	public TCollectData getData()
	{
		TCollectData  returnValue;

		try
		{
			returnValue = this.data.clone();
		}
		catch (CloneNotSupportedException e)
		{
			returnValue = this.data;
		}

		return returnValue;
	} // public TCollectData getData()



	long getInet()     {return data.inet;}



	/**
	 * Values above 10,240 kB switch to MB with one decimal. For example, 15360 gives "15.0MB" and
	 * 10240 gives "10,240kB". Separators follow the default locale.
	 */
	public static String getInet(long pValue)
	{
		if( pValue > (10 * 1024) )
			return String.format("%,.1f", pValue / 1024.0f) + "MB";
		else
			return String.format("%,d", pValue)       + "kB";
	} // public static String getInet(long pValue)



	long getSMS()      {return data.sms;}
	long getSMSIn()    {return data.sms_in;}

	public static String getSMS(long pValue)
	{
		return String.format("%,d", pValue);
	} // public static String getSMS(long pValue)



	long getMobile()   {return data.mobile;}
	long getMobileIn() {return data.mobile_in;}

	public static String getMobile(long pValue)
	{
		return String.format("%,d", pValue);
	} // public static String getMobile(long pValue)



	long getWired()    {return data.wired;}
	long getWiredIn()  {return data.wired_in;}

	public static String getWired(long pValue)
	{
		return String.format("%,d", pValue);
	} // public static String getWired(long pValue)



	long getExtra()    {return data.extra;}
	long getExtraIn()  {return data.extra_in;}

	public static String getExtra(long pValue)
	{
		return String.format("%,d", pValue);
	} // public static String getExtra(long pValue)



	/**
	 * Reads only the first row. An empty cursor resets all nine counters to 0 and returns false,
	 * so stale values never survive a failed load.
	 */
	boolean setFromCursor(Cursor pCursor)
	{
		if( pCursor.moveToFirst() )
		{
			setInet(pCursor.getLong(pCursor.getColumnIndex("inet")));
			setSMS(pCursor.getLong(pCursor.getColumnIndex("sms")));
			setSMSIn(pCursor.getLong(pCursor.getColumnIndex("sms_in")));
			setMobile(pCursor.getLong(pCursor.getColumnIndex("mobile")));
			setMobileIn(pCursor.getLong(pCursor.getColumnIndex("mobile_in")));
			setWired(pCursor.getLong(pCursor.getColumnIndex("wired")));
			setWiredIn(pCursor.getLong(pCursor.getColumnIndex("wired_in")));
			setExtra(pCursor.getLong(pCursor.getColumnIndex("extra")));
			setExtraIn(pCursor.getLong(pCursor.getColumnIndex("extra_in")));

			return true;
		}
		else
		{
			setInet(0);
			setSMS(0);
			setSMSIn(0);
			setMobile(0);
			setMobileIn(0);
			setWired(0);
			setWiredIn(0);
			setExtra(0);
			setExtraIn(0);

			return false;
		} // else of if

	} // boolean setFromCursor(Cursor pCursor)



	public boolean loadByTimeBase(long pTimeBase)
	{
		boolean      res = false;



		if( dataSource != null )
		{
			Cursor c;

			String[] filterVal = {Long.toString(pTimeBase)};
			try
			{
				// Filters on time_base with the bound argument. res stays false if the source is
				// closed, no row matches, or an SQLException is logged.
				c = dataSource.load("time_base = ?", filterVal, "1");
				res = setFromCursor(c);

				c.close();
			}
			catch (SQLException e)
			{
				Log.e(DCSApplication.getResString(R.string.internal_app_name), "SQLException", e);
			}
		} // if( dataSource != null )



		return res;
	} // public boolean loadByTimeBase(long pTimeBase)



	public boolean loadByTimeBase()
	{
		return loadByTimeBase(metaTimeBase);
	} // public boolean loadByTimeBase()



	public void store(long pTimeBase)
	{
		if( dataSource != null )
		{
			ContentValues       values = new ContentValues();

			values.put("time_base", pTimeBase);
			values.put("inet",      getInet());
			values.put("sms",       getSMS());
			values.put("sms_in",    getSMSIn());
			values.put("mobile",    getMobile());
			values.put("mobile_in", getMobileIn());
			values.put("wired",     getWired());
			values.put("wired_in",  getWiredIn());
			values.put("extra",     getExtra());
			values.put("extra_in",  getExtraIn());
			// call and call_in are derived only for real time bases. For example, mobile 120 and
			// wired 30 store call 150, while the meta row keeps 0.
			if( pTimeBase > 0 )
			{
				values.put("call",    getMobile() + getWired());
				values.put("call_in", getMobileIn() + getWiredIn());
			}
			else
			{
				values.put("call",    0);
				values.put("call_in", 0);
			}

			try
			{
				dataSource.store(values);
				// Listeners hear only about successful stores with a positive time base, and never
				// while a bulk update is running.
				if( pTimeBase > 0 )
					onModelChange(values);
			}
			catch (SQLException e)
			{
				Log.e(DCSApplication.getResString(R.string.internal_app_name), "SQLException", e);
			}
		} // if( dataSource != null )
	} // public void store(long pTimeBase)



	public void store()
	{
		store(metaTimeBase);
	}
}

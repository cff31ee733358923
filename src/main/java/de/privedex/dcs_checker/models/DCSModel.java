/*
 * A static listener registry shared by every model subclass: registering through any subclass adds
 * to the same list. onModelChange passes one ContentValues to each listener in the order they were
 * registered.
 */
package de.privedex.dcs_checker.models;

import android.content.ContentValues;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.ArrayList;

public class DCSModel
{
	public interface DCSModelListener
	{
		void onModelDataChange(ContentValues pValues);
	} // public interface DCSModelListener

	/**
	 * Duplicates are allowed, and unregisterListener removes only the first matching entry.
	 */
	private static final ArrayList<DCSModelListener> listeners = new ArrayList<DCSModelListener>();



	/**
	 * A ClassCastException from one listener is logged and the loop goes on to the next listener.
	 * Any other exception leaves the loop.
	 */
	static void onModelChange(ContentValues pData)
	{
		for(DCSModelListener l : listeners)
		{
			try
			{
				l.onModelDataChange(pData);
			}
			catch( ClassCastException e )
			{
				Log.e(DCSApplication.getResString(R.string.internal_app_name),
					l.toString() + " must implement AXModelListener");
			}
		}
	} // static void onModelChange(ContentValues pData)



	public static void registerListener(DCSModelListener pListener)
	{
		listeners.add(pListener);
	} // public static void registerListener(DCSModelListener pListener)



	public static void unregisterListener(DCSModelListener pListener)
	{
		listeners.remove(pListener);
	} // public static void unregisterListener(DCSModelListener pListener)
}

/*
 * A static-only wrapper, with a private constructor, over the private SharedPreferences file
 * "preferences", offering typed getters with defaults. Every setter writes with apply and then
 * passes the changed keys to the shared DCSModel listeners. Only Boolean, Integer and String
 * values are supported.
 */
package de.privedex.dcs_checker.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.util.Iterator;

public class DCSModelConfig extends DCSModel
{
	/**
	 * Built when the class first loads, so the application context must already be available by
	 * then.
	 */
	private static final SharedPreferences prefs = DCSApplication.getAppContext()
	                                                .getSharedPreferences("preferences",
	                                                                      Context.MODE_PRIVATE);



	public static final String  CONFIG_MAINSERVICE_ON  = "configMainServiceOn";
	public static final boolean CONFIG_MAINSERVICE_DEF = false;



	private DCSModelConfig() {}



	public static Boolean get(String pKey, Boolean pDefault)
	{
		return prefs.getBoolean(pKey, pDefault);
	}



	public static Integer get(String pKey, Integer pDefault)
	{
		return prefs.getInt(pKey, pDefault);
	}



	public static String get(String pKey, String pDefault)
	{
		return prefs.getString(pKey, pDefault);
	}



	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so
	 * listeners notified next already read the new value through get.
	 */
	public static void set(String pKey, Boolean pValue)
	{
		Editor prefEdit = prefs.edit();

		prefEdit.putBoolean(pKey, pValue).apply();

		ContentValues values = new ContentValues();
		values.put(pKey, pValue);
		onModelChange(values);
	}



	public static void set(String pKey, Integer pValue)
	{
		Editor prefEdit = prefs.edit();

		prefEdit.putInt(pKey, pValue).apply();

		ContentValues values = new ContentValues();
		values.put(pKey, pValue);
		onModelChange(values);
	}



	public static void set(String pKey, String pValue)
	{
		Editor prefEdit = prefs.edit();

		prefEdit.putString(pKey, pValue).apply();

		ContentValues values = new ContentValues();
		values.put(pKey, pValue);
		onModelChange(values);
	} // public static void set(String pKey, String pValue)



	/**
	 * Writes every supported entry in one editor. Entries of any other type, for example a Long,
	 * are logged and removed from pValues through the iterator, so the notification carries only
	 * the keys that were stored.
	 */
	public static void set(ContentValues pValues)
	{
		Editor prefEdit = prefs.edit();
		Iterator<String> iterator = pValues.keySet().iterator();

		while( iterator.hasNext() )
		{
			String key = iterator.next();

			if( pValues.get(key) instanceof String )
				prefEdit.putString(key, pValues.getAsString(key));
			else if( pValues.get(key) instanceof Integer )
				prefEdit.putInt(key, pValues.getAsInteger(key));
			else if( pValues.get(key) instanceof Boolean )
				prefEdit.putBoolean(key, pValues.getAsBoolean(key));
			else
			{
				// log the type before the unsupported entry is dropped
				Object value = pValues.get(key);
				Log.e(DCSApplication.getResString(R.string.internal_app_name),
				      (value == null ? "null" : String.valueOf(value.getClass())) +
				      " not supported in AXModelConfig");
				iterator.remove();
			}
		} // while( iterator.hasNext() )

		// A single apply and a single notification cover all keys, however many entries pValues
		// held.
		prefEdit.apply();
		onModelChange(pValues);
	} // public static void set(ContentValues pValues)

}

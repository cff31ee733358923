/*
 * Opens the app's SQLite database and keeps its schema current. onCreate builds both tables
 * directly in the version-5 layout, while onUpgrade walks an older file forward step by step.
 * collect_data holds one row of counters per time_base value, configuration one string value per
 * identifier, and the column constants are the names the rest of the program queries with.
 * SQLiteOpenHelper creates or upgrades the file on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
package de.privedex.dcs_checker.types;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

public class DCSSQLiteDB extends SQLiteOpenHelper
{
	public static final String  TAB_COLLECTDATA = "collect_data";
    public static final String	TAB_CONFIG = "configuration";
	public static final String	COL_CALL = "call";
	public static final String	COL_CALL_IN = "call_in";
	public static final String	COL_EXTRA = "extra";
	public static final String	COL_EXTRA_IN = "extra_in";    
	public static final String	COL_ID = "_id";
    public static final String  COL_IDENTIFY = "identifier";
    public static final String  COL_INET = "inet";
	public static final String	COL_MOBILE = "mobile";
	public static final String	COL_MOBILE_IN = "mobile_in";    
	public static final String	COL_SMS = "sms";
	public static final String	COL_SMS_IN = "sms_in";    
	public static final String	COL_TIME_BASE = "time_base";
    public static final String	COL_VALUE = "config_value";
	public static final String	COL_WIRED = "wired";
	public static final String	COL_WIRED_IN = "wired_in";

	/**
	 * Raising this needs a new step in onUpgrade and the same change in onCreate, because fresh
	 * installs run only onCreate.
	 */
	private static final int    DB_VERSION = 5;
	private static final String DB_NAME = "bht_data.db";

	public DCSSQLiteDB()
	{
		super(DCSApplication.getAppContext(), DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase pDB)
	{
		// The unique time_base constraint allows one row per time base; inserting a second row
		// with the same value fails.
		pDB.execSQL("CREATE TABLE "+TAB_COLLECTDATA+"("+
            COL_ID+" integer PRIMARY KEY AUTOINCREMENT, "+
            COL_TIME_BASE+" integer NOT NULL, "+
            COL_INET+" integer NOT NULL, "+
				COL_SMS+" integer NOT NULL, "+
				COL_SMS_IN+" integer NOT NULL, "+
				COL_MOBILE+" integer NOT NULL, "+
				COL_MOBILE_IN+" integer NOT NULL, "+
				COL_WIRED+" integer NOT NULL, "+
				COL_WIRED_IN+" integer NOT NULL, "+
				COL_CALL+" integer NOT NULL, "+        
				COL_CALL_IN+" integer NOT NULL, "+   
				COL_EXTRA+" integer NOT NULL, "+
				COL_EXTRA_IN+" integer NOT NULL, "+
				"CONSTRAINT idx_time_base UNIQUE ("+COL_TIME_BASE+")"+
				");");
        // Must stay identical to the table created in the version-5 upgrade step.
        pDB.execSQL("CREATE TABLE "+ TAB_CONFIG +"("+
                COL_ID+" integer PRIMARY KEY AUTOINCREMENT, "+
                COL_IDENTIFY+" varchar(64) "+" NOT NULL, "+
                COL_VALUE+" varchar(255)"+" NOT NULL, "+
                "CONSTRAINT idx_identifier UNIQUE ("+COL_IDENTIFY+")"+
				");");

		Log.i(DCSApplication.getResString(R.string.internal_app_name), "Creating database "+DB_NAME+" ("+TAB_COLLECTDATA+")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase pDB, int pOldVer, int pNewVer)
	{
		if (pOldVer != pNewVer)
		{
			// The steps are cumulative, not exclusive: a file at version 3 gets the version-4 and
			// version-5 steps in that order, one at version 1 gets all four.
			Log.i(DCSApplication.getResString(R.string.internal_app_name), "Upgrading database from version " + pOldVer + " to " + pNewVer);
			// Update table to the structure of database version 2
			if(pOldVer < 2)
			{
				// SQLite adds a NOT NULL column only when it has a non-null default, hence DEFAULT
				// 0 here and in the version-3 step.
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_CALL+" integer NOT NULL DEFAULT 0 ;");
				// Existing rows get call as mobile plus wired, e.g. mobile 120 and wired 30 give
				// 150; rows with time_base 0 or less keep 0.
				pDB.execSQL("UPDATE "+TAB_COLLECTDATA+" SET "+COL_CALL+" = "+COL_MOBILE+" + "+COL_WIRED+"  WHERE time_base > 0;");
			}

			// Update table to the structure of database version 3
			if(pOldVer < 3)
			{
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_SMS_IN+" integer NOT NULL DEFAULT 0 ;");
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_MOBILE_IN+" integer NOT NULL DEFAULT 0 ;");
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_WIRED_IN+" integer NOT NULL DEFAULT 0 ;");
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_CALL_IN+" integer NOT NULL DEFAULT 0 ;");
				pDB.execSQL("ALTER TABLE "+TAB_COLLECTDATA+" ADD "+COL_EXTRA_IN+" integer NOT NULL DEFAULT 0 ;");
			}
			// Update table to the structure of database version 4
			if(pOldVer < 4 && Build.VERSION.SDK_INT > 20)
			{
				// Runs only on API level 21 and up; on older systems the stored inet values are
				// kept.
				pDB.execSQL("UPDATE "+TAB_COLLECTDATA+" SET "+COL_INET+" = 0;");
			}
            // Update table to the structure of database version 5
            if(pOldVer < 5)
            {
                pDB.execSQL("CREATE TABLE "+ TAB_CONFIG +"("+
                        COL_ID+" integer PRIMARY KEY AUTOINCREMENT, "+
                        COL_IDENTIFY+" varchar(64) "+" NOT NULL, "+
                        COL_VALUE+" varchar(255)"+" NOT NULL, "+
                        "CONSTRAINT idx_identifier UNIQUE ("+COL_IDENTIFY+")"+
                        ");");
            }
        }
	}

	@Override
	public void onDowngrade(SQLiteDatabase pDB, int pOldVer, int pNewVer)
	{
		// SQLiteOpenHelper's default onDowngrade throws; this override only logs, so a newer file
		// opens with its tables unchanged.
		if (pOldVer != pNewVer)
		{
			Log.i(DCSApplication.getResString(R.string.internal_app_name),
					"Downgrading database from version " + pOldVer +	" to " + pNewVer);
		}
	}
}

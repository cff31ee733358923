package de.privedex.dcs_checker.types;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;

public class DCSConfigDataSource implements Closeable {
	private SQLiteDatabase db;
	private final DCSSQLiteDB dbSQLite;

	private final String[] allColumns = { "_id", "identifier", "config_value" };

	public DCSConfigDataSource() {
		dbSQLite = new DCSSQLiteDB();
	}

	/**
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		try {
			db = dbSQLite.getWritableDatabase();
		} catch (Exception e) {
			// Any failure while opening is rewrapped as java.sql.SQLException, the one checked
			// type that callers catch.
			throw new SQLException(e);
		}
	}

	@Override
	public void close() throws IOException {
		dbSQLite.close();
		// Clearing db makes later reads and writes fail with SQLException instead of touching a
		// closed database.
		db = null;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return value for addressed key or default
	 * @throws SQLException 
	 */
	public String getValue(String pIdentifier, String pDefault) throws SQLException {
		if (db == null) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name), "!!! db is NULL !!!");
			throw new SQLException("Database not available...");
		}

		String[] filter = { pIdentifier };
		// Ordering by _id with limit "1" means that if several rows share an identifier, the row
		// with the lowest _id is returned.
		Cursor cur = db.query("configuration", allColumns, "identifier = ?",
				filter, null, null, "_id", "1");
		if (cur != null) {
			cur.moveToFirst();

			// With no matching row, pDefault is returned unchanged.
			if (!cur.isAfterLast()) {
				pDefault = cur.getString(cur.getColumnIndex("config_value"));
			}

			cur.close();
		}

		return pDefault;
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 * @throws SQLException 
	 */
	public void setValue(String pIdentifier, String pValue) throws SQLException {
		if (db == null) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name), "!!! db is NULL !!!");
			throw new SQLException("Database not available...");
		}

		ContentValues val = new ContentValues();

		val.put("identifier", pIdentifier);
		val.put("config_value", pValue);

		// check, if new value or existing to update
		try {
			// new config?
			db.insertOrThrow("configuration", null, val);
		} catch (SQLiteConstraintException e) {
			// only on updates - keep config
			val.remove("identifier");

			// new content here
			String[] param = { pIdentifier };
			// Reached only when the insert raises SQLiteConstraintException for this identifier.
			// With identifier removed from val, only config_value is rewritten, on the row
			// selected by identifier.
			db.update("configuration", val, "identifier = ?", param);
		}
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public String getString(String pIdentifier, String pDefault) {
		try {
			// When the database is not open, this logs at debug level and returns pDefault.
			pDefault = getValue(pIdentifier, pDefault);
		} catch (SQLException e) {
			Log.d(DCSApplication.getResString(R.string.internal_app_name),
				"getValue SQLException: get default");
		}
		return pDefault;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public static String asString(String pIdentifier, String pDefault) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		String res;

		try {
			conf.open();
			res = conf.getString(pIdentifier, pDefault);
			conf.close();
		} catch (SQLException e) {
			res = pDefault;
		} catch (IOException e) {
			res = pDefault;
		}

		return res;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public Long getLong(String pIdentifier, long pDefault) {
		Long res;
		try {
			// The default is passed as text, so a missing key parses back to pDefault. A stored
			// value that is not a number, e.g. "abc", throws NumberFormatException, which is
			// caught and yields pDefault.
			res = Long.valueOf(getValue(pIdentifier, Long.toString(pDefault)));
		} catch (Exception e) {
			Log.d(DCSApplication.getResString(R.string.internal_app_name),
				"getValue Exception: get default", e);
			res = pDefault;
		}
		return res;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public static Long asLong(String pIdentifier, long pDefault) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		Long res;

		try {
			conf.open();
			res = conf.getLong(pIdentifier, pDefault);
			conf.close();
		} catch (SQLException e) {
			res = pDefault;
		} catch (IOException e) {
			res = pDefault;
		}

		return res;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public Boolean getBool(String pIdentifier, boolean pDefault) {
		Boolean res;
		try {
			// Boolean.valueOf returns true only for "true" in any letter case and does not throw,
			// so a stored "yes" reads as false rather than pDefault. Only a database failure falls
			// back to the default here.
			res = Boolean
				.valueOf(getValue(pIdentifier, Boolean.toString(pDefault)));
		} catch (Exception e) {
			Log.d(DCSApplication.getResString(R.string.internal_app_name),
				"getValue Exception: get default", e);
			res = pDefault;
		}
		return res;
	}

	/**
	 * @param pIdentifier
	 * @param pDefault
	 * @return
	 */
	public static Boolean asBool(String pIdentifier, boolean pDefault) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		Boolean res;

		try {
			conf.open();
			res = conf.getBool(pIdentifier, pDefault);
			conf.close();
		} catch (SQLException e) {
			res = pDefault;
		} catch (IOException e) {
			res = pDefault;
		}

		return res;
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public void setString(String pIdentifier, String pValue) {
		try {
			setValue(pIdentifier, pValue);
		} catch (SQLException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setString SQLException: not set!");
		}
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public static void putString(String pIdentifier, String pValue) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		try {
			conf.open();
			conf.setString(pIdentifier, pValue);
			conf.close();
		} catch (SQLException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setString Exception: not set!");
		} catch (IOException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setString Exception: not set!");
		}
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public void setLong(String pIdentifier, Long pValue) {
		try {
			// A null pValue fails in unboxing for Long.toString; that failure is caught and logged
			// like a database error, so nothing is written.
			setValue(pIdentifier, Long.toString(pValue));
		} catch (Exception e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setLong Exception: not set!");
		}
	}

	/**
	 * 
	 * @param pIdentifier
	 */
	public static void incLong(String pIdentifier) {
		// The read and the write each open their own connection. A missing key reads as 0, so the
		// first call stores 1.
		long valold = DCSConfigDataSource.asLong(pIdentifier, 0);
		DCSConfigDataSource.putLong(pIdentifier, valold + 1);
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public static void putLong(String pIdentifier, long pValue) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		try {
			conf.open();
			conf.setLong(pIdentifier, pValue);
			conf.close();
		} catch (SQLException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setLong Exception: not set!");
		} catch (IOException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setLong Exception: not set!");
		}
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public void setBool(String pIdentifier, Boolean pValue) {
		try {
			setValue(pIdentifier, Boolean.toString(pValue));
		} catch (Exception e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setBool Exception: not set!");
		}
	}

	/**
	 * @param pIdentifier
	 * @param pValue
	 */
	public static void putBool(String pIdentifier, boolean pValue) {
		DCSConfigDataSource conf = new DCSConfigDataSource();
		try {
			conf.open();
			conf.setBool(pIdentifier, pValue);
			conf.close();
		} catch (SQLException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setBool Exception: not set!");
		} catch (IOException e) {
			Log.e(DCSApplication.getResString(R.string.internal_app_name),
				"setBool Exception: not set!");
		}
	}


    public static void revert(String pIdentifier) {
		// A missing key reads as false, so the first call stores true.
		boolean val = DCSConfigDataSource.asBool(pIdentifier, false);
		DCSConfigDataSource.putBool(pIdentifier, !val);
	}
}

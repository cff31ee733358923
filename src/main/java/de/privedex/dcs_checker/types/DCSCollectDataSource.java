package de.privedex.dcs_checker.types;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import de.privedex.dcs_checker.DCSApplication;
import de.privedex.dcs_checker.R;

import java.io.Closeable;
import java.sql.SQLException;

/**
 * Gives access to the collect_data table. open() must succeed before store or load, and after
 * close() those calls throw again.
 */
public class DCSCollectDataSource implements Closeable {
	private SQLiteDatabase db;
	private final DCSSQLiteDB dbSQLite;

	private final String[] allColumns = { "_id", "time_base", "inet",
			"sms", "sms_in", "mobile", "mobile_in", "wired", "wired_in",
			"call", "call_in", "extra", "extra_in" };

	public DCSCollectDataSource() {
		dbSQLite = new DCSSQLiteDB();
	}

	/**
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Any failure is wrapped in java.sql.SQLException, so callers handle one type.
		try {
			db = dbSQLite.getWritableDatabase();
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public void close() {
		dbSQLite.close();
		db = null;
	}

	/**
	 * @param pValues
	 * @throws SQLException
	 */
	public void store(ContentValues pValues) throws SQLException {
		// Updates the row whose _id is given, else the row with the same time_base, else inserts a
		// new row. pValues loses its _id in every case.
		ContentValues temp = new ContentValues();
		Integer id = pValues.getAsInteger("_id");

		// existing dataset?, then update
		if (id == null) {
			String[] filter = { pValues.getAsString("time_base") };
			// Gets the empty temp back when nothing matches or the query fails. Then id stays null
			// and a new row is inserted.
			temp = loadValue("_id", "time_base = ?", filter, temp);
			id = temp.getAsInteger("_id");
		}

		// _id is never written; it only selects the row.
		pValues.remove("_id");
		if ((db != null) && (id == null)) {
			db.insert("collect_data", null, pValues);
		} else if (db != null) {
			String[] filter = { id.toString() };
			db.update("collect_data", pValues, "_id = ?", filter);
		} else {
			Log.e(DCSApplication.getResString(R.string.internal_app_name), "!!! db is NULL !!!");
			throw new SQLException("Database not available...");
		}
	}

	/**
	 * @param pColumn
	 * @param pFilter
	 * @param pFilterArgs
	 * @return first value or default
	 */
	public ContentValues loadValue(String pColumn, String pFilter,
			String[] pFilterArgs, ContentValues pDefault) {
		// Returns a new map holding only pColumn, read as a string from the first row. With no row
		// or no database it returns pDefault itself, not a copy.
		ContentValues res = new ContentValues();
		String[] col = { pColumn };

		Cursor c;
		try {
			c = load(col, pFilter, pFilterArgs, null, null, null, "1");
		} catch (SQLException e) {
			return pDefault;
		}
		c.moveToFirst();

		// only works, if a value found
		if (!c.isAfterLast()) {
			res.put(pColumn, c.getString(0));
		} else {
			res = pDefault;
		}
		c.close();

		return res;
	}

	/**
	 * @param pColumns
	 * @param pFilter
	 * @param pFilterArgs
	 * @param pGroupBy
	 * @param pHaving
	 * @param pOrderBy
	 * @param pLimit
	 * @return cursor to addressed values
	 * @throws SQLException
	 */
	public Cursor load(String[] pColumns, String pFilter,
			String[] pFilterArgs, String pGroupBy, String pHaving,
			String pOrderBy, String pLimit) throws SQLException {
		// db is null until open() and again after close().
		if (db != null)
			return db.query("collect_data", pColumns, pFilter,
					pFilterArgs, pGroupBy, pHaving, pOrderBy, pLimit);
		else {
			Log.e(DCSApplication.getResString(R.string.internal_app_name), "!!! db is NULL !!!");
			throw new SQLException("Database not available...");
		}
	}

	/**
	 * @param pFilter
	 * @param pFilterArgs
	 * @param pLimit
	 * @return full cursor to addressed values
	 * @throws SQLException
	 */
	public Cursor load(String pFilter, String[] pFilterArgs, String pLimit)
			throws SQLException {
		// The shorter overloads select every column in allColumns.
		return load(allColumns, pFilter, pFilterArgs, null, null, null, pLimit);
	}

	/**
	 * @param pFilter
	 * @param pFilterArgs
	 * @param pOrderBy
	 * @param pLimit
	 * @return full cursor to addressed values
	 * @throws SQLException
	 */
	public Cursor load(String pFilter, String[] pFilterArgs, String pOrderBy,
			String pLimit) throws SQLException {
		return load(allColumns, pFilter, pFilterArgs, null, null, pOrderBy,
				pLimit);
	}

}

/*
 * Manages the SQLite file verify.db at version 3, which holds one table, ekeys, with a row per
 * stored key. The constructor opens a writable database once, and every query method goes through
 * that handle. SDT and EDT bound a key's validity. They are compared as text against the current
 * time formatted as yyyyMMddHHmm. Lookups by ElockID ignore case, except in updatePWD. One
 * reserved row, whose ElockID is 'PKCIDPWD', keeps two passwords joined by "-".
 */
package com.zenviria.verify;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class DatabaseHelper extends SQLiteOpenHelper {

	// Database name
	private static final String DATABASE_NAME = "verify.db";

	// db version
	private static final int DATABASE_VERSION = 3;

	/**
	 * Opened in the constructor and shared by all methods. SQLiteOpenHelper.close() closes it.
	 */
	private SQLiteDatabase db;
	/**
	 * Static, so it is shared by all instances. It holds the time stamp last built by getKeyData,
	 * getKeyDatabyID or getMyKeys.
	 */
	static String nowtime = "";

	// table name
	static final String logTable = "log";
	static final String ekeysTable = "ekeys";

	// field
	static final String colID = "ID";
	static final String colEockID = "ElockID";
	static final String colKeyType = "KeyType";
	static final String colElockName = "ElockName";
	static final String colRecordNo = "RecordNo";
	static final String colRecordState = "RecordState";
	static final String colPhoneNo = "PhoneNo";
	static final String colTriG = "TriG";
	static final String colPWD = "PWD";
	static final String colSDT = "SDT";
	static final String colEDT = "EDT";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Calling getWritableDatabase here runs onCreate or onUpgrade at once, on the constructing
		// thread.
		db = this.getWritableDatabase();
		Log.i("db Version", Integer.toString(db.getVersion()));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// create ekeys table
		// Only the ekeys table is created here. A fresh install gets ElockName, KeyType, SDT and
		// EDT directly.
		String sqlCreateKeys = "CREATE TABLE " + ekeysTable + "(" +
		colID + " INTEGER PRIMARY KEY AUTOINCREMENT," + colEockID + " TEXT," + colElockName
				+ " TEXT," + colKeyType + " VARCHAR," + colRecordNo + " TEXT," + colRecordState
				+ " TEXT," + colPhoneNo + " TEXT," + colTriG + " TEXT," + colPWD + " TEXT," + colSDT
				+ " DATETIME," + colEDT + " DATETIME" + ")";

		db.execSQL(sqlCreateKeys);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade from version 1 or 2 adds ElockName, KeyType, SDT and EDT. From any other old
		// version the transaction ends without success, and nothing is committed.
		if (newVersion > oldVersion) {
			db.beginTransaction(); // 使用transaction()
			boolean successfulUpgrade = false; // 異動結果記錄
			if (oldVersion < 3) {
				// 進行異動
				String elockName = "ALTER TABLE " + ekeysTable + " ADD COLUMN " + colElockName + " TEXT afterElockID";
				db.execSQL(elockName);
				String KeyType = "ALTER TABLE " + ekeysTable + " ADD COLUMN " + colKeyType + " VARCHAR afterElockName";
				db.execSQL(KeyType);
				String SDT = "ALTER TABLE " + ekeysTable + " ADD COLUMN " + colSDT + " DATETIME afterTriG";
				db.execSQL(SDT);
				String EDT = "ALTER TABLE " + ekeysTable + " ADD COLUMN " + colEDT + " DATETIME afterSDT";
				db.execSQL(EDT);
				successfulUpgrade = true;
			}
			if(successfulUpgrade == true){
				db.setTransactionSuccessful();			
			}
			db.endTransaction();
		} else {
			onCreate(db);
		}
	}

	// AddKeys
	void AddKey(String ElockName, String ElockID, String KeyType, String PWD,
			String PhoneNo, String TriG, String RecordNo, String RecordState,
			String SDT, String EDT) {
		ContentValues values = new ContentValues();
		values.put(colEockID, ElockID);
		values.put(colElockName, ElockName);
		values.put(colKeyType, KeyType);
		values.put(colPWD, PWD);
		values.put(colPhoneNo, PhoneNo);
		values.put(colTriG, TriG);
		values.put(colRecordNo, RecordNo);
		values.put(colRecordState, RecordState);
		values.put(colSDT, SDT);
		values.put(colEDT, EDT);
		db.insert(ekeysTable, colID, values);
	}

	/**
	 * Counts every row, including the 'PKCIDPWD' row.
	 */
	public int getekeysCount() {
		String selectQuery = "Select * from " + ekeysTable;
		Cursor cursor = db.rawQuery(selectQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * This reads the first matching row. It needs at least one row for ElockID; on an empty cursor
	 * getString throws. The second log line reads the same TriG column.
	 */
	String getTriG(String ElockID) {
		String selectQuery = "SELECT " + colTriG + " FROM " + ekeysTable + " WHERE " + colEockID
				+ "=? COLLATE NOCASE";
		Cursor cur = db.rawQuery(selectQuery, new String[] { String.valueOf(ElockID) });
		cur.moveToFirst();
		int nameIndex = cur.getColumnIndex(colTriG);
		Log.i("sqlscrip", selectQuery);
		Log.i("index", cur.getString(0));
		String TriG = cur.getString(nameIndex);
		cur.close();
		return TriG;
	}

	/**
	 * This returns the TriG value of every row matching ElockID, each followed by "\n", or "" when
	 * none match.
	 */
	String getelockID(String ElockID) {
		String selectQuery = "SELECT " + colTriG + " FROM " + ekeysTable + " WHERE " + colEockID
				+ "=? COLLATE NOCASE";
		String ss = "";
		Cursor cur = db.rawQuery(selectQuery, new String[] { String.valueOf(ElockID) });
		while (cur.moveToNext()) {
			ss += cur.getString(0) + "\n";
			Log.i("TriG", cur.getString(0));
		}
		cur.close();
		return ss;
	}

	/**
	 * SQLite applies COLLATE NOCASE only to the RecordNo comparison here, so ElockID must match in
	 * exact case. Every row matching both values is updated.
	 */
	void updatePWD(String ElockID, String strPWD, String RecordNo) {
		String values = "UPDATE " + ekeysTable + " set " + colPWD + "=? WHERE "
				+ colEockID + "=? and " + colRecordNo + "=? COLLATE NOCASE";

		Log.i("sqlscript", values);

		db.execSQL(values, new Object[] { String.valueOf(strPWD), String.valueOf(ElockID), String.valueOf(RecordNo) });
	}

	/**
	 * Two empty strings delete the reserved row. Otherwise that row is updated, or inserted if
	 * absent, with the two values joined by "-": ("1234","5678") stores "1234-5678". A null
	 * argument throws at equals.
	 */
	void setPKCIDPWD(String FPMPWD1, String FPMPWD2) {
		String values;
		// The DELETE has no placeholders, so it runs with an empty argument array.
		Object[] bindArgs = {};
		if (FPMPWD1.equals("") && FPMPWD2.equals("")) {
			values = "DELETE FROM " + ekeysTable + " WHERE " + colEockID + "='PKCIDPWD'";
		} else {
			String selectQuery = "SELECT " + colPWD + " FROM " + ekeysTable + " WHERE " + colEockID
					+ "='PKCIDPWD' order by " + colID + " desc";
			Cursor cursor = db.rawQuery(selectQuery, null);
			int RowCount = cursor.getCount();
			cursor.close();

			// 判斷是否有資料
			if (RowCount != 0) {
				values = "UPDATE " + ekeysTable + " set " + colPWD + "=? WHERE " + colEockID + "='PKCIDPWD'";
			} else {
				values = "INSERT INTO " + ekeysTable + " (" + colEockID + ", " + colPWD + ") VALUES ('PKCIDPWD', ?)";
			}
			bindArgs = new Object[] { FPMPWD1 + "-" + FPMPWD2 };
		}
		Log.i("sqlscript", values);
		db.execSQL(values, bindArgs);
	}

	/**
	 * This returns PWD from the reserved row with the highest ID, or null when there is none.
	 */
	String getPKCIDPWD() {
		String KeyData = null;
		String selectQuery = "SELECT " + colPWD + " FROM " + ekeysTable + " WHERE " + colEockID
				+ "='PKCIDPWD' order by " + colID + " desc";
		Cursor cursor = db.rawQuery(selectQuery, null);
		int RowCount = cursor.getCount();

		// 判斷是否有資料
		if (RowCount != 0) {
			cursor.moveToFirst();
			KeyData = cursor.getString(0);
		}
		cursor.close();
		return KeyData;
	}

	/**
	 * When several rows are valid at the current minute, the one with the highest ID wins. Slot 3
	 * is always "00", not the RecordState column. With no match, only slot 1 is set ("NoData") and
	 * the rest stay null, so callers test slot 1. Rows with a NULL SDT or EDT never match, because
	 * comparisons with NULL are not true.
	 */
	String[] getKeyData(String ElockID) {
		String[] KeyData = new String[7];
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

		// The stamp has minute precision, and both bounds are inclusive, so a key whose EDT equals
		// the current minute still matches.
		nowtime = df.format(calendar.getTime());
		String selectQuery = "SELECT " + colPWD + "," + colTriG + "," + colPhoneNo + "," + colRecordState
				+ "," + colRecordNo + "," + colElockName + "," + colID + " FROM " + ekeysTable + " WHERE "
				+ colEockID + "=? COLLATE NOCASE and " + colSDT + "<='"
				+ nowtime + "' and " + colEDT + ">='" + nowtime + "' order by " + colID
				+ " desc";
		Log.i("sqlscript", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(ElockID) });
		int RowCount = cursor.getCount();
		Log.i("getCount", Integer.toString(RowCount));
		// 判斷是否有資料
		if (RowCount != 0) {
			cursor.moveToFirst();
			KeyData[0] = cursor.getString(0);
			KeyData[1] = cursor.getString(1);
			KeyData[2] = cursor.getString(2);
			KeyData[3] = "00";
			KeyData[4] = cursor.getString(4);
			KeyData[5] = cursor.getString(5);
			KeyData[6] = cursor.getString(6);
		} else {
			KeyData[1] = "NoData";
		}
		cursor.close();
		return KeyData;
	}

	/**
	 * This works like getKeyData but selects by the row's ID. Since ID is the primary key, at most
	 * one row can match.
	 */
	String[] getKeyDatabyID(String ID) {
		String[] KeyData = new String[7];
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

		nowtime = df.format(calendar.getTime());
		String selectQuery = "SELECT " + colPWD + "," + colTriG + "," + colPhoneNo + "," + colRecordState
				+ "," + colRecordNo + "," + colElockName + "," + colID + " FROM " + ekeysTable + " WHERE "
				+ colID + "=? COLLATE NOCASE and " + colSDT + "<='"
				+ nowtime + "' and " + colEDT + ">='" + nowtime + "' order by " + colID
				+ " desc";
		Log.i("sqlscript", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(ID) });
		int RowCount = cursor.getCount();
		Log.i("getCount", Integer.toString(RowCount));
		// 判斷是否有資料
		if (RowCount != 0) {
			cursor.moveToFirst();
			KeyData[0] = cursor.getString(0);
			KeyData[1] = cursor.getString(1);
			KeyData[2] = cursor.getString(2);
			KeyData[3] = "00";
			KeyData[4] = cursor.getString(4);
			KeyData[5] = cursor.getString(5);
			KeyData[6] = cursor.getString(6);
		} else {
			KeyData[1] = "NoData";
		}
		cursor.close();
		return KeyData;
	}

	/**
	 * This returns null when the table is empty. Otherwise rows come newest first, with column 0
	 * holding ElockName and column 1 holding ElockID, the reverse of the SELECT order.
	 */
	String[][] getMyKeysA() {
		String[][] KeyData = null;
		String selectQuery = "SELECT " + colEockID + "," + colElockName + " FROM " + ekeysTable
				+ " order by " + colID + " desc";
		Log.i("sqlscript", selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);
		int RowCount = cursor.getCount();

		// 判斷是否有資料
		if (RowCount != 0) {
			KeyData = new String[cursor.getCount()][2];
			int i = 0;
			while (cursor.moveToNext()) {
				KeyData[i][0] = cursor.getString(1);
				KeyData[i][1] = cursor.getString(0);
				i++;
			}
		}
		cursor.close();

		return KeyData;
	}

	/**
	 * This lists every row newest first with no validity filter, including the reserved 'PKCIDPWD'
	 * row. ItemText and ElockID carry the same lock ID.
	 */
	ArrayList<HashMap<String, Object>> getMyKeys() {
		ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmm");

		nowtime = df.format(calendar.getTime());

		String selectQuery = "SELECT " + colID + "," + colEockID + "," + colElockName
				+ "," + colSDT + "," + colEDT + "," + colKeyType + " FROM "
				+ ekeysTable
				+ " order by " + colID + " desc";
		Cursor cursor = db.rawQuery(selectQuery, null);

		while (cursor.moveToNext()) {
			// A null ElockName shows as "--" and a null KeyType as "". A null ElockID throws at
			// toString.
			String ItemTitle = "";
			HashMap<String, Object> item = new HashMap<String, Object>();
			if (cursor.getString(2) != null) {
				ItemTitle = cursor.getString(2);
			} else {
				ItemTitle = "--";
			}
			String ItemText = cursor.getString(1).toString();
			String ID = cursor.getString(0).toString();
			String KeyType = cursor.isNull(5) ? "" : cursor.getString(5);

			item.put("ItemTitle", ItemTitle);
			item.put("ItemText", ItemText);
			item.put("ElockID", ItemText);
			item.put("ID", ID);
			item.put("KeyType", KeyType);
			arrayList.add(item);
		}
		cursor.close();
		return arrayList;
	}

	// Getting all key data
	Cursor getAllData() {
		// The _id alias supplies the column that Android's CursorAdapter requires. The cursor is
		// returned at its first row, and the caller must close it.
		Cursor c = db.rawQuery("SELECT " + colID + " as _id," + colID + "," + colEockID
				+ "," + colElockName + "," + colKeyType + "," + colPhoneNo + "," + colTriG + ","
				+ colPWD + "," + colRecordNo + "," + colRecordState + " FROM " + ekeysTable, null);

		if (c != null) {
			c.moveToFirst();
		}

		return c;
	}

	// 刪除Key
	public void DeleteKey(String ID) {
		// Removes at most one row, since ID is the primary key.
		String values = "delete from " + ekeysTable + " where ID=?";
		db.execSQL(values, new Object[] { String.valueOf(ID) });
		Log.i("DeleteKey", values);
	}

	// 刪除全部Key
	public void DeleteAllKey() {
		// Removes every row, including the reserved 'PKCIDPWD' row.
		String values = "delete from " + ekeysTable;
		db.execSQL(values);
	}
}

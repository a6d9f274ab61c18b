/*
 * Keeps each trade as one row of an SQLite table and answers the questions that scanning and
 * resending ask of it: whether an order or reuse number was seen, which owed record goes out next,
 * and how many rows to keep. Records are written through addPosRecordItem, where a clash on id
 * overwrites the whole row. Reads go through queryOne, which maps one row back to a PosRecord.
 * There is one instance per process, built on the application context.
 */
package com.syvador.buscard.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The record store: every trade of the terminal in an SQLite table keyed by record id.
 * Timestamps are in seconds.
 */
public class PosRecordManager extends SQLiteOpenHelper {
	private static final String DB_NAME = "posrecord.db";
	/**
	 * Raising this runs onUpgrade, which drops the table and so every stored record.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE = "pos_record";

	/**
	 * Shared by every caller so that they all use one SQLite connection helper.
	 */
	private static PosRecordManager instance = null;

	private PosRecordManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Synchronized so that two threads calling this at once still build one helper. Holding the
	 * application context keeps the helper from retaining an Activity.
	 */
	public static synchronized PosRecordManager getInstance(Context context) {
		if (instance == null) {
			instance = new PosRecordManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// These column names must match the keys in addPosRecordItem and queryOne;
		// getColumnIndexOrThrow throws if one is missing.
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, areaCode TEXT, busCompany TEXT,"
				+ " subCompany TEXT, busRoadTeam TEXT, deviceID TEXT, lineNo TEXT, busNo TEXT, dirverNo TEXT,"
				+ " signTime INTEGER, priceMode INTEGER, markedPrice INTEGER, posLng REAL, posLat REAL,"
				+ " timestamp INTEGER, tradeOrderNumber TEXT, reuseOrderNumber TEXT, flag INTEGER, type INTEGER,"
				+ " subType INTEGER, discount INTEGER, trbody BLOB, signature INTEGER, status INTEGER)");
		// The order-number index serves the duplicate checks, and the timestamp index serves the
		// age queries and trims.
		db.execSQL("CREATE INDEX idx_order ON " + TABLE + " (tradeOrderNumber)");
		db.execSQL("CREATE INDEX idx_time ON " + TABLE + " (timestamp)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: any version change discards all records and recreates empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/**
	 * Stores the record, replacing one with the same id.
	 */
	public void addPosRecordItem(PosRecord r) {
		// The id is the key, so storing a record again (for example after a status change)
		// replaces the earlier row in full, body included.
		ContentValues v = new ContentValues();
		v.put("id", r.id);
		v.put("areaCode", r.areaCode);
		v.put("busCompany", r.busCompany);
		v.put("subCompany", r.subCompany);
		v.put("busRoadTeam", r.busRoadTeam);
		v.put("deviceID", r.deviceID);
		v.put("lineNo", r.lineNo);
		v.put("busNo", r.busNo);
		v.put("dirverNo", r.dirverNo);
		v.put("signTime", r.signTime);
		v.put("priceMode", r.priceMode);
		v.put("markedPrice", r.markedPrice);
		v.put("posLng", r.posLng);
		v.put("posLat", r.posLat);
		v.put("timestamp", r.timestamp);
		v.put("tradeOrderNumber", r.tradeOrderNumber);
		v.put("reuseOrderNumber", r.reuseOrderNumber);
		// flag, subType and discount are stored as signed integers, so a byte such as 0xFD is
		// stored as -3 and queryOne casts it back unchanged.
		v.put("flag", r.flag);
		v.put("type", r.type);
		v.put("subType", r.subType);
		v.put("discount", r.discount);
		v.put("trbody", r.trbody);
		v.put("signature", r.signature);
		v.put("status", r.status);
		getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public PosRecord queryPosRecordItemByRecordID(long id) {
		return queryOne("id=?", new String[] { String.valueOf(id) }, null);
	}

	public void updatePosRecordItemStatusByID(long id, int status) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// An id with no row updates nothing and raises no error.
		getWritableDatabase().update(TABLE, v, "id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * With enRetrade, a record whose trade failed or was rolled back (status -1 or 2) does not
	 * count, so that its code may be used again.
	 */
	public boolean isPosRecordExistOrderNumber(String tradeOrderNumber, boolean enRetrade) {
		// Example: an order number whose only row has status -1 gives true with enRetrade false
		// and false with enRetrade true.
		String where = "tradeOrderNumber=?" + (enRetrade ? " AND status NOT IN (-1, 2)" : "");
		// String.valueOf turns a null order number into the text "null", so only a row storing
		// that text matches it.
		return count(where, new String[] { String.valueOf(tradeOrderNumber) }) > 0;
	}

	/**
	 * A record with that reuse order number stored within the last reuseIntervalMinutes.
	 */
	public boolean isPosRecordExistReuseOrderNumber(String reuseOrderNumber, int reuseIntervalMinutes) {
		// Example: interval 5 at now 1000000 gives since 999700, so a row stamped 999700 still
		// counts and one stamped 999699 does not.
		long since = System.currentTimeMillis() / 1000 - reuseIntervalMinutes * 60L;
		return count("reuseOrderNumber=? AND timestamp>=?",
				new String[] { String.valueOf(reuseOrderNumber), String.valueOf(since) }) > 0;
	}

	/**
	 * The oldest record still owed to the server (status 1 or 2) that is at least
	 * transactionTimeout seconds old, or null.
	 */
	public PosRecord querySendOvertimePosRecordItem(int transactionTimeout) {
		// Example: timeout 1 at now 1000 gives before 999, so a row at 999 qualifies and one at
		// 1000 waits; with 0, every owed row qualifies.
		long before = System.currentTimeMillis() / 1000 - transactionTimeout;
		// Status 2 rows are included so that rollbacks are resent as well. Ties on timestamp go to
		// the lower id.
		return queryOne("status IN (1, 2) AND timestamp<=?", new String[] { String.valueOf(before) },
				"timestamp ASC, id ASC");
	}

	/**
	 * Keeps only the newest keepNums records.
	 */
	public void trimPosRecord(int keepNums) {
		// Keeps the keepNums newest rows by timestamp then id. With 0 the subquery is empty and
		// every row is deleted; SQLite treats a negative LIMIT as no limit, so a negative value
		// keeps all rows.
		getWritableDatabase().delete(TABLE, "id NOT IN (SELECT id FROM " + TABLE
				+ " ORDER BY timestamp DESC, id DESC LIMIT ?)", new String[] { String.valueOf(keepNums) });
	}

	/**
	 * Deletes the records older than startTime.
	 */
	public void trimPosRecordByTimestamp(long startTime) {
		// Strictly older: a row stamped exactly startTime is kept.
		getWritableDatabase().delete(TABLE, "timestamp<?", new String[] { String.valueOf(startTime) });
	}

	public long getRecordTotalNum() {
		// Counts rows of every status.
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
	}

	public void clearAllPosRecord() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	/**
	 * Returns the number of matching rows; callers use only whether it is above zero.
	 */
	private long count(String where, String[] args) {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, where, args);
	}

	private PosRecord queryOne(String where, String[] args, String orderBy) {
		// The limit of 1 means only the first row in orderBy order is read. With a null orderBy,
		// SQLite picks which row comes first.
		Cursor c = getReadableDatabase().query(TABLE, null, where, args, null, null, orderBy, "1");
		try {
			// Returns null when no row matches.
			if (!c.moveToFirst()) {
				return null;
			}
			PosRecord r = new PosRecord();
			r.id = c.getLong(c.getColumnIndexOrThrow("id"));
			r.areaCode = c.getString(c.getColumnIndexOrThrow("areaCode"));
			r.busCompany = c.getString(c.getColumnIndexOrThrow("busCompany"));
			r.subCompany = c.getString(c.getColumnIndexOrThrow("subCompany"));
			r.busRoadTeam = c.getString(c.getColumnIndexOrThrow("busRoadTeam"));
			r.deviceID = c.getString(c.getColumnIndexOrThrow("deviceID"));
			r.lineNo = c.getString(c.getColumnIndexOrThrow("lineNo"));
			r.busNo = c.getString(c.getColumnIndexOrThrow("busNo"));
			r.dirverNo = c.getString(c.getColumnIndexOrThrow("dirverNo"));
			r.signTime = c.getLong(c.getColumnIndexOrThrow("signTime"));
			r.priceMode = c.getInt(c.getColumnIndexOrThrow("priceMode"));
			r.markedPrice = c.getInt(c.getColumnIndexOrThrow("markedPrice"));
			r.posLng = c.getDouble(c.getColumnIndexOrThrow("posLng"));
			r.posLat = c.getDouble(c.getColumnIndexOrThrow("posLat"));
			r.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
			r.tradeOrderNumber = c.getString(c.getColumnIndexOrThrow("tradeOrderNumber"));
			r.reuseOrderNumber = c.getString(c.getColumnIndexOrThrow("reuseOrderNumber"));
			// Narrowed back to byte, matching how addPosRecordItem stored the signed value.
			r.flag = (byte) c.getInt(c.getColumnIndexOrThrow("flag"));
			r.type = c.getInt(c.getColumnIndexOrThrow("type"));
			r.subType = (byte) c.getInt(c.getColumnIndexOrThrow("subType"));
			r.discount = (byte) c.getInt(c.getColumnIndexOrThrow("discount"));
			// Gives null when the stored body was null.
			r.trbody = c.getBlob(c.getColumnIndexOrThrow("trbody"));
			r.signature = c.getInt(c.getColumnIndexOrThrow("signature"));
			r.status = c.getInt(c.getColumnIndexOrThrow("status"));
			return r;
		} finally {
			// Closed in finally so that the cursor is released even when a column lookup throws.
			c.close();
		}
	}
}

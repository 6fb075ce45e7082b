/*
 * Converts one audit record between three forms: an 8-byte packed message decoded by the
 * byte-array constructor, a row of the audit_log SQLite table read by the Cursor constructor and
 * written by insert, and plain fields behind accessors. The static helpers list, find, deleteAll
 * and deleteOverData act on the table directly. insert and delete act on one instance through its
 * _id, so delete only reaches a row that insert stored or that a Cursor loaded.
 */
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AuditLog {
	/**
	 * The packed constructor needs exactly this many bytes; any other length leaves every field at
	 * its default, with a null date.
	 */
	public static final int SRC_LENGTH = 8;
	private final static String TAG = AuditLog.class.getSimpleName();

	public static class BatteryStatus {
		public final static byte BAT_HIGH = 0x01;
		public final static byte BAT_MEDIUM = 0x02;
		public final static byte BAT_LOW = 0x03;
	}

	private final static String TABLE = "audit_log";
	private final static String DATE = "date";
	private final static String ROOM_TYPE = "room_type";
	private final static String BATTERY = "battery";
	private final static String NG_COUNT = "ng_count";
	private final static String DEAD_STATUS = "dead_status";
	private final static String ROOM = "room";
	private final static String ERROR = "error";

	/**
	 * Upper bound on the rows one deleteOverData call removes.
	 */
	private final static int MAX_DELETE = 500;

	private long _id;
	private Date date;
	/** 部屋種別 */
	private int roomType;
	private byte battery;
	private int ngCount;
	private boolean deadBolt;
	private long room;
	private boolean error;

	public AuditLog() {
		super();
	}

	public AuditLog(Date date, int roomType, int room) {
		super();
		this.date = date;
		this.roomType = roomType;
		this.room = room;
	}

	/**
	 * Bytes 0 to 3 hold the date bits followed by battery, NG count and dead-bolt flags. Byte 4 is
	 * the room type, and bytes 5 to 7 hold the room number and the error flag.
	 */
	public AuditLog(byte[] src) {
		super();
		if (src.length != SRC_LENGTH)
			return;
		// 日切
		byte date_1 = src[0];
		byte date_2 = src[1];
		byte date_3 = src[2];
		byte date_4 = src[3];
		// Year is the top 7 bits of byte 0 plus 2000. Month is bit 0 of byte 0 joined to the top 3
		// bits of byte 1, and day is the low 5 bits of byte 1. For example, 0x30, 0x65 gives year
		// 24+2000=2024, month 0<<3|3=3 and day 5.
		int year = ((date_1 & 0xFF) >>> 1) + 2000;
		int month = (((date_1 & 0x01) << 3) | (date_2 & 0xFF) >>> 5);
		int day = (date_2 & 0x1F);
		int hour = ((date_3 & 0xFF) >>> 3);
		int minute = (((date_3 & 0x07) << 3) | (date_4 & 0xFF) >>> 5);
		Calendar date = Calendar.getInstance();
		// Calendar months start at 0, hence month - 1; seconds keep whatever the current time
		// held.
		date.set(year, month - 1, day, hour, minute);
		this.date = date.getTime();
		// ＮＧカウント・バッテリ
		battery = (byte) ((src[3] & 0x18) >>> 3);
		ngCount = (src[3] & 0x06) >>> 1;
		deadBolt = ((src[3] & 0x01) == 1) ? true : false;
		// 部屋種別
		roomType = (src[4] & 0xFF);
		// 部屋番号
		room = ((src[5] & 0xFF) << 12) | ((src[6] & 0xFF) << 4)
				| ((src[7] & 0xFF) >>> 4);
		// Byte 7 is shared: its top four bits ended the 20-bit room number (byte5<<12 | byte6<<4 |
		// byte7>>>4), and bit 0 is the error flag.
		error= ((src[7] & 0x01) == 1) ? true : false;
	}

	/**
	 * Reads the cursor's current row; the booleans were stored as 1 or 0 by insert.
	 */
	public AuditLog(Cursor cursor) {
		super();
		_id = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
		date = new Date(cursor.getLong(cursor.getColumnIndex(DATE)));
		roomType = cursor.getInt(cursor.getColumnIndex(ROOM_TYPE));
		battery = (byte) cursor.getInt(cursor.getColumnIndex(BATTERY));
		ngCount = cursor.getInt(cursor.getColumnIndex(NG_COUNT));
		deadBolt = (cursor.getInt(cursor.getColumnIndex(DEAD_STATUS)) == 1) ? true
				: false;
		room = cursor.getLong(cursor.getColumnIndex(ROOM));
		error= (cursor.getInt(cursor.getColumnIndex(ERROR))==1)?true:false;
	}

	public static List<AuditLog> list(SQLiteDatabase db) {
		List<AuditLog> res = new ArrayList<AuditLog>();
		Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			res.add(new AuditLog(cursor));
		}
		cursor.close();
		return res;
	}

	public static AuditLog find(SQLiteDatabase db, long id) {
		Cursor cursor = db.query(TABLE, null, BaseColumns._ID + "=?",
				new String[] { String.valueOf(id) }, null, null, null);
		AuditLog res = null;
		// Null is returned when no row has this _id.
		if (cursor.moveToNext()) {
			res = new AuditLog(cursor);
		}
		cursor.close();
		return res;
	}

	public static void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE, null, null);
	}

	/**
	 * Keeps the newest limit rows by _id and deletes up to MAX_DELETE rows older than them. With
	 * limit 1000 and 1700 rows, ranks 1001 to 1500 go and 200 remain until a later call.
	 */
	public static void deleteOverData(SQLiteDatabase db, int limit) {

		String sql = String.format(
				"delete from %s where %s in" + "(select %s from %s "
						+ "order by %s desc limit ? offset ?)", TABLE, BaseColumns._ID,
				BaseColumns._ID, TABLE, BaseColumns._ID);
		Cursor cursor = db.rawQuery(sql, new String[] {
				String.valueOf(MAX_DELETE), String.valueOf(limit) });
		// Stepping the cursor is what runs the statement passed to rawQuery.
		cursor.moveToFirst();
		Log.d(TAG, "delete count=" + cursor.getCount());
		cursor.close();

	}

	public void insert(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(DATE, date.getTime());
		values.put(ROOM_TYPE, roomType);
		values.put(BATTERY, battery);
		values.put(NG_COUNT, ngCount);
		values.put(DEAD_STATUS, deadBolt == true ? 1 : 0);
		values.put(ROOM, room);
		values.put(ERROR, error==true ? 1:0);

		// db.insert returns -1 when the row could not be added, so _id becomes -1 then.
		_id = db.insert(TABLE, null, values);
	}

	public void delete(SQLiteDatabase db) {
		db.delete(TABLE, BaseColumns._ID + "=?",
				new String[] { String.valueOf(_id) });
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getRoomType() {
		return roomType;
	}

	public void setRoomType(int roomType) {
		this.roomType = roomType;
	}

	public byte getBattery() {
		return battery;
	}

	public void setBattery(byte battery) {
		this.battery = battery;
	}

	public int getNgCount() {
		return ngCount;
	}

	public void setNgCount(int ngCount) {
		this.ngCount = ngCount;
	}

	public boolean isDeadBolt() {
		return deadBolt;
	}

	public void setDeadBolt(boolean deadBolt) {
		this.deadBolt = deadBolt;
	}

	public long getRoom() {
		return room;
	}

	public void setRoom(long room) {
		this.room = room;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
}

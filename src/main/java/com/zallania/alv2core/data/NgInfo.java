/*
 * Holds the latest NG report as one process-wide instance, decoded from a 16-byte message by set
 * and persisted as SharedPreferences entries by load and save. get creates the instance on first
 * use and loads the stored values once; later calls return the same object. set changes memory
 * only, so save must follow for the values to outlast the process.
 */
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class NgInfo {
	/**
	 * set ignores any other length; only bytes 0 to 11 are read.
	 */
	public final static int SRC_LENGTH = 16;
	private final static String FILE = "ng.dat";
	private final static String ERROR = "ng.error";
	private final static String ROOM_TYPE = "ng.room_type";
	private final static String SP_NO = "ng.sp_no";
	private final static String BATTERY = "ng.battery";
	private final static String DATE = "ng.date";
	private final static String ROOM = "ng.room";


	private static NgInfo instance =null;
	private int error;
	private int roomType;
	private int spNo;
	private int battery;
	private Date date;
	private long room;
	
	private NgInfo(){
		super();
	}
	public static NgInfo get(Context context){
		if(instance==null){
			instance= new NgInfo();
			instance.load(context);
		}
		return instance;
	}
	
	public void load(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		error = sp.getInt(ERROR, 0x00);
		roomType = sp.getInt(ROOM_TYPE, 0);
		spNo = sp.getInt(SP_NO, 0);
		// Defaults when nothing was saved yet: error 0, battery BAT_HIGH, date at epoch 0 and room
		// -1.
		battery = sp.getInt(BATTERY, AuditLog.BatteryStatus.BAT_HIGH);
		date = new Date(sp.getLong(DATE, 0));
		room = sp.getLong(ROOM, -1L);
	}
	public void save(Context context) {
		SharedPreferences sp = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(ERROR, error);
		edit.putInt(ROOM_TYPE, roomType);
		edit.putInt(SP_NO, spNo);
		edit.putInt(BATTERY, battery);
		edit.putLong(DATE, date.getTime());
		edit.putLong(ROOM, room);
		edit.commit();
	}

	/**
	 * Bytes 0 to 3 are single unsigned values, masked with 0xFF so 0x80 and up stay positive.
	 */
	public void set(byte[] src) {
		if(src.length!= SRC_LENGTH)return;
		error=src[0] &0xFF;
		roomType= src[1] &0xFF;
		spNo = src[2]&0xFF;
		battery = src[3]&0xFF;
		// 日切
		byte date_1 = src[4];
		byte date_2 = src[5];
		byte date_3 = src[6];
		byte date_4 = src[7];
		// Same date packing as AuditLog, read from bytes 4 to 7; only the top 3 bits of byte 7 are
		// used.
		int year = ((date_1 & 0xFF) >>> 1) + 2000;
		int month = (((date_1 & 0x01) << 3) | (date_2 & 0xFF) >>> 5);
		int day = (date_2 & 0x1F);
		int hour = ((date_3 & 0xFF) >>> 3);
		int minute = (((date_3 & 0x07) << 3) | (date_4 & 0xFF) >>> 5);
		Calendar date = Calendar.getInstance();
		date.set(year, month - 1, day, hour, minute);
		this.date= date.getTime();
		
		// Big-endian 32-bit room number; byte 8 is widened to long before the 24-bit shift, so a
		// first byte of 0x80 or more yields a positive value.
		room = ((long) (src[8] & 0xFF) << 24) | ((src[9] & 0xFF) << 16)
				| ((src[10] & 0xFF) << 8) | (src[11] & 0xFF);

	}
	public int getRoomType() {
		return roomType;
	}
	public void setRoomType(int roomType) {
		this.roomType = roomType;
	}
	public int getSpNo() {
		return spNo;
	}
	public void setSpNo(int spNo) {
		this.spNo = spNo;
	}
	public int getBattery() {
		return battery;
	}
	public void setBattery(int battery) {
		this.battery = battery;
	}
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}
	public long getRoom() {
		return room;
	}
	public void setRoom(long room) {
		this.room = room;
	}
	public int getError() {
		return error;
	}
	public void setError(byte error) {
		this.error = error;
	}

}

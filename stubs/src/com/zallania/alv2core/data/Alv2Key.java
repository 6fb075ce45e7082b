// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) key record. The lock's key and
// attribute layout is the library's own: this stand-in keeps the bytes as they came and reads no
// fields out of them (the room stays 0 unless stored with the row).
package com.zallania.alv2core.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Alv2Key {
	static final String TABLE = "alv2_key";

	/** Room types of a lock advertisement. */
	public static class RoomType {
		public static int getType(int roomType){
			return roomType & 0xFF;
		}
	}

	protected long id = -1;
	protected long room;
	protected Date co;
	protected byte[] key;
	protected byte[] att;

	public Alv2Key(byte[] key, byte[] att){
		this.key = key;
		this.att = att;
	}

	protected Alv2Key(Cursor c){
		id = c.getLong(c.getColumnIndexOrThrow("_id"));
		room = c.getLong(c.getColumnIndexOrThrow("room"));
		co = c.isNull(c.getColumnIndexOrThrow("co")) ? null : new Date(c.getLong(c.getColumnIndexOrThrow("co")));
		key = c.getBlob(c.getColumnIndexOrThrow("key"));
		att = c.getBlob(c.getColumnIndexOrThrow("att"));
	}

	public long getRoom(){
		return room;
	}

	public Date getCo(){
		return co;
	}

	public void setCo(Date co){
		this.co = co;
	}

	public long insert(SQLiteDatabase db){
		ContentValues v = new ContentValues();
		v.put("room", room);
		v.put("co", co != null ? co.getTime() : null);
		v.put("key", key);
		v.put("att", att);
		id = db.insert(TABLE, null, v);
		return id;
	}

	public static List<Alv2Key> list(SQLiteDatabase db){
		List<Alv2Key> res = new ArrayList<>();
		Cursor c = db.query(TABLE, null, null, null, null, null, null);
		while(c.moveToNext()){
			res.add(new Alv2Key(c));
		}
		c.close();
		return res;
	}

	public static void deleteAll(SQLiteDatabase db){
		db.delete(TABLE, null, null);
	}
}

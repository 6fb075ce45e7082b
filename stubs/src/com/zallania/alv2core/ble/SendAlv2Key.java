// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) key as it is sent to a lock:
// the stored key bytes split into the parts Alv2Service writes (basic, ext1, ext2, free).
package com.zallania.alv2core.ble;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zallania.alv2core.data.Alv2Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SendAlv2Key extends Alv2Key {
	private static final int PART = 55;

	private SendAlv2Key(Cursor c){
		super(c);
	}

	public static SendAlv2Key find(SQLiteDatabase db, long id){
		Cursor c = db.query("alv2_key", null, "_id=?", new String[]{String.valueOf(id)}, null, null, null);
		try{
			return c.moveToNext() ? new SendAlv2Key(c) : null;
		}finally{
			c.close();
		}
	}

	private byte[] part(int n){
		byte[] src = key != null ? key : new byte[0];
		return Arrays.copyOfRange(src, Math.min(src.length, n * PART), Math.min(src.length, (n + 1) * PART));
	}

	public byte[] getBasic(){
		return part(0);
	}

	public byte[] getExt1(){
		return part(1);
	}

	public byte[] getExt2(){
		return part(2);
	}

	public byte[] getFree(){
		return part(3);
	}

	/** Further rooms the key opens: none are read from the bytes by this stand-in. */
	public List<Long> getRoom2(){
		return new ArrayList<>();
	}
}

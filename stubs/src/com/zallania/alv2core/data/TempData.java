// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) scratch data: the received key
// in progress and the success count, kept in private SharedPreferences.
package com.zallania.alv2core.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class TempData {
	private static final String FILE = "temp.dat";
	private static final String SUCCESS_COUNT = "temp.success_count";
	private static final String TEMP_KEY = "temp.key";
	private static TempData instance;
	private int successCount;
	private byte[] tempKey;

	private TempData(){
	}

	public static TempData get(Context context){
		if(instance == null){
			instance = new TempData();
			SharedPreferences sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
			instance.successCount = sp.getInt(SUCCESS_COUNT, 0);
			String key = sp.getString(TEMP_KEY, null);
			instance.tempKey = key != null ? Base64.decode(key, Base64.NO_WRAP) : null;
		}
		return instance;
	}

	public void save(Context context){
		context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
				.putInt(SUCCESS_COUNT, successCount)
				.putString(TEMP_KEY, tempKey != null ? Base64.encodeToString(tempKey, Base64.NO_WRAP) : null)
				.commit();
	}

	public int getSuccessCount(){
		return successCount;
	}

	public void setSuccssCount(int count){
		successCount = count;
	}

	public byte[] getTempKey(){
		return tempKey;
	}

	public void setTempKey(byte[] key){
		tempKey = key;
	}
}

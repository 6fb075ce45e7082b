// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) key database.
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Alv2KeyDb extends SQLiteOpenHelper {
	public Alv2KeyDb(Context context){
		super(context, "alv2key.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL("create table " + Alv2Key.TABLE + " (_id integer primary key autoincrement,"
				+ " room integer, co integer, key blob, att blob)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}
}

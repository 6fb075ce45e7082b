// Stand-in for the Bluetooth lock library's (com.zallania.alv2core) audit log database; its table
// has the columns AuditLog reads and writes.
package com.zallania.alv2core.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDb extends SQLiteOpenHelper {
	private SQLiteDatabase db;

	public LogDb(Context context){
		super(context, "alv2log.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db){
		db.execSQL("create table audit_log (_id integer primary key autoincrement, date integer,"
				+ " room_type integer, battery integer, ng_count integer, dead_status integer,"
				+ " room integer, error integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}

	public void openWrite(){
		db = getWritableDatabase();
	}

	public SQLiteDatabase getDb(){
		return db;
	}
}

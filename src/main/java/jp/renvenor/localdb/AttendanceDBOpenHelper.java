/*
 * Opens the local attendance SQLite database through one shared instance and builds its schema
 * from SQL scripts bundled in the app's assets. A fresh database runs the create scripts. An
 * upgrade copies the current rows into a temporary table, drops and recreates the schema, adds the
 * columns the old version lacked to that table, and then restores the rows. Each script is split
 * on "/", and every statement runs through safeExecSQL, which logs a failure and continues.
 */
package jp.renvenor.localdb;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AttendanceDBOpenHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "AttendanceDBOpenHelper";
	/**
	 * Raising this triggers onUpgrade; any new column also needs its own version step in
	 * updateData.
	 */
	private static final int DB_VERSION = 6;
	private static final String DB = "attendance.db";
	private static final String DIR_DROPSQL = "sql/drop";
	private static final String DIR_CREATESQL = "sql/create";
	private static final String DIR_UPDATESQL = "sql/update";
	/**
	 * Created by the first getInstance call; contexts passed on later calls are ignored.
	 */
	private static AttendanceDBOpenHelper instance;
	private Context mContext;
	
	public static synchronized AttendanceDBOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AttendanceDBOpenHelper(context, DB);
		}
		return instance;
	}
	
	private AttendanceDBOpenHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// An IOException while reading the assets is only printed, so the database can be left
		// without tables.
		try {
			execSql(db, DIR_CREATESQL + "/attendance.sql");
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {

			//現行AttendanceInfoを一時テーブルにコピー
			execSql(db, DIR_UPDATESQL + "/backup_attendance.sql");

			execSql(db, DIR_DROPSQL + "/attendance.sql");

			onCreate(db);

			updateData(db, oldVersion);

			execSql(db, DIR_UPDATESQL + "/restore_attendance.sql");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//データ更新
	private void updateData(SQLiteDatabase db, int oldVersion) {
		// The steps are cumulative: an upgrade from version 4 runs both blocks, and one from
		// version 5 runs only the second.
		if (oldVersion < 5) {
			String sql = "ALTER TABLE " + "AttendanceInfo_TMP" + " ADD "
					+ "bodyTemp" + " REAL";

			// If the column already exists, SQLite rejects the statement and safeExecSQL only logs
			// it, so running a step twice is harmless.
			safeExecSQL(db, sql);
		}
		if (oldVersion < 6) {
			// SQLiteのALTER TABLEは1文につき1列しか追加できない
			String[] columns = {
					"gostraightflg" + " INTEGER DEFAULT 0",
					"bounceflg" + " INTEGER DEFAULT 0",
					"todayAttendanceType" + " INTEGER DEFAULT 0",
					"todayStartTime" + " TEXT",
					"todayAMEndTime" + " TEXT",
					"todayPMStartTime" + " TEXT",
					"todayEndTime" + " TEXT"
			};
			for (String column : columns) {
				safeExecSQL(db, "ALTER TABLE " + "AttendanceInfo_TMP" + " ADD " + column);
			}
		}
	}

	private void execSql(SQLiteDatabase db, String path) throws IOException {

		// SQLファイルを読み込む
		AssetManager as = mContext.getResources().getAssets();
		// A directory path lists its files and each one is run; a path to a single file lists
		// nothing, so the else branch opens that path directly.
		String[] files = as.list(path);

		if (files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				try {
					InputStream in = as.open(path + "/" + files[i]);
					String ddl = readFile(in);

					// Statements are separated by "/", so a slash inside a statement would split
					// it; pieces holding only whitespace are not filtered out.
					String[] sql = ddl.split("/");
					for (String command : sql) {
						if (TextUtils.isEmpty(command) == false) {
							safeExecSQL(db, command);
						}
					}
				} catch (FileNotFoundException e) {
					// ignore
				}
			}
		} else {
			InputStream in = as.open(path);
			String ddl = readFile(in);

			String[] sql = ddl.split("/");
			for (String command : sql) {
				if (TextUtils.isEmpty(command) == false) {
					safeExecSQL(db, command);
				}
			}
		}
	}

	/**
	 * Errors go to the debug log and never reach the caller.
	 */
	private void safeExecSQL(SQLiteDatabase db, String cmd) {
		try {
			db.execSQL(cmd);
		} catch (Exception e) {
			Log.d(TAG, "safeExecSQL(): " + Log.getStackTraceString(e));
		}
	}

	/**
	 * The text is decoded as UTF-8 and every line ends with "\n"; closing the reader in finally
	 * also closes the stream.
	 */
	private String readFile(InputStream in) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(in, "UTF8"));

			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}

			return sb.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

}

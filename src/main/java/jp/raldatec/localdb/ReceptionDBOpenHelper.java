/*
 * Opens the reception database as a process-wide singleton and builds it from SQL script assets.
 * Creation runs the create script and then the seed data. An upgrade backs up the data, drops the
 * tables, recreates them and restores the data. Each script is split on "/" and every piece runs
 * on its own, with errors logged and skipped.
 */
package jp.raldatec.localdb;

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

import jp.dranorel.DranoRelApp;

/**
 * レセプションアプリのデータベースヘルパ
 */
public class ReceptionDBOpenHelper extends SQLiteOpenHelper {
    private final static String TAG = "ReceptionDBOpenHelper";

    private static final String DB_NAME = "reception.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which runs
     * the full backup, drop, recreate and restore cycle.
     */
    private static final int DB_VERSION = 4;

    private static final String SQL_FILE_NAME = "reception.sql";
    private final static String DIR_CREATESQL = "sql/create";
    private final static String DIR_UPDATESQL = "sql/update";
    private final static String DIR_DROPSQL = "sql/drop";

    private static ReceptionDBOpenHelper instance;

    /**
     * Synchronized so that concurrent first calls create one instance; the Context from the first
     * call is the one kept.
     */
    public static synchronized ReceptionDBOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ReceptionDBOpenHelper(context, DB_NAME);
        }

        return instance;
    }

    private ReceptionDBOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // An IOException, such as from a missing asset, skips the rest of the steps and only
        // prints the stack trace.
        try {
            execSql(db, DIR_CREATESQL + "/" + SQL_FILE_NAME);
            initStaffKeyTable(db);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Order matters: the backup must run before the drop removes the tables, and the restore
        // only after onCreate has rebuilt them.
        try {
            // データのバックアップ
            execSql(db, DIR_UPDATESQL + "/backup_" + SQL_FILE_NAME);
            // テーブルの削除
            execSql(db, DIR_DROPSQL + "/" + SQL_FILE_NAME);
            // テーブルの再作成
            onCreate(db);
            // データの復旧
            updateData(db, oldVersion);
            // データの復旧2
            execSql(db, DIR_UPDATESQL + "/restore_" + SQL_FILE_NAME);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateData(SQLiteDatabase db, int oldVersion) {
    }

    public static void initStaffKeyTable(SQLiteDatabase db) {
        try {
            execSql(db, DIR_CREATESQL + "/data/ja");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void execSql(SQLiteDatabase db, String filepath) throws IOException {
        AssetManager am = DranoRelApp.getInstance().getResources().getAssets();
        // A directory path lists its files, and each file runs in listed order; an empty list
        // means the path is treated as a single file.
        String[] files = am.list(filepath);
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                try {
                    // Splitting on "/" turns "CREATE TABLE a(x)/INSERT INTO a VALUES(1)/" into two
                    // statements plus a trailing empty piece, which is skipped.
                    String[] sql = readFile(am.open(filepath + "/" + files[i])).split("/");
                    for (String s : sql) {
                        if (TextUtils.isEmpty(s)) {
                            continue;
                        }
                        safeExecSQL(db, s);
                    }
                } catch (FileNotFoundException e) {
                    // 開けないファイルは読み飛ばす
                }
            }
        } else {
            String[] sql = readFile(am.open(filepath)).split("/");
            for (String s : sql) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                safeExecSQL(db, s);
            }
        }
    }

    /**
     * Any exception is logged at debug level and swallowed, so the next statement still runs.
     */
    private static void safeExecSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.d(TAG, "safeExecSQL(): " + e);
        }
    }

    private static String readFile(InputStream stream) throws IOException {
        BufferedReader br = null;
        try {
            // Lines are rejoined with "\n", so CRLF endings become LF; closing the reader also
            // closes the asset stream.
            br = new BufferedReader(new InputStreamReader(stream, "UTF8"));

            StringBuilder sb = new StringBuilder();
            String data;
            while ((data = br.readLine()) != null) {
                sb.append(data + '\n');
            }
            return sb.toString();
        } finally {
            if (br != null) {
                br.close();
            }
        }
    }
}

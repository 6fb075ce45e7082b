/*
 * Singleton SQLite helper for the local hotel database that passes its script file name, database
 * name and version 1 to the shared base helper.
 */
package jp.obdafen.localdb;

import android.database.sqlite.SQLiteDatabase;

import jp.dranorel.management.MotDBOpenHelper;

/**
 * DBオープンヘルパークラス(ホテルLite用)
 */
public class HotelDBOpenHelper extends MotDBOpenHelper {
    public static final String SQL_FILE = "mothoteldb.sql";
    private static final String DB_NAME = "mothotel.db";
    private static final int DB_VERSION = 1;
    private static final String TAG = "HotelDBOpenHelper";
    private static HotelDBOpenHelper instance;

    /**
     * インスタンス取得
     */
    public static HotelDBOpenHelper getInstance() {
        // 未作成の場合は新規に作成
        if (instance == null) {
            // Created lazily on the first call and reused afterwards.
            instance = new HotelDBOpenHelper();
        }
        return instance;
    }

    private HotelDBOpenHelper() {
        super(SQL_FILE, DB_NAME, DB_VERSION);
    }

    /**
     * No per-version data updates are applied; with DB_VERSION at 1 there is no older schema to
     * migrate from.
     */
    @Override
    protected void updateData(SQLiteDatabase db, int oldVersion) {
    }
}

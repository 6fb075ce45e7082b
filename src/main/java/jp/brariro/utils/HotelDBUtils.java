/*
 * Keeps the hotel contact list in one SQLite table reached through the app's shared open helper.
 * Each method synchronizes on that helper, so these calls run one at a time. saveHotelContactList
 * replaces the whole table in one transaction and clearHotelContacts empties it. The two readers
 * return either a full list or a raw cursor filtered by phone number.
 */
package jp.brariro.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.obdafen.data.HotelContact;
import jp.dranorel.DranoRelApp;

public class HotelDBUtils {
    public static class HotelContactTable {
        public static final String TABLE = "HotelContact";
        public static final String TEL_NUM = "s_telNum";
        public static final String KANA = "s_kana";
        public static final String NAME = "s_name";
        public static final String IN_OUT = "i_inoutType";
    }

    public static void clearHotelContacts() {
        SQLiteOpenHelper dbHelper = DranoRelApp.getHotelDBOpenHelper();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null where clause deletes every row; the transaction is marked successful only if
            // the delete returns normally.
            db.beginTransaction();
            try {
                db.delete(HotelContactTable.TABLE, null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void saveHotelContactList(List<HotelContact> list) {
        // A null list leaves the table untouched, while an empty list clears it.
        if (list == null) {
            return;
        }
        SQLiteOpenHelper dbHelper = DranoRelApp.getHotelDBOpenHelper();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // One ContentValues is reused for each row; each put overwrites the same four columns,
            // so no value carries over between rows.
            ContentValues values = new ContentValues();
            // Delete and inserts share one transaction, so a failure partway rolls back to the old
            // rows instead of leaving a half-written list.
            db.beginTransaction();
            try {
                db.delete(HotelContactTable.TABLE, null, null);
                for (HotelContact obj: list) {
                    values.put(HotelContactTable.TEL_NUM, obj.getTelNumber());
                    values.put(HotelContactTable.NAME, obj.getName());
                    values.put(HotelContactTable.KANA, obj.getKana());
                    values.put(HotelContactTable.IN_OUT,obj.getInOutType());
                    db.insert(HotelContactTable.TABLE, "", values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static List<HotelContact> getHotelContacts() {
        List<HotelContact> contacts = new ArrayList<>();
        SQLiteOpenHelper dbHelper = DranoRelApp.getHotelDBOpenHelper();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.query(HotelContactTable.TABLE,
                    null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row is converted by HotelContact's Cursor constructor, and the cursor
                    // is closed after the loop.
                    HotelContact obj = new HotelContact(cursor);
                    contacts.add(obj);
                }
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Returns an open cursor over rows whose s_telNum equals telNum exactly; the caller has to
     * close it.
     */
    public static Cursor getHotelContactDataCursor(String telNum) {
        SQLiteOpenHelper dbHelper = DranoRelApp.getHotelDBOpenHelper();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            return db.query(HotelContactTable.TABLE,
                    null,
                    HotelContactTable.TEL_NUM + "=?",
                    new String[] { telNum },
                    null, null, null);
        }
    }

}

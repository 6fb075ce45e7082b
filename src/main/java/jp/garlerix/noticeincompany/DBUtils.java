/*
 * Stores and reads the notice list in one table of the app's shared phone database. A save
 * replaces every row in one transaction. A read returns all rows ordered by _id. Both methods lock
 * on the shared helper object, so a save and a read from this class never interleave.
 */
package jp.garlerix.noticeincompany;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.garlerix.noticeincompany.data.NoticeInfo;
import jp.dranorel.DranoRelApp;

/**
 * お知らせけってんのお知らせデータベースを取り扱うクラス。
 */
public class DBUtils {
    /**
     * お知らせけってんのお知らせのテーブル定義。
     */
    public static class NoticeInCompanyTable {
        /** テーブル名。 */
        private static final String TABLE = "NoticeInCompany";
        /** ソート順。 */
        private static final String ORDER = NoticeInCompanyTable.ID;

        /** レコードｉｄ。 */
        public static final String ID = "_id";
        /** タグ。 */
        public static final String TAG = "s_tag";
        /** カテゴリ。 */
        public static final String CATEGORY = "s_category";
        /** タイトル。 */
        public static final String TITLE = "s_title";
    }

    /**
     * お知らせけってん情報をＤＢに保存する
     * @param list お知らせリスト
     */
    public static void saveNoticeList(List<NoticeInfo> list) {
        SQLiteOpenHelper dbHelper = DranoRelApp.getPhoneDBOpenHelper();
        // Locking the shared helper also excludes any other code that synchronizes on the same
        // object.
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            db.beginTransaction();
            try {
                // All old rows are removed first, so a null or empty list leaves the table empty.
                // If anything inside the try throws before setTransactionSuccessful,
                // endTransaction rolls back and the old rows stay.
                db.delete(NoticeInCompanyTable.TABLE, null, null);

                if(list != null){
                    for (NoticeInfo ap : list) {
                        // One ContentValues object is reused for every row, so it is cleared
                        // before each notice is filled.
                        values.clear();
                        values.put(NoticeInCompanyTable.TAG, ap.getTag());
                        values.put(NoticeInCompanyTable.CATEGORY, ap.getCategory());
                        values.put(NoticeInCompanyTable.TITLE, ap.getTitle());
                        // _id is not set here; only tag, category and title are written.
                        db.insert(NoticeInCompanyTable.TABLE, "", values);
                    }
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 保存済みのお知らせリストをＤＢから取得する
     * @return お知らせリスト
     */
    public static List<NoticeInfo> getNoticeList() {
        List<NoticeInfo> list = new ArrayList<NoticeInfo>();

        SQLiteOpenHelper dbHelper = DranoRelApp.getPhoneDBOpenHelper();
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The read runs inside a transaction that is also ended in finally, so the lock on the
            // database is released even if the query throws.
            db.beginTransaction();
            try {
                String[] columns = null;
                String selection = null;
                String[] selectionArgs = null;
                String groupBy = null;
                String having = null;
                String orderBy = NoticeInCompanyTable.ORDER;
                // A null column list returns every column, which NoticeInfo reads from the cursor.
                Cursor cur = db.query(NoticeInCompanyTable.TABLE, columns, selection, selectionArgs, groupBy, having, orderBy);
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // Each NoticeInfo is built from the cursor while it points at the current
                        // row.
                        list.add(new NoticeInfo(cur));
                    }
                    cur.close();
                }

                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }

        // Returns an empty list when the table has no rows.
        return list;
    }
}

/*
 * Stores and reads the position and product lists in the reception SQLite database. Every read and
 * write locks the helper returned by getReceptionDBOpenHelper, so calls on that same helper run
 * one at a time. Saves replace rows inside one transaction, deleting first and then inserting the
 * new list, so an exception rolls the table back to its old contents. Reads build objects through
 * their Cursor constructors and silently drop rows whose isValid is false.
 */
package jp.raldatec.localdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.raldatec.facilityreserve.data.PositionInfo;
import jp.raldatec.facilityreserve.data.ProductInfo;

/**
 * 施設予約で利用しているDBのユーティリティクラス
 */
public class FacilityReserveUtils {
    /**
     * These column names are also the keys the PositionInfo cursor constructor reads; ORDER sorts
     * reads by ID.
     */
    public class PositionInfoTable {
        static final String TABLE = "PositionInfo";
        public static final String ID = "positionId";
        public static final String NAME = "name";
        private static final String ORDER = ID;
    }

    /**
     * IS_AREA holds 1 or 0, written from isAreaEntrance; ORDER sorts product reads by product ID.
     */
    public class ProductInfoTable {
        static final String TABLE = "ProductInfo";
        public static final String ID = "productId";
        public static final String NAME = "name";
        public static final String POSITION_ID = "positionId";
        public static final String IS_AREA = "isEntrance";
        private static final String ORDER = ID;
    }

    /**
     * 所属・商品リストをクリアする
     */
    public static void clearPositionList() {
        // Runs as two separate transactions: positions are emptied first, then every product row.
        savePositionList(null);
        clearProductList();
    }

    /**
     * 所属リストを取得する
     * @return 所属リスト
     */
    public static List<PositionInfo> getPositionList() {
        List<PositionInfo> list = new ArrayList<>();

        SQLiteOpenHelper helper = DranoRelApp.getReceptionDBOpenHelper();
        // Holding the helper lock keeps this read apart from saves that lock the same helper.
        synchronized (helper) {
            // All columns, no filter, sorted by position ID.
            Cursor c = helper.getReadableDatabase()
                    .query(PositionInfoTable.TABLE,
                            null,
                            null,
                            null,
                            null,
                            null,
                            PositionInfoTable.ORDER
                    );
            if (c != null) {
                while(c.moveToNext()) {
                    PositionInfo pi = new PositionInfo(c);
                    // Rows with an empty ID or name are skipped rather than returned.
                    if (pi.isValid()) {
                        list.add(pi);
                    }
                }
                c.close();
            }
        }

        return list;
    }

    /**
     * 所属リストを保存する
     * 既存のリストは削除されて上書きされる
     * @param list 保存する所属リスト（null の場合は削除のみ）
     */
    public static void savePositionList(List<PositionInfo> list) {
        SQLiteOpenHelper helper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            // One ContentValues is reused, and clear() before each row keeps the previous row's
            // values from carrying over.
            ContentValues cv = new ContentValues();
            db.beginTransaction();
            try {
                // The delete and the inserts commit together; if anything throws before
                // setTransactionSuccessful, endTransaction rolls both back.
                db.delete(PositionInfoTable.TABLE, null, null);

                // A null list leaves the table empty, which clearPositionList relies on.
                if (list != null) {
                    for (PositionInfo pi : list) {
                        cv.clear();
                        cv.put(PositionInfoTable.ID, pi.getId());
                        cv.put(PositionInfoTable.NAME, pi.getName());
                        db.insert(PositionInfoTable.TABLE, "", cv);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 商品リストをクリアする
     */
    public static void clearProductList() {
        clearProductList(null);
    }

    /**
     * 指定した所属の商品リストをクリアする
     * @param positionId 所属ID（nullの場合は全商品）
     */
    public static void clearProductList(String positionId) {
        // Passing a null list makes saveProductList only delete, scoped by positionId.
        saveProductList(positionId, null);
    }

    /**
     * 商品情報を取得する
     * @param positionId 所属ID
     * @param productId 商品ID
     * @return 見つからない場合はnullを返す
     */
    public static ProductInfo getProductInfo(String positionId, String productId) {
        // Null or empty IDs return null without a query.
        if (TextUtils.isEmpty(positionId) || TextUtils.isEmpty(productId)) {
            return null;
        }

        ProductInfo info = null;
        SQLiteOpenHelper helper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (helper) {
            // Matches both the product and its position, so the same product ID under another
            // position is not found.
            Cursor c = helper.getReadableDatabase()
                    .query(ProductInfoTable.TABLE,
                            null,
                            ProductInfoTable.ID + "=? AND " + ProductInfoTable.POSITION_ID + "=?",
                            new String[]{productId, positionId},
                            null,
                            null,
                            null
                    );
            if (c != null) {
                // Only the first matching row is used; with no ORDER clause, SQLite decides which
                // of several duplicates comes first.
                if (c.moveToNext()) {
                    ProductInfo pi = new ProductInfo(c);
                    // An incomplete row gives null, the same as not found.
                    if (pi.isValid()) {
                        info = pi;
                    }
                }
                c.close();
            }
        }

        return info;
    }

    /**
     * 商品リストを取得する
     * @param positionId 所属ID（nullの場合は全部）
     * @return 商品リスト
     */
    public static List<ProductInfo> getProductList(String positionId) {
        List<ProductInfo> list = new ArrayList<>();

        SQLiteOpenHelper helper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (helper) {
            String selection = null;
            String[] selectionArgs = null;
            // An empty string counts like null here and selects every product.
            if (!TextUtils.isEmpty(positionId)) {
                selection = ProductInfoTable.POSITION_ID + "=?";
                selectionArgs = new String[]{positionId};
            }
            Cursor c = helper.getReadableDatabase()
                    .query(ProductInfoTable.TABLE,
                            null,
                            selection,
                            selectionArgs,
                            null,
                            null,
                            ProductInfoTable.ORDER
                    );
            if (c != null) {
                while(c.moveToNext()) {
                    ProductInfo pi = new ProductInfo(c);
                    if (pi.isValid()) {
                        list.add(pi);
                    }
                }
                c.close();
            }
        }

        return list;
    }

    /**
     * 商品リストを保存する
     * @param positionId 所属ID（指定した場合は、上書きはそこで指定された所属のみが対象。
     *                    nullの場合は全部が対象）
     * @param list 保存する商品リスト（null の場合は削除のみ）
     */
    public static void saveProductList(String positionId, List<ProductInfo> list) {
        SQLiteOpenHelper helper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (helper) {
            SQLiteDatabase db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            String whereClause = null;
            String[] whereArgs = null;
            // As in getProductList, a null or empty positionId widens the delete to the whole
            // table; otherwise only that position's rows are replaced.
            if (!TextUtils.isEmpty(positionId)) {
                whereClause = ProductInfoTable.POSITION_ID + "=?";
                whereArgs = new String[]{positionId};
            }
            db.beginTransaction();
            try {
                db.delete(ProductInfoTable.TABLE, whereClause, whereArgs);

                if (list != null) {
                    // Items keep their own position ID; the delete filter above only decides which
                    // old rows are removed.
                    for (ProductInfo pi : list) {
                        cv.clear();
                        cv.put(ProductInfoTable.ID, pi.getId());
                        cv.put(ProductInfoTable.NAME, pi.getName());
                        cv.put(ProductInfoTable.POSITION_ID, pi.getPositionId());
                        // The flag is stored as 1 or 0, so any value other than 1 that came from
                        // JSON is read back as 0.
                        cv.put(ProductInfoTable.IS_AREA, pi.isAreaEntrance() ? 1 : 0);
                        db.insert(ProductInfoTable.TABLE, "", cv);
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}

/*
 * Wraps the reception SQLite database in static helpers for four areas: grouped department
 * (extension book) rows, section rows, staff rows with their key-index lookup table, and the
 * admission timeclock's preferred times and unsent history. Every method takes the helper from
 * DranoRelApp.getReceptionDBOpenHelper() and holds that object's monitor for its whole database
 * access, so these calls are serialized against each other. Saves that take a list replace the
 * stored rows inside a transaction, so a failure part-way leaves the previous contents. Staff rows
 * carry a key index computed from their sort key against the ContactKey table; initStaffKeyTbl
 * recomputes it, and getStaffKeyList uses it to choose which keys to offer.
 */
package jp.raldatec.localdb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dranorel.DranoRelApp;
import jp.raldatec.admissiontimeclock.data.PreferAttendanceTime;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.KeyIndex;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;

/**
 * Holds only static members. The nested classes name the tables and columns, and the static
 * methods read and write them through the shared open helper.
 */
public class ReceptionDBUtils {

    /* 内線帳 */
    public static class DepartmentTbl {
        public static final String TABLE = "ReceptionDepartment";

        public static final String ID = "departmentCd";
        public static final String NAME = "name";
        public static final String SUBTEXT = "subText";
        public static final String EXTENSION = "extension";
        /**
         * Stores GroupId.ordinal(), not the enum name, so DEFAULT is 0 and REP2 is 1 in the table.
         */
        public static final String DEPART_GROUP_ID = "departmentGroupId";
        /**
         * Display order within a group. List reads sort by this column, then by departmentCd.
         */
        public static final String INDEX = "idx";

        /**
         *  内線帳グループID
         */
        public enum GroupId {
            /**
             * Declaration order matters: rows are keyed by ordinal, so inserting or reordering
             * constants would point stored rows at a different group.
             */
            DEFAULT, // 標準内線帳
            REP2     // 第2内線帳
        }

        /**
         * 指定グループの内線帳を消去
         *
         * @param groupId 内線帳グループID
         */
        private static void clearData(GroupId groupId) {
            // Deletes only the rows of the given group; the other group's rows stay in the table.
            SQLiteOpenHelper receptionDBOpenHelper = DranoRelApp.getReceptionDBOpenHelper();
            synchronized (receptionDBOpenHelper) {
                SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();
                db.delete(TABLE,
                          DEPART_GROUP_ID + "=?",
                          new String[]{String.valueOf(groupId.ordinal())});
            }
        }
    }

    public static class SectionTbl {
        public static final String TABLE = "ReceptionSection";

        public static final String ID = "sectionCd";
        public static final String NAME = "name";
        public static final String EXTENSION = "extension";
        /**
         * Links a section to its department code. No group id is stored with a section, so
         * sections are matched by code alone.
         */
        public static final String DEPART_CD = "departmentCd";
        /**
         * Written by saveSectionInfoList as each item's position in the saved list, starting at 0.
         */
        public static final String INDEX = "idx";
    }

    public static class StaffTbl {
        public static final String TABLE = "ReceptionStaff";

        /**
         * The cloud name and phonetic columns are kept apart from the given/family split;
         * getSearchTargetColumnNames picks which set is searched, based on the phone book type.
         */
        public static final String CLOUD_STAFF_NAME = "cloudStaffName";
        public static final String CLOUD_STAFF_PHONETIC = "cloudStaffPhonetic";

        public static final String GIVEN_NAME = "givenName";
        public static final String GIVEN_PHONETIC = "givenPhonetic";
        public static final String FAMILY_NAME = "familyName";
        public static final String FAMILY_PHONETIC = "familyPhonetic";
        public static final String TEL_NUM = "telNo";
        public static final String EXTENSION = "extension";
        public static final String DEPART_CD = "departmentCd";
        public static final String SECTION_CD = "sectionCd";
        /**
         * The phonetic text that getKeyIndex maps to a ContactKey index. Staff reads order by
         * keyIndex, then by this column.
         */
        public static final String SORT_KEY = "sortKey";
        public static final String KEY_INDEX = "keyIndex";
    }

    /* 職員キーインデックステーブル */
    public static class StaffKeyTbl {
        public static final String TABLE = "ContactKey";

        public static final String KEY_INDEX = "key_index";
        public static final String KEY_VALUE = "key_value";
        public static final String DISPLAY_TEXT = "key_display";

        /**
         * Orders key rows by their index value; used by getStaffKeyList.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_INDEX;
    }

    public static class AdmissionTimeclock {
        /**
         * 未送信の入退出処理履歴テーブル
         */
        public static class UnSentAdmissionHistoryTbl {
            public static final String TABLE = "AT_UnSentAdmissionHistory";

            public static final String ID = "_id";
            public static final String RESERVE_CD = "reserveCode";
            public static final String DIVISION = "division";
            public static final String DATE = "date";
            public static final String TIME = "time";
            public static final String VISITOR_NAME = "visitorName";
            public static final String VISITOR_MAIL = "visitorEmail";
            public static final String STAFF_EXTNUM = "staffExtNum";

            /**
             * Orders unsent history by date, then by time within a date, using SQLite's comparison
             * of the stored values.
             */
            public static final String DEFAULT_SORT_ORDER = DATE + "," + TIME;
        }

        /**
         * 入退出希望時刻テーブル
         */
        public static class PreferAttendanceTimeTbl {
            public static final String TABLE = "AT_PreferAttendanceTime";

            public static final String TRIGGER_HOUR = "triggerHour";
            public static final String TRIGGER_MIN = "triggerMin";
            /**
             * Stored as 1 for on and 0 for off by savePreferAttendanceTimes.
             */
            public static final String SET_ON = "setOn";

            public static final String DEFAULT_SORT_ORDER = TRIGGER_HOUR + "," + TRIGGER_MIN;
        }
    }

    /**
     * 共有電話帳を消去
     */
    public static void clearSharedPhoneBook() {
        // Clears only the DEFAULT department group, so REP2 rows remain. Each clear runs in its
        // own locked section without a shared transaction, and the last sync time is reset to an
        // empty string only after all three deletes.
        clearDepartmentTbl();
       	clearSectionTbl();
        clearStaffTbl();
        PreferenceUtils.setSyncCloudContactsLastTime("");
    }
    /**
     * 内線帳を消去
     */
    public static void clearDepartmentTbl() {
        DepartmentTbl.clearData(DepartmentTbl.GroupId.DEFAULT);
    }
    public static void clearDepartment2Tbl() {
        DepartmentTbl.clearData(DepartmentTbl.GroupId.REP2);
    }
    /**
     * 課内線帳を消去
     */
    public static void clearSectionTbl() {
        clearTable(SectionTbl.TABLE);
    }
    /**
     * 職員帳を消去
     */
    public static void clearStaffTbl() {
        clearTable(StaffTbl.TABLE);
    }
    /**
     * テーブルを消去
     *
     * @param table 対象テーブル名
     */
    private static void clearTable(String table) {
        // Deleting with a null where clause removes every row of the named table. The callers pass
        // only table constants defined in this class.
        SQLiteOpenHelper receptionDBOpenHelper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();
            db.delete(table, null, null);
        }
    }

    /**
     * 内線を１つ取得する
     *
     * @param depCd 内線コード
     * @param depGrId グループID
     * @return DepartmentInfo データが無い場合はnullを返す
     */
    public static DepartmentInfo getDepartmentInfo(String depCd, int depGrId) {
        DepartmentInfo ret = null;

        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();

            // Matches code and group together, because the same departmentCd may exist in both
            // groups. No order is given, so if several rows matched, only the first one returned
            // is used.
            Cursor cursor = db.query(
                    DepartmentTbl.TABLE,
                    null,
                    DepartmentTbl.ID + "=? AND "
                            + DepartmentTbl.DEPART_GROUP_ID +"=?",
                    new String[]{
                            depCd,
                            String.valueOf(depGrId)
                    },
                    null,
                    null, null);
            // A cursor with no rows leaves ret null, which is the not-found result that callers
            // must check.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = new DepartmentInfo(cursor);
                }
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 部署一覧を取得する
     *
     * @param depGrId グループID
     * @return List<DepartmentInfo> 部署一覧
     */
    public static List<DepartmentInfo> getDepartmentInfoList(int depGrId) {
        List<DepartmentInfo> ret = new ArrayList<DepartmentInfo>();
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Rows come in idx order; rows with equal idx fall back to departmentCd order.
            Cursor cursor = db.query(
                    DepartmentTbl.TABLE,
                    null,
                    DepartmentTbl.DEPART_GROUP_ID + "=?",
                    new String[]{
                            String.valueOf(depGrId)
                    },
                    null, null,
                    DepartmentTbl.INDEX + "," + DepartmentTbl.ID
            );
            // Returns an empty list, never null, when the group has no rows.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(new DepartmentInfo(cursor));
                }
                cursor.close();
            }
        }
        return ret;
    }


    /**
     * 部署一覧を保存する
     *
     * @param depGrId データグループ
     * @param depList 部署一覧
     */
    public static void saveDepartmentInfoList(List<DepartmentInfo> depList, int depGrId) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                // Removing the whole group first makes depList the new complete contents of that
                // group. Codes missing from depList are gone afterwards.
                db.delete(DepartmentTbl.TABLE,
                          DepartmentTbl.DEPART_GROUP_ID + "=?",
                          new String[]{String.valueOf(depGrId)});
                for (DepartmentInfo depInfo : depList) {
                    values.clear();
                    values.put(DepartmentTbl.ID, depInfo.getDepartmentCd());
                    values.put(DepartmentTbl.NAME, depInfo.getName());
                    values.put(DepartmentTbl.SUBTEXT, depInfo.getSubText());
                    values.put(DepartmentTbl.EXTENSION, depInfo.getExtensionNum());
                    // The group comes from the argument, not from depInfo.getDeptGroupId(), so
                    // every saved item lands in depGrId.
                    values.put(DepartmentTbl.DEPART_GROUP_ID, depGrId);
                    values.put(DepartmentTbl.INDEX, depInfo.getIndex());
                    // After the delete, this update can only hit a row inserted earlier in this
                    // same loop. A code repeated in depList therefore ends as one row holding the
                    // last item's values; e.g. codes 1,2,1 leave two rows, and code 1 has the
                    // third item's name.
                    int results = db.update(DepartmentTbl.TABLE, values,
                                           DepartmentTbl.ID + "=?"
                                                   + " AND "
                                                   + DepartmentTbl.DEPART_GROUP_ID + "=?",
                                           new String[]{depInfo.getDepartmentCd(),
                                                        String.valueOf(depGrId)});
                    if (results <= 0) {
                        db.insert(DepartmentTbl.TABLE, null, values);
                    }
                }
                // Marking success commits the delete and all inserts together. An exception skips
                // this line, and endTransaction rolls everything back, restoring the old group.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 部署情報を保存する
     *
     * @param depInfo 部署情報
     */
    public static void saveDepartmentInfo(DepartmentInfo depInfo) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                values.put(DepartmentTbl.ID, depInfo.getDepartmentCd());
                values.put(DepartmentTbl.NAME, depInfo.getName());
                values.put(DepartmentTbl.SUBTEXT, depInfo.getSubText());
                values.put(DepartmentTbl.EXTENSION, depInfo.getExtensionNum());
                // Unlike the list save, the group comes from depInfo itself, and nothing is
                // deleted first. A row matching code and group is updated in place; otherwise a
                // new row is added. The transaction keeps the update and insert together.
                values.put(DepartmentTbl.DEPART_GROUP_ID, depInfo.getDeptGroupId());
                values.put(DepartmentTbl.INDEX, depInfo.getIndex());

                int results = db.update(DepartmentTbl.TABLE, values,
                                DepartmentTbl.ID + "=?"
                                + " AND "
                                + DepartmentTbl.DEPART_GROUP_ID + "=?",
                        new String[]{depInfo.getDepartmentCd(),
                                String.valueOf(depInfo.getDeptGroupId())});
                if (results <= 0) {
                    db.insert(DepartmentTbl.TABLE, null, values);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 新規内線コードを返す
     * @param deptGroupId 内線帳グループID
     * @return String 新しい内線コード
     */
    public static String getNewDepartmentCd(int deptGroupId) {
        String ret = null;
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Reads only the codes of the requested group, ordered by integer value, so the loop
            // sees 1, 2, 3… in numeric rather than text order.
            Cursor cursor = db.query(
                    DepartmentTbl.TABLE,
                    new String[]{DepartmentTbl.ID},
                    DepartmentTbl.DEPART_GROUP_ID + "=?",
                    new String[]{String.valueOf(deptGroupId)},
                    null, null,
                    // 数値として並べ、連番の空きを探す
                    "CAST(" + DepartmentTbl.ID + " AS INTEGER)"
            );
            // i is the highest code so far that continues the run 1..i without a gap; 0 means no
            // run yet.
            int i = 0;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String str = cursor.getString(0);
                    int code;
                    try {
                        code = Integer.parseInt(str);
                    } catch (Exception e) {
                        // 数値でないコードは読み飛ばす
                        continue;
                    }
                    // Codes 1,2,4: i becomes 1, then 2, then 4 is not 3, so the result is "3".
                    // Codes 1,2,3 run to the end with i=3, and the fallback below gives "4".
                    if (code == i+1) {
                        i = code;
                    } else {
                        ret = String.valueOf(i+1);
                        break;
                    }
                }
                cursor.close();
            }
            // Reached when the run had no gap or the group had no numeric codes; an empty group
            // yields "1".
            if (ret == null) {
                ret = String.valueOf(i+1);
            }
        }
        return ret;
    }

    /**
     * 課内線を１つ取得する
     *
     * @param sectCd 課内線コード
     * @return SectionInfo   課内線情報，データが無い場合はnull
     */
    public static SectionInfo getSectionInfo(String sectCd) {
        SectionInfo ret = null;
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Looks up by section code alone, across all departments. If several departments share
            // the code, the row with the lowest idx, then code, is returned.
            Cursor cursor = db.query(
                    SectionTbl.TABLE,
                    null,
                    SectionTbl.ID + "=?",
                    new String[]{
                            sectCd
                    },
                    null, null,
                    SectionTbl.INDEX + "," + SectionTbl.ID);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = new SectionInfo(cursor);
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 課内線一覧を取得する
     *
     * @param depCd 部署コード
     * @return List<SectionInfo> 部署に所属する課内線一覧
     */
    public static List<SectionInfo> getSectionInfoList(String depCd) {
        // Matches on department code only, returning that department's sections in idx order.
        return getSectionInfoList(SectionTbl.DEPART_CD + "=?",
                new String[]{depCd});
    }

    /**
     * 課内線一覧を取得する
     *
     * @param selection  query文のselection
     * @param  selectionArgs query文のselectionArgs
     * @return List<SectionInfo> 条件に合う課内線一覧
     */
    private static List<SectionInfo> getSectionInfoList(String selection, String[] selectionArgs) {
        List<SectionInfo> ret = new ArrayList<SectionInfo>();
        SQLiteOpenHelper receptionDBOpenHelper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // A null selection returns every section; rows come in idx, then code, order.
            Cursor cursor = db.query(
                    SectionTbl.TABLE,
                    null,
                    selection,
                    selectionArgs,
                    null, null,
                    SectionTbl.INDEX + "," + SectionTbl.ID
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(new SectionInfo(cursor));
                }
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 課内線一覧を保存する
     *
     * @param sectionList 課内線一覧
     */
    public static void saveSectionInfoList(List<SectionInfo> sectionList) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                // Every section of every department is deleted, so sectionList must hold the full
                // set, not just one department's sections.
                db.delete(SectionTbl.TABLE, null, null);
                int i = 0;
                for (SectionInfo info : sectionList) {
                    values.clear();
                    values.put(SectionTbl.ID, info.getSectionCd());
                    values.put(SectionTbl.NAME, info.getName());
                    values.put(SectionTbl.EXTENSION, info.getExtensionNum());
                    values.put(SectionTbl.DEPART_CD, info.getDepartmentCd());
                    // idx is the item's position in this list, so list order becomes display
                    // order. The counter advances even when an item overwrites an earlier row.
                    values.put(SectionTbl.INDEX, i++);
                    // Matches on section code only. After the delete, it can only hit a row
                    // inserted earlier in this loop, so a repeated code keeps one row with the
                    // later item's values and index; e.g. A,B,A leaves A at idx 2 and B at idx 1.
                    int results = db.update(SectionTbl.TABLE, values,
                                           SectionTbl.ID + "=?",
                                           new String[]{info.getSectionCd()});
                    if (results <= 0) {
                        db.insert(SectionTbl.TABLE, null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 部署内の職員リストを取得する
     *
     * @param departInfo 部署情報
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getDepartmentStaffInfoList(DepartmentInfo departInfo) {
        departInfo.getDepartmentCd();
        return getDepartmentStaffInfoList(departInfo.getDepartmentCd());
    }

    /**
     * 部署内の職員リストを取得する
     *
     * @param departmentCd 部署コード
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getDepartmentStaffInfoList(String departmentCd) {
        // Goes through the shared reader with sorting on, so the result follows StaffInfo's
        // natural ordering.
        return getStaffInfoList(StaffTbl.DEPART_CD + "=?",
                                new String[]{departmentCd}, true);
    }

    /**
     * 課内線の職員リストを取得する
     *
     * @param sectionInfo 課内線情報
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getSectionStaffInfoList(SectionInfo sectionInfo) {
        return getSectionStaffInfoList(sectionInfo.getDepartmentCd(),
                sectionInfo.getSectionCd());
    }

    /**
     * 課内線の職員リストを取得する
     *
     * @param departmentCd 部署コード
     * @param sectionCd 課内線コード
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getSectionStaffInfoList(String departmentCd,
                                                          String sectionCd) {
        // Both codes must match, so a section code reused in another department does not bring in
        // that department's staff.
        return getStaffInfoList(StaffTbl.DEPART_CD + "=?"
                                + " AND "
                                + StaffTbl.SECTION_CD + "=?",
                new String[]{departmentCd, sectionCd}, true);
    }

    /**
     * 検索に使用するテーブルカラム
     *
     * @return String[]
     */
    public static String[] getSearchTargetColumnNames() {
        // The chosen columns decide the LIKE clauses built in getStaffInfoList(String): one clause
        // for CLOUD or PBX, and two joined by OR otherwise.
        switch (PreferenceUtils.getPhoneBookType()) {
        case CLOUD:
        case PBX:
            // クラウド電話帳・PBX連携の場合は、ふりがなが１つ
            return new String[]{StaffTbl.CLOUD_STAFF_PHONETIC};
        default:
            // それ以外の場合、ふりがなが姓名に分かれている
            return new String[]{StaffTbl.GIVEN_PHONETIC, StaffTbl.FAMILY_PHONETIC};
        }
    }

    /**
     * キー検索の職員リストを取得
     * @param keyIndex : int : アイウ... の指定
     * @return `List<StaffInfo>` : 職員一覧
     */
    public static List<StaffInfo> getStaffInfoListWithKeyIndex(int keyIndex) {
        // Matches the stored keyIndex exactly. A row whose index has not yet been refreshed by
        // initStaffKeyTbl is found under its old value.
        return getStaffInfoList(ReceptionDBUtils.StaffTbl.KEY_INDEX + "=?",
                                new String[]{String.valueOf(keyIndex)},
                                true);
    }

    /**
     * 職員リストを取得する（全レコード取得）
     *
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getStaffInfoList() {
        // A null search string falls through to the unfiltered, sorted read.
        return getStaffInfoList(null);
    }

    /**
     * 職員リストを取得する（検索文字列が空の場合は全レコード取得）
     *
     * @param lookFor 検索文字列
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getStaffInfoList(String lookFor) {
        String selection = null;
        String[] selectionArgs = null;
        // TextUtils.isEmpty treats null and "" alike, and both mean no filter.
        if (!TextUtils.isEmpty(lookFor)) {
            String[] targetNames = getSearchTargetColumnNames();
            StringBuilder selectionBuilder = new StringBuilder();
            List<String> argsArray = new ArrayList<String>(targetNames.length);
            for (String name : targetNames) {
                if (selectionBuilder.length() > 0) {
                    selectionBuilder.append(" OR ");
                }
                selectionBuilder.append(name);
                selectionBuilder.append(" LIKE ?");
                // Each column gets its own copy of the pattern, keeping args aligned with the ?
                // marks. For "ta" with split phonetics, the selection is "givenPhonetic LIKE ? OR
                // familyPhonetic LIKE ?" with "%ta%" twice. A % or _ inside lookFor is not escaped
                // and acts as a LIKE wildcard.
                argsArray.add("%" + lookFor + "%");
            }
            selection = selectionBuilder.toString();
            selectionArgs = argsArray.toArray(new String[]{});
        }
        return getStaffInfoList(selection, selectionArgs, true);
    }

    /**
     * 職員リストを取得する（全レコード取得、ソートなし）
     *
     * @return List<StaffInfo> 職員一覧
     */
    public static List<StaffInfo> getStaffInfoList_NoSort() {
        // Returns rows in the query's keyIndex, then sortKey, order, without the Collections.sort
        // step.
        return getStaffInfoList(null, null, false);
    }

    /**
     * 職員リストを取得する
     *
     * @param selection      query文のselection
     * @param  selectionArgs query文のselectionArgs
     * @param  sort ソートする場合は true
     * @return List<StaffInfo> 職員一覧
     */
    private static List<StaffInfo> getStaffInfoList(String selection,
                                                    String[] selectionArgs,
                                                    boolean sort) {
        List<StaffInfo> ret = new ArrayList<StaffInfo>();
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Null selection and args read the whole table. The SQL order by keyIndex, then
            // sortKey, is the final order only when sort is false.
            Cursor cursor = db.query(
                    StaffTbl.TABLE,
                    null,
                    selection,
                    selectionArgs,
                    null, null,
                    StaffTbl.KEY_INDEX + "," + StaffTbl.SORT_KEY);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(new StaffInfo(cursor));
                }
                cursor.close();
            }
        }
        if (sort) {
            // Uses StaffInfo's own compareTo. Collections.sort is stable, so items it ranks equal
            // keep their keyIndex, sortKey order from the query.
            Collections.sort(ret);
        }
        return ret;
    }

    /**
     * 職員リストを保存する
     *
     * @param staffList 職員一覧
     */
    public static void saveStaffInfoList(List<StaffInfo> staffList) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                // Full replace: all staff rows are deleted, then each item is inserted with no
                // update check, so duplicates in staffList become duplicate rows.
                db.delete(StaffTbl.TABLE, null, null);
                for (StaffInfo info : staffList) {
                    values.clear();

                    values.put(StaffTbl.CLOUD_STAFF_NAME, info.getCloudStaffName());
                    values.put(StaffTbl.CLOUD_STAFF_PHONETIC, info.getCloudStaffPhonetic());

                    values.put(StaffTbl.GIVEN_NAME, info.getGivenName());
                    values.put(StaffTbl.GIVEN_PHONETIC, info.getGivenPhonetic());
                    values.put(StaffTbl.FAMILY_NAME, info.getFamilyName());
                    values.put(StaffTbl.FAMILY_PHONETIC, info.getFamilyPhonetic());
                    values.put(StaffTbl.TEL_NUM, info.getTelNum());
                    values.put(StaffTbl.EXTENSION, info.getExtensionNum());
                    values.put(StaffTbl.DEPART_CD, info.getDepartmentCd());
                    values.put(StaffTbl.SECTION_CD, info.getSectionCd());
                    values.put(StaffTbl.SORT_KEY, info.getSortKey());
                    // Writes the key index carried by the item without recomputing it;
                    // initStaffKeyTbl derives it from the sort key.
                    values.put(StaffTbl.KEY_INDEX, info.getKeyIndex());

                    db.insert(StaffTbl.TABLE, null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Rebuilds the key table, then brings every staff row's keyIndex in line with getKeyIndex of
     * its sort key. Key searches and getStaffKeyList rely on these indexes matching the key table.
     */
    public static void initStaffKeyTbl() {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();
            // Runs before beginTransaction, so whatever it writes is not rolled back if the
            // recomputation below fails.
            ReceptionDBOpenHelper.initStaffKeyTable(db);
            db.beginTransaction();
            try {
                // 職員マスタからKeyIndexを算出し、KeyIndexを生成しなおす。
                // 上記を利用して、該当KeyIndexが無い場合は履歴に表示しない。
                Cursor cursor = db.query(StaffTbl.TABLE, null,
                                         null,
                                         null,
                                         null, null,
                                         StaffTbl.KEY_INDEX + "," + StaffTbl.SORT_KEY);
                if (cursor != null) {
                    // One compiled UPDATE is reused for every changed row by rebinding its two
                    // parameters.
                    SQLiteStatement stmt = db.compileStatement("UPDATE "
                                      + StaffTbl.TABLE
                                      + " SET "
                                      + StaffTbl.KEY_INDEX
                                      + "=?"
                                      + " WHERE "
                                      + StaffTbl.SORT_KEY
                                      + " IS ?");
                    while (cursor.moveToNext()) {
                        StaffInfo staff = new StaffInfo(cursor);
                        // getKeyIndex takes the same helper's monitor. Java monitors are
                        // reentrant, so calling it while this block holds the lock does not
                        // deadlock.
                        int ki = getKeyIndex(staff.getSortKey());
                        // Only rows whose stored index differs are written; e.g. a stored 3 whose
                        // sort key now maps to 5 is set to 5.
                        if (ki != staff.getKeyIndex()) {
                            stmt.bindLong(1, ki);
                            // The WHERE clause uses IS so that a NULL sort key can match. bindNull
                            // updates every staff row with a null sort key, and bindString updates
                            // every row sharing that sort key, not just this staff member.
                            if (staff.getSortKey() == null) {
                                stmt.bindNull(2);
                            } else {
                                stmt.bindString(2, staff.getSortKey());
                            }
                            stmt.executeUpdateDelete();
                        }
                    }
                    cursor.close();
                    stmt.close();
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * キーインデックス表示
     *
     * @param keyIndex
     *            Index値
     * @return String
     */
    public static String getKeyIndexDispName(int keyIndex) {
        String ret = null;

        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();

            // Returns the display text of the first row with that index, or null when no key row
            // has it.
            Cursor cursor = db.query(
                    StaffKeyTbl.TABLE, new String[]{StaffKeyTbl.DISPLAY_TEXT},
                    StaffKeyTbl.KEY_INDEX + "=?",
                    new String[]{String.valueOf(keyIndex)},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * keyIndexを算出する
     *
     * @param sortKey
     *            ふりがな文字列
     * @return int Keyインデックス値
     */
    public static int getKeyIndex(String sortKey) {
        SQLiteOpenHelper receptionDBOpenHelper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            StringBuilder queryStr = new StringBuilder();
            String[] args = null;

            // For a null or empty sort key, no args are bound and only the max query below runs,
            // so the result is the largest key index in the table.
            if (!TextUtils.isEmpty(sortKey)) {
                String disp = DranoRelApp.toHalfChar(sortKey.toLowerCase());
                queryStr.append("SELECT ")
                        .append(StaffKeyTbl.KEY_INDEX).append(" FROM ")
                        .append(StaffKeyTbl.TABLE)
                        .append(" WHERE ")
                        .append(StaffKeyTbl.KEY_VALUE).append("=?")
                        .append(" UNION ");
                // Only the first character of the lowercased, toHalfChar-converted text is
                // compared with key_value, so sort keys that share that character get the same
                // index.
                args = new String[]{disp.substring(0, 1)};
            }

            // The max row is always part of the result, so a first character with no key_value row
            // still yields an index: the largest one in the table. UNION drops a duplicate, so
            // when the match equals the max, only one row remains.
            queryStr.append("SELECT max(").append(StaffKeyTbl.KEY_INDEX)
                    .append(") FROM ").append(StaffKeyTbl.TABLE);

            Cursor cursor = db.rawQuery(queryStr.toString(), args);

            // -1 is returned only if the cursor is null or yields no row.
            int ret = -1;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(0);
                }
                cursor.close();
            }

            return ret;
        }
    }

    public static List<KeyIndex> getStaffKeyList() {
        List<KeyIndex> ret = new ArrayList<KeyIndex>();

        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Only key rows with display text are candidates, and they come in key index order.
            Cursor cursor = db.query(StaffKeyTbl.TABLE, null,
                                     StaffKeyTbl.DISPLAY_TEXT + " IS NOT NULL",
                                     null,
                                     null, null,
                                     StaffKeyTbl.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                // 履歴と職員のkeyIndexが同じなら、履歴に表示する。
                SparseIntArray staffNums = new SparseIntArray();
                // Counts staff per keyIndex with GROUP BY; an index that no staff row carries
                // produces no group.
                Cursor cur2 = db.query(StaffTbl.TABLE,
                        new String[]{StaffTbl.KEY_INDEX , "COUNT(" + StaffTbl.KEY_INDEX + ")"},
                        null,
                        null,
                        StaffTbl.KEY_INDEX,
                        null,
                        StaffTbl.KEY_INDEX);
                if (cur2 != null) {
                    // Keys arrive in ascending order because the group query orders by keyIndex,
                    // which suits SparseIntArray.append.
                    while (cur2.moveToNext()) {
                        // 件数の格納（0件の場合は格納しない）
                        staffNums.append(cur2.getInt(0), cur2.getInt(1));
                    }
                    cur2.close();
                }

                while (cursor.moveToNext()) {
                    KeyIndex keyIndex = new KeyIndex(cursor);
                    // SparseIntArray.get returns 0 for an absent key, so a key with no staff fails
                    // the > 0 test and is left out.
                    if (staffNums.get(keyIndex.getIndex()) > 0) {
                        ret.add(keyIndex);
                    }
                }
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 入退出希望時刻保存
     *
     * @param times 入退出希望時刻リスト
     */
    public static void savePreferAttendanceTimes(List<PreferAttendanceTime> times) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            ContentValues values = new ContentValues();
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                // clearTable re-enters this helper's monitor, which Java allows, and deletes every
                // stored time, so the list replaces all earlier entries.
                clearTable(AdmissionTimeclock.PreferAttendanceTimeTbl.TABLE);
                for (PreferAttendanceTime info : times) {
                    values.clear();

                    values.put(AdmissionTimeclock.PreferAttendanceTimeTbl.TRIGGER_HOUR, info.getTriggerHour());
                    values.put(AdmissionTimeclock.PreferAttendanceTimeTbl.TRIGGER_MIN, info.getTriggerMin());
                    values.put(AdmissionTimeclock.PreferAttendanceTimeTbl.SET_ON, info.isSetOn() ? 1 : 0);

                    db.insert(AdmissionTimeclock.PreferAttendanceTimeTbl.TABLE, null, values);
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Reads every stored time ordered by hour, then minute; an empty table gives an empty list.
     */
    public static List<PreferAttendanceTime> getPreferAttendanceTimes() {
        List<PreferAttendanceTime> ret = new ArrayList<PreferAttendanceTime>();

        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            Cursor cursor = db.query(AdmissionTimeclock.PreferAttendanceTimeTbl.TABLE,
                                     null,
                                     null,
                                     null,
                                     null, null,
                                     AdmissionTimeclock.PreferAttendanceTimeTbl.DEFAULT_SORT_ORDER);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    ret.add(new PreferAttendanceTime(cursor));
                }
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * 未送信の入退出処理履歴を保存
     *
     * @param body 入退出処理の内容
     */
    public static void saveUnSentAdmissionHistory(Map<String, String> body) {
        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();

            // These body keys are the same strings getUnSentAdmissionHistoryList puts in its maps,
            // so both sides must change together.
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.RESERVE_CD, body.get("ReserveCode"));
            // parseInt throws NumberFormatException when the division entry is missing or not a
            // number. This happens before the insert, so nothing is stored for such a body.
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.DIVISION,
                       Integer.parseInt(body.get("AdmissionAndExitDiv")));
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.DATE, body.get("AdmissionAndExitDate"));
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.TIME, body.get("AdmissionAndExitTime"));
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.VISITOR_NAME, body.get("VisitorsName"));
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.VISITOR_MAIL, body.get("VisitorsEmail"));
            values.put(AdmissionTimeclock.UnSentAdmissionHistoryTbl.STAFF_EXTNUM, body.get("ExtensionNo"));

            // A single insert with no transaction. The _id column is not set here, so its value
            // comes from the table.
            db.insert(AdmissionTimeclock.UnSentAdmissionHistoryTbl.TABLE, "", values);
        }
    }

    /**
     * 未送信の入退出処理履歴を削除
     * @param idList 削除する履歴のID一覧
     */
    public static void deleteUnSentAdmissionHistoryList(List<Long> idList) {
        SQLiteOpenHelper receptionDBOpenHelper = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            // One args array is refilled for each id. Each delete uses it immediately, so the
            // reuse is sequential.
            String[] selectionArgs = new String[1];
            SQLiteDatabase db = receptionDBOpenHelper.getWritableDatabase();
            db.beginTransaction();
            try {
                // Ids are the _id values that getUnSentAdmissionHistoryList hands out as strings,
                // and an id with no row deletes nothing. Unboxing a null element throws, which
                // skips setTransactionSuccessful and rolls back the deletes already made.
                for (long id: idList) {
                    selectionArgs[0] = String.valueOf(id);
                    db.delete(AdmissionTimeclock.UnSentAdmissionHistoryTbl.TABLE,
                              AdmissionTimeclock.UnSentAdmissionHistoryTbl.ID + "=?",
                              selectionArgs);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 未送信の入退出処理履歴を取得
     *
     * @return List<Map<String, String>> 未送信の入退出処理履歴一覧
     */
    public static List<Map<String, String>> getUnSentAdmissionHistoryList() {
        List<Map<String, String>> ret = new ArrayList<Map<String, String>>();

        SQLiteOpenHelper receptionDBOpenHelper
                = DranoRelApp.getReceptionDBOpenHelper();
        synchronized (receptionDBOpenHelper) {
            SQLiteDatabase db = receptionDBOpenHelper.getReadableDatabase();
            // Reads all pending rows, ordered by date, then time.
            Cursor cursor = db.query(
                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.TABLE,
                    null,
                    null,
                    null,
                    null, null,
                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.DEFAULT_SORT_ORDER
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Map<String, String> map = new HashMap<String, String>();
                    // The id entry is keyed by the column name _id, while the other keys are
                    // request field names. For example, a DIVISION read as int 1 is put as "1"
                    // under AdmissionAndExitDiv.
                    map.put(
                            AdmissionTimeclock.UnSentAdmissionHistoryTbl.ID,
                            String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.ID))));
                    map.put("ReserveCode",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.RESERVE_CD)));
                    map.put("AdmissionAndExitDiv",
                            String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.DIVISION))));
                    map.put("AdmissionAndExitDate",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.DATE)));
                    map.put("AdmissionAndExitTime",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.TIME)));
                    map.put("VisitorsName",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.VISITOR_NAME)));
                    map.put("VisitorsEmail",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.VISITOR_MAIL)));
                    map.put("ExtensionNo",
                            cursor.getString(cursor.getColumnIndexOrThrow(
                                    AdmissionTimeclock.UnSentAdmissionHistoryTbl.STAFF_EXTNUM)));
                    // One map per row in query order; an empty table gives an empty list.
                    ret.add(map);
                }
                cursor.close();
            }
        }

        return ret;
    }
}

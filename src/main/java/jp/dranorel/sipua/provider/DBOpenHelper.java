/*
 * Builds and migrates the app's SQLite database for call logs and contact lookup data, using SQL
 * scripts stored in the app's assets instead of inline DDL. On a fresh database the create scripts
 * run, then locale-specific seed data is loaded. On a version change the data is backed up into
 * tables with a _TMP suffix, the schema is dropped and recreated, missing columns are added to the
 * backups, and the backups are restored. Each script is split on "/" and each statement runs
 * separately, so one failing statement is logged and the rest still run. Nested classes hold the
 * table and column names that callers use.
 */
package jp.dranorel.sipua.provider;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.R;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static final String TAG = "DBOpenHelper";
	private static final String DB = "dranorel.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an existing database
     * is opened.
     */
    private static final int DB_VERSION = 11;
    /**
     * execSql treats each of these paths either as a folder of scripts or as a single script file.
     */
    private static final String DIR_CREATESQL = "sql/create";
    private static final String DIR_DROPSQL = "sql/drop";
    private static final String DIR_UPDATESQL = "sql/update";
    public static final String COLUMN_TABLE = "tbl";

    /**
     * Fallback language folder under sql/create/data, used when the device language is empty or
     * has no matching folder.
     */
    private static final String DEFAULT_LANG = "en";
    
    /**
     * Shared by getInstance and created lazily on the first call.
     */
    private static DBOpenHelper instance;
    private Context mContext;

    public static class CallLog {
    	public static final String TABLE = "CallLogs";
        
        public static final String ID = "_id";
        public static final String NUMBER = "number";
        public static final String DATE = "date";
        public static final String DURATION = "duration";
        public static final String TYPE = "type";
        public static final String NEW = "new";
        public static final String CACHED_NAME = "name";
        public static final String CACHED_NUMBER_TYPE = "numbertype";
        public static final String CACHED_NUMBER_LABEL = "numberlabel";
        /**
         * Orders call log rows newest first.
         */
        public static final String DEFAULT_ORDER = DATE + " desc";
        public static final String STATUS = "status";
        public static final String RAW_NUMBER = "rawNumber";
        public static final String IS_IPCALL = "isIpCall";
        public static final String ARRIVAL_NUMBER = "arrival_number";
        public static final String ANSWERER_NUMBER = "answerer_number";
        public static final String IS_REJECTED_CALL = "is_rejected";
        /**
         * updateData adds this column and the three before it to the call log backup table when
         * they are missing, so older rows get defaults.
         */
        public static final String IS_UPDATABLE_CALLERINFO = "is_updatable_callerinfo";
    }

    public static class ContactSearch {
        public static final String TABLE = "ContactSearch";
        public static final String LOOKUP_KEY = "lookup";
        public static final String TYPE = "type";
        public static final String DATA = "data";

        /**
         * Groups all search rows of one contact together, then orders them by type.
         */
        public static final String DEFAULT_SORT_ORDER = LOOKUP_KEY + "," + TYPE;

        public static enum Type {
            NAME,
            PHONETIC,
            NICKNAME,
            PHONE,
            EMAIL,
            NOTE,
            ORGANIZATION,
            POSTAL
        }
    }

    public static class ContactData {
        public static final String TABLE = "ContactData";
        public static final String ID = "_id";
        public static final String LOOKUP_KEY = "lookup";
        public static final String HAS_PHONE_NUMBER = "has_phone_number";
        public static final String STARRED = "starred";
        public static final String PHOTO_ID = "photo_id";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PHONETIC_NAME = "phonetic_name";
        public static final String SORT_KEY = "sort_key";
        public static final String KEY_INDEX = "key_index";

        /**
         * Sorts by index key first, then by sort key, with the display name breaking ties.
         */
        public static final String DEFAULT_SORT_ORDER = KEY_INDEX + "," + SORT_KEY + "," + DISPLAY_NAME;
    }

    public static class ContactKey {
        public static final String TABLE = "ContactKey";
        public static final String KEY_VALUE = "key_value";
        public static final String KEY_INDEX = "key_index";
        public static final String DISPLAY_TEXT = "key_display";

        public static final String DEFAULT_SORT_ORDER = KEY_INDEX;
    }

    public static class SharedContactData {
        public static final String TABLE = "SharedContactData";
        public static final String SHARD_CONTACT_TBL_ID = "_id";
        public static final String CONTACT_ID = "contact_id";
        public static final String BIZCARD_ID = "bizcard_id";
        public static final String HAS_PHONENUM = "has_phone_number";
        public static final String NOTE = "note";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PHONETIC_NAME = "phonetic_name";
        public static final String SORT_KEY = "sort_key";
        public static final String KEY_INDEX = "key_index";
        public static final String IS_SYNCED = "synced";

        public static final String DEFAULT_SORT_ORDER =
                KEY_INDEX + "," + SORT_KEY + "," + PHONETIC_NAME + "," + DISPLAY_NAME;
    }

    public static class SharedContactSearch {
        public static final String TABLE = "SharedContactSearch";
        public static final String SHARD_CONTACT_TBL_ID = "contact_id";
        public static final String TYPE = "type";
        public static final String DATA = "data";
        public static final String PHONE_TYPE = "phoneType";

        /**
         * Groups search rows by contact id, then by type.
         */
        public static final String DEFAULT_SORT_ORDER = SHARD_CONTACT_TBL_ID + "," + TYPE;

        public static enum Type {
            NAME,
            PHONETIC,
            NICKNAME,
            PHONE,
            EMAIL,
            NOTE,
            ORGANIZATION,
            POSTAL
        }
    }

    public static class SharedContactPhoneData {
        public static final String TABLE = "SharedContactPhone";
        public static final String SHARD_CONTACT_TBL_ID = "contact_id";
        public static final String BIZCARD_ID = "bizcard_id";
        public static final String HAS_PHONENUM = "has_phone_number";
        public static final String DISPLAY_NAME = "display_name";
        public static final String PHONETIC_NAME = "phonetic_name";
        public static final String SORT_KEY = "sort_key";
        public static final String KEY_INDEX = "key_index";
        public static final String PRIORITY = "priority";          // 優先度
        public static final String PHONE_TYPE = "phone_type";      // 電話番号種別
        public static final String PHONE_NUM = "phone_number";     // 電話番号
        public static final String SHORT_NUM = "short_number";     // 短縮番号
        public static final String ONETOUCH_NUM = "onetouch_number";     // ワンタッチ番号

        /**
         * Orders phone rows by card, then by priority, phone type and number.
         */
        public static final String DEFAULT_ORDER = BIZCARD_ID + ","
                                                 + PRIORITY + "," + PHONE_TYPE + ","
                                                 + PHONE_NUM;

        /**
         * Uses type as a direct index into the phone type names array. With five labels, type 4
         * returns the last one, while 5 or -1 returns null.
         */
        public static CharSequence getTypeLabel(Resources resources, int type) {
            String[] labels = resources.getStringArray(
                    R.array.contactedit_select_phonetype_names);
            if (type >= 0 && type < labels.length) {
                return labels[type];
            } else {
                return null;
            }
        }
    }

    /**
     * シングルトンインスタンスを取得する
     *
     * @param context コンテキスト
     * @return DBOpenHelperのシングルトンインスタンス
     */
    public static synchronized DBOpenHelper getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the same object whatever
        // context they pass. The synchronized method stops two threads from each creating one.
        if (instance == null) {
            instance = new DBOpenHelper(context);
        }

        return instance;
    }

    public DBOpenHelper(Context context) {
        super(context, DB, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Runs the call log create script, or every script in that asset folder if it is one.
            execSql(db, DIR_CREATESQL + "/" + "calllogs.sql");
            // Loads seed data for the device language after the tables exist.
            initContactKey(db);

        } catch (IOException e) {
            // Only IOException is caught here and the stack trace printed, so opening continues
            // even if the scripts could not be read.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The order matters. The backup must run before the drop, or the rows are lost. updateData
        // must run after onCreate and before restore, so the _TMP tables already have the current
        // columns when restore.sql runs.
        try {
            // stored callog data
            execSql(db, DIR_UPDATESQL + "/" + "backup.sql");
            // drop table
            execSql(db, DIR_DROPSQL + "/" + "calllogs.sql");
            // create table
            onCreate(db);
            // add column ...
            updateData(db, oldVersion);
            // restore data
            execSql(db, DIR_UPDATESQL + "/" + "restore.sql");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Brings the _TMP backup tables up to the current column set by adding each missing column
     * with a default, so restored rows from older versions get defined values. It needs both _TMP
     * tables to exist, because db.query throws on a missing table.
     */
    private void updateData(SQLiteDatabase db, int oldVersion) {
        // Queried only to read its column names; the cursor is closed right after the indexes are
        // taken.
        Cursor cursor = db.query(CallLog.TABLE+"_TMP", null, null, null, null, null, null);
        if (cursor != null) {
            String table = CallLog.TABLE+"_TMP";

            // getColumnIndex returns -1 for an absent column, which the checks below test for.
            int column_number1 = cursor.getColumnIndex(CallLog.ARRIVAL_NUMBER);
            int column_number2 = cursor.getColumnIndex(CallLog.ANSWERER_NUMBER);
            int column_number3 = cursor.getColumnIndex(CallLog.IS_REJECTED_CALL);
            int column_number4 = cursor.getColumnIndex(CallLog.IS_UPDATABLE_CALLERINFO);

            cursor.close();
            cursor = null;

            // Old rows get an empty string for the new text columns.
            if (column_number1 < 0) {
                String alter_sql =
                    "ALTER TABLE " + table + " ADD " + CallLog.ARRIVAL_NUMBER + " TEXT DEFAULT ''";
                safeExecSQL(db, alter_sql);
            }
            if (column_number2 < 0) {
                String alter_sql =
                    "ALTER TABLE " + table + " ADD " + CallLog.ANSWERER_NUMBER + " TEXT DEFAULT ''";
                safeExecSQL(db, alter_sql);
            }
            if (column_number3 < 0) {
                String alter_sql =
                    "ALTER TABLE " + table + " ADD " + CallLog.IS_REJECTED_CALL + " INTEGER DEFAULT 0";
                safeExecSQL(db, alter_sql);
            }
            if (column_number4 < 0) {
                // Old rows default to 1 here, not 0 like the rejected flag.
                String alter_sql =
                    "ALTER TABLE " + table + " ADD " + CallLog.IS_UPDATABLE_CALLERINFO + " INTEGER DEFAULT 1";
                safeExecSQL(db, alter_sql);
            }

        }

        // SharedContactSearch
        cursor = db.query(SharedContactSearch.TABLE+"_TMP", null, null, null, null, null, null);
        if (cursor != null) {
            String table = SharedContactSearch.TABLE+"_TMP";

            // Same check for the phone type column, which older backups may lack.
            int column_number = cursor.getColumnIndex(SharedContactSearch.PHONE_TYPE);
            cursor.close();

            if (column_number < 0) {
                String alter_sql =
                    "ALTER TABLE " + table + " ADD " + SharedContactSearch.PHONE_TYPE + " INTEGER DEFAULT 0";
                safeExecSQL(db, alter_sql);
            }
        }

        // Databases older than version 7 get the seed data a second time, because onCreate already
        // ran initContactKey earlier in this upgrade. Each statement still goes through
        // safeExecSQL, so failures are only logged.
        if (oldVersion < 7) {
            initContactKey(db);
        }
    }

    /**
     * If listing the path returns entries, the path is a folder and each entry is read as a
     * script. Otherwise the path itself is opened as a file. Script text is split on "/", so a
     * statement must not contain that character. For example, "A;\n/\nB;\n" gives "A;\n" and
     * "\nB;\n" as two statements.
     */
    private static void execSql(SQLiteDatabase db, String path) throws IOException {
        Resources res = DranoRelApp.getInstance().getResources();
        AssetManager as = res.getAssets();

        String[] filelist = as.list(path);
        if (filelist.length > 0) {
            for (int i = 0; i < filelist.length; i++) {
                try {
                    // Empty pieces, such as two adjacent slashes, are skipped.
                    for (String statemant : readFile(as.open(path + "/" + filelist[i])).split("/")) {
                        if (!TextUtils.isEmpty(statemant)) {
                            safeExecSQL(db, statemant);
                        }
                    }
                } catch (FileNotFoundException e) {
                    // フォルダだったら、何もしない
                }
            }
        } else {
            // A missing file throws FileNotFoundException here, which goes up as IOException to
            // onCreate, onUpgrade or initContactKey.
            for (String statemant : readFile(
                        as.open(path)
                        ).split("/")) {
                if (!TextUtils.isEmpty(statemant)) {
                    safeExecSQL(db, statemant);
                }
            }
        }
    }

    /**
     * Any exception from one statement is logged under the "SIP" tag and swallowed, so the caller
     * carries on with the next statement.
     */
    private static void safeExecSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception ex) {
            LogUtils.put("SIP", "safeExecSQL(): "+ex);
        }
    }

    /**
     * Reads the stream as UTF-8 line by line, ending each line with "\n". Closing the
     * BufferedReader in finally also closes the stream it wraps, even when reading fails.
     */
    private static String readFile(InputStream is) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF8"));
            String str;
            StringBuilder text = new StringBuilder();
            while ((str = br.readLine()) != null) {
                text.append(str + "\n");
            }
            return text.toString();

        } finally {
            if (br != null) {
                br.close();
            }

        }
    }

    /**
     * Runs the seed scripts for the current locale. A read failure is only printed, so the tables
     * can stay without seed rows.
     */
    public static void initContactKey(SQLiteDatabase db) {

        String path = getInitDataDir();

        try {
            execSql(db, path);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns sql/create/data/ followed by the language code. A device language of "ja" gives
     * sql/create/data/ja if an entry named ja is listed there, and "fr" with no such entry gives
     * sql/create/data/en.
     */
    private static String getInitDataDir() {
        StringBuilder path = new StringBuilder(DIR_CREATESQL).append("/").append("data");

        String lang = Locale.getDefault().getLanguage();

        if (TextUtils.isEmpty(lang)) {
            lang = DEFAULT_LANG;
        } else {

            Resources res = DranoRelApp.getInstance().getResources();
            AssetManager as = res.getAssets();

            try {
                String[] filelist = as.list(path.toString());
                boolean found = false;

                for (int i = 0, size = filelist.length; i < size; i++) {
                    // Only the bare language code is compared, exactly, so region variants share
                    // one folder.
                    if (lang.equals(filelist[i])) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    lang = DEFAULT_LANG;
                }
            } catch (IOException e) {
                // If the folder cannot be listed, the English data is used instead.
                e.printStackTrace();
                lang = DEFAULT_LANG;
            }
        }

        path.append("/").append(lang);

        return path.toString();
    }
}

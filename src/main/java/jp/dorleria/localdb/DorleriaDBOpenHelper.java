/*
 * Creates and upgrades the local SQLite database from SQL scripts stored in the app's assets, with
 * one folder each for create, update and drop scripts. getInstance hands out a single shared
 * helper. A fresh install runs the create scripts. An upgrade runs a backup script, drops and
 * rebuilds the schema, patches the *_TMP tables according to the old version, then runs a restore
 * script. Every script is read as UTF-8 text, split on '/', and each piece goes through
 * safeExecSQL, which logs and swallows failures.
 */
package jp.dorleria.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.dranorel.FileUtils;

/**
 * Builds dorleria.db from SQL scripts kept in assets. An upgrade always rebuilds the schema and
 * then carries the old rows across, rather than altering tables in place.
 */
public class DorleriaDBOpenHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 18;

    private static final String TAG = "DorleriaDBOpenHelper";

    private static final String DB = "dorleria.db";

    private static final String DIR_CREATESQL = "sql/create";

    private static final String DIR_UPDATESQL = "sql/update";

    private static final String DIR_DROPSQL = "sql/drop";

    private static DorleriaDBOpenHelper instance;

    private Context mContext;

    /**
     * Builds one helper lazily under the class lock; the context passed on the first call is kept,
     * and contexts passed later are ignored.
     */
    public static synchronized DorleriaDBOpenHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DorleriaDBOpenHelper(context, DB);
        }
        return instance;
    }

    private DorleriaDBOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // An IOException, such as a missing asset, is only printed and the open goes on, so no
            // tables are created.
            execSql(db, DIR_CREATESQL + "/" + DB);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Order matters: the backup script runs while the old tables still exist, then the schema
        // is dropped and rebuilt, updateData patches the *_TMP tables, and the restore script runs
        // last. onCreate catches its own IOException, so a failed create does not stop the later
        // steps.
        try {
            execSql(db, DIR_UPDATESQL + "/backup_" + DB);
            execSql(db, DIR_DROPSQL + "/" + DB);
            onCreate(db);
            updateData(db, oldVersion);
            execSql(db, DIR_UPDATESQL + "/restore_" + DB);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void updateData(final SQLiteDatabase db, final int oldVersion) {
        // Thresholds are cumulative: old version 9 runs all three blocks, 10 runs the last two,
        // and 12 runs only the last. A column that already exists only logs an error through
        // safeExecSQL.
        if(oldVersion < 10) {
            String[] tables = {"Users_TMP", "Groups_TMP", "GroupCategories_TMP"
            , "Messages_TMP", "DraftMessages_TMP", "Comments_TMP", "RecentStatus_TMP"};
            for (int i = 0; i < tables.length; i++) {
                safeExecSQL(db, "ALTER TABLE " + tables[i] + " ADD i_account_type INTEGER DEFAULT 0");
            }

            tables = new String[]{"Users_TMP", "Groups_TMP"};
            for (int i = 0; i < tables.length; i++) {
                safeExecSQL(db, "ALTER TABLE " + tables[i] + " ADD s_language TEXT DEFAULT 'ja'");
            }

            ContentValues values = new ContentValues();
            values.put("i_is_read", 1);
            db.update("Messages_TMP", values, "s_message_target_type=?", new String[]{ "group" });

            // Draft media paths keep just their file name under this folder, so a stored
            // /x/y/a.jpg becomes tmpDir/a.jpg.
            File tmpDir = new File(FileUtils.getExternalDataDir(Environment.DIRECTORY_DOWNLOADS), "/MotCha/0");
            String[] selectionArgs = new String[]{"image", "video", "voice" };
            Cursor cursor = null;
            try {
                cursor = db.query("DraftMessages_TMP", null, "s_message_type IN (?,?,?) AND s_data1 IS NOT NULL"
                        , selectionArgs, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long modified = cursor.getLong(cursor.getColumnIndexOrThrow("tm_modified"));
                        String data1 = cursor.getString(cursor.getColumnIndexOrThrow("s_data1"));
                        if (!TextUtils.isEmpty(data1)) {
                            File file = new File(data1);
                            file = new File(tmpDir, file.getName());
                            // values still holds i_is_read from the Messages_TMP update; without
                            // clearing it, that column would also be written to the draft rows.
                            values.clear();
                            values.put("s_data1", file.getAbsolutePath());
                            // Rows are matched by tm_modified and the old s_data1, not by a key.
                            db.update("DraftMessages_TMP", values, "tm_modified=? AND s_data1=?"
                                    , new String[]{String.valueOf(modified), data1});
                        }
                    }
                }
            } catch (Exception e) {
                // A failure while rewriting paths is only logged, so the later version blocks
                // still run.
                Log.d(TAG, "update(): " + Log.getStackTraceString(e));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        if(oldVersion < 11) {
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD mivero_Id TEXT");
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD main_number TEXT");
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD extension_number TEXT");
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD s_search_phone_num TEXT");
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD i_is_deleted  INTEGER DEFAULT 0");
            safeExecSQL(db, "ALTER TABLE Users_TMP ADD i_message_count  INTEGER DEFAULT 0");
        }

        if (oldVersion < 14) {
            safeExecSQL(db, "ALTER TABLE Messages_TMP ADD i_is_finished INTEGER DEFAULT 0");
            safeExecSQL(db, "ALTER TABLE Messages_TMP ADD s_reply_id TEXT");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * The default SQLiteOpenHelper behaviour throws, so opening a file newer than DB_VERSION fails
     * instead of rebuilding it.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

    /**
     * AssetManager.list returns the entries when the path is a folder, and each entry is run in
     * listed order; an entry that cannot be opened is skipped. An empty listing means the path is
     * opened as one script, which throws if absent.
     */
    private void execSql(SQLiteDatabase db, String filename) throws IOException {
        AssetManager am = mContext.getResources().getAssets();
        String[] files = am.list(filename);
        if(0 < files.length) {
            for(int i = 0; i < files.length; ++i) {
                try {
                    // '/' separates statements, so no statement may contain one; blank pieces are
                    // skipped.
                    String[] sqls = readFile(am.open(filename + "/" + files[i])).split("/");
                    for(String sql: sqls) {
                        if(!TextUtils.isEmpty(sql)) {
                            safeExecSQL(db, sql);
                        }
                    }
                } catch (FileNotFoundException e) { }
            }
        } else {
            String[] sqls = readFile(am.open(filename)).split("/");
            for(String sql: sqls) {
                if(!TextUtils.isEmpty(sql)) {
                    safeExecSQL(db, sql);
                }
            }
        }
    }

    /**
     * Any exception is logged and discarded, so one failed statement never stops the rest.
     */
    private void safeExecSQL(SQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        } catch (Exception e) {
            Log.d(TAG, "safeExecSQL(): " + Log.getStackTraceString(e));
        }
    }

    /**
     * Appends a newline after every line, and the finally block closes the reader even when
     * reading fails.
     */
    private String readFile(InputStream is) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }
            return builder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}

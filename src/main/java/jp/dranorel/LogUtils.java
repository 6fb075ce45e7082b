/*
 * Writes the app's debug log to daily text files in an internal Logs directory, prunes old ones
 * and gathers them for upload. put mirrors each message to logcat and appends it to a file named
 * from the current date prefix and a tag. Each file line carries a timestamp and the calling
 * method, file and line. rotateLog refreshes that date prefix and deletes files older than the
 * configured number of generations. uploadLogFiles zips the log files, dumps logcat to a private
 * file and sends both with the preferences file. LOGDIR and LOGFILE_PRE are shared static state;
 * when LOGDIR is null, file writing, rotation and deletion do nothing.
 */
package jp.dranorel;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dranorel.management.DLCenterUtils;
import jp.dranorel.preference.MotSettings;

//
// ログ関連の処理クラス.
//
public class LogUtils {

    /**
     * Used only by printDBTables; put builds its own "MOTP/" prefix.
     */
    private static final String TAG = "MOTP/";
    /**
     * Resolved once at class load; rotateLog, put, uploadLogFiles and deleteLogs each check it for
     * null before touching files.
     */
    private static final File LOGDIR = FileUtils.getInnerDataDir("/Logs");

    /**
     * Set at class load and refreshed only by rotateLog, so until rotation runs, messages keep
     * going to the file of the day the class was loaded.
     */
    private static String LOGFILE_PRE = "log_" + getNowDataYYYYMMDD();

    public static void rotateLog() {
        final File logdir = LOGDIR;
        if (logdir == null) {
            // NOP.
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Refreshed before pruning so that later put calls, including the summary below, write to
        // today's file.
        LOGFILE_PRE = "log_" + getNowDataYYYYMMDD();
        // The cutoff is today minus the generation count; with 7 generations on day D the cutoff
        // is D-7, so a file stamped D-8 is deleted and one stamped D-7 is kept.
        cal.add(Calendar.DATE, MotSettings.getLogGenerations() * -1);

        File[] logFiles = logdir.listFiles(
                new FilenameFilter(){
                    public boolean accept(File dir, String name) {
                        return name.startsWith("log_") && name.endsWith(".txt");
                    }
                }
        );
        List<String> files = new ArrayList<>();
        if (logFiles != null) {
            // Groups 1 to 3 take year, month and day from the name; a name whose first eight
            // characters after "log_" are not digits fails matches() and is left alone.
            Pattern pat = Pattern.compile("log_(\\d{4})(\\d{2})(\\d{2}).*\\.txt");
            Matcher m;
            for (File f: logFiles) {
                m = pat.matcher(f.getName());
                if (m.matches()) {
                    int year = Integer.valueOf(m.group(1));
                    int month = Integer.valueOf(m.group(2));
                    int day = Integer.valueOf(m.group(3));

                    boolean needDelete = false;
                    // Compares year, then month, then day against the cutoff, deleting only files
                    // strictly older than it.
                    if (year < cal.get(Calendar.YEAR)) {
                        needDelete = true;
                    } else if (year == cal.get(Calendar.YEAR)) {
                        // File months are 1-based while Calendar.MONTH is 0-based, hence month -
                        // 1.
                        if (month -1 < cal.get(Calendar.MONTH)) {
                            needDelete = true;
                        } else if (month -1 == cal.get(Calendar.MONTH)) {
                            if (day < cal.get(Calendar.DAY_OF_MONTH)) {
                                needDelete = true;
                            }
                        }
                    }
                    if (needDelete) {
                        files.add(f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
            if (!files.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("delete old logs: [");
                for (String s: files) {
                    sb.append(s).append(", ");
                }
                sb.append("]");
                // Logged through put under the SIP tag, so the summary appears only when debug
                // output is enabled.
                LogUtils.put("SIP", sb.toString());
                files.clear();
            }
        }
    }

    /**
     * Chooses a tag from the package type; any type not listed keeps the default "SIP".
     */
    private static String getTag() {
        String tag = "SIP";
        switch (PackageUtils.getPackageType()) {
            case MY_SEMINAR:    tag = "SEMINAR";    break;
            case MOT_RECEPTION: tag = "RCPT";       break;
            case RESERVE_CHECK: case BOOTH_IN: case OEM_REBITA:
            case OEM_TREEBASE: case OEM_LIBPORT:
            case OEM_KAWATA:
                                tag = "RSVCHK";     break;
            case BRARIRO: case OEM_FAVHOTEL:
            case BRARIRO_LITE:
                                tag = "HOTEL";      break;
        }
        return tag;
    }

    public static void put(final String keyword, final String msg) {
        // When debug output is off, nothing reaches either logcat or the file.
        if (MotSettings.outputDebugLog() == false) {
            return;
        }

        // デバッグ用
        StackTraceElement s[] = new Throwable().getStackTrace();
        // s[0] is put itself, so s[1] is its caller; that caller's method, file and line prefix
        // the message.
        StringBuilder sb_msg = new StringBuilder();
        sb_msg.append(s[1].getMethodName()).append("(");
        sb_msg.append(s[1].getFileName()).append(":");
        sb_msg.append(s[1].getLineNumber()).append(") ");
        sb_msg.append(msg);

        String tag = keyword;
        // A null or empty keyword falls back to the package-type tag, which then sets both the
        // logcat tag "MOTP/<tag>" and the file name.
        if (TextUtils.isEmpty(tag)) {
            tag = getTag();
        }
        StringBuilder sb_tag = new StringBuilder();
        sb_tag.append("MOTP/").append(tag);
        Log.d(sb_tag.toString(), sb_msg.toString());

        final File logdir = LOGDIR;
        if (logdir == null) {
            // NOP.
            return;
        }
        Calendar cal = Calendar.getInstance();

        try {
            mkdir_p(logdir);
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }

        BufferedWriter bw = null;
        try {
            // Names the file as prefix, underscore, tag and ".txt", e.g. log_YYYYMMDD_SIP.txt; the
            // tag is non-empty here, since getTag never returns an empty one.
            StringBuilder sbFilename = new StringBuilder(LOGFILE_PRE);
            if (TextUtils.isEmpty(tag) == false) {
                sbFilename.append("_").append(tag);
            }
            sbFilename.append(".txt"); // 拡張子
            File logfile = new File(logdir, sbFilename.toString());
            // Opened in append mode, so each call adds one line to the day's file.
            FileOutputStream fos = new FileOutputStream(logfile, true);
            bw = new BufferedWriter(
                    new OutputStreamWriter(fos, "UTF-8"));

            // The buffer is reused: logcat already received the plain form, and the file form adds
            // the timestamp captured before the directory check.
            sb_msg.setLength(0);
            sb_msg.append(String.format("%04d/%02d/%02d %02d:%02d:%02d.%03d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, /* 0-11の範囲なので */
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND)));
            sb_msg.append("\t   ").append(s[1].getMethodName()).append("(");
            sb_msg.append(s[1].getFileName()).append(":");
            sb_msg.append(s[1].getLineNumber()).append(") ").append(msg);

            bw.append(sb_msg.toString()).append("\n");
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Closing flushes the buffered line; the file is opened and closed on every put call.
        if (bw != null) {
            try {
                bw.close();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the directory with its parents and returns true; returns false if it already exists
     * as a directory, and throws if creation fails or a non-directory occupies the path.
     */
    private static boolean mkdir_p(final File path) throws IOException{
        if (!path.exists()) {
            if (!path.mkdirs()) {
                throw new IOException("File.mkdirs() failed.");
            }
            return true;
        }
        else if (!path.isDirectory()) {
            throw new IOException("Cannot create path. " + path.toString() + " already exists and is not a directory.");
        }
        return false;
    }
    private static boolean mkdir_p(final String path) throws IOException{
        return mkdir_p(new File(path));
    }

    /**
     * Uses the default time zone, so the prefix follows the device's local date.
     */
    private static String getNowDataYYYYMMDD() {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        final Date curDate = new Date(System.currentTimeMillis());
        return sdf.format(curDate);
    }

    public static void debugLog(final String arg1, final String arg2)
    {
        StackTraceElement s[] = new Throwable().getStackTrace();
        StringBuilder sb_msg = new StringBuilder();
        sb_msg.append(s[1].getMethodName()).append("(");
        sb_msg.append(s[1].getFileName()).append(":");
        sb_msg.append(s[1].getLineNumber()).append(") ");
        sb_msg.append(arg2);
    }


    //
    // ログファイル一式のアップロード.
    //
    public static boolean uploadLogFiles() {
        Context context = DranoRelApp.getInstance();

        final File logdir = LOGDIR;
        File zipfile = null;
        if (logdir != null) {
            // Only log_*.txt files are zipped; if LOGDIR is null the zip stays null and the upload
            // still proceeds with logcat and preferences.
            zipfile = FileUtils.makeZipFile("logfiles.zip", logdir.listFiles(
                    new FilenameFilter(){
                        public boolean accept(File dir, String name) {
                            return name.startsWith("log_") && name.endsWith(".txt");
                        }
                    }
            ));
        } else {
            LogUtils.put("SIP", " LOGDIR is NULL.");
        }

        BufferedReader reader = null;
        FileOutputStream fos = null;
        Process proc = null;
        try {
            // -d dumps the current buffer and exits, so the read loop ends at end of stream; -v
            // time adds timestamps to each line.
            proc = Runtime.getRuntime().exec("logcat -d -v time");
            reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // Written to the app's private files directory and replaced on every upload; lines are
            // written with CRLF endings.
            fos = context.openFileOutput("logcat.txt", Context.MODE_PRIVATE);
            int len = 0;
            String line;
            // Any exception while dumping is swallowed, so the upload goes ahead with whatever
            // part of logcat was written.
            while ((line = reader.readLine()) != null) {
                len = line.length();
                // ファイルに追記.
                fos.write(line.concat("\r\n").getBytes());
            }
        } catch (Exception e) {
            // NOP.
        } finally {
            if (proc != null) {
                proc.destroy();
            }
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(IOException e) {
                    // NOP.
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                }
                catch(IOException e) {
                    // NOP.
                }
            }
        }

        // openFileOutput writes into getFilesDir, so this points at the same logcat file.
        File logcatFile = new File(context.getFilesDir(), "logcat.txt");
        File prefFile = MotSettings.getPreferenceFile();
        boolean res = DLCenterUtils.uploadFiles(prefFile, zipfile, logcatFile, null);
        // Both temporary files are removed after the upload attempt whatever its outcome, and only
        // the upload result is returned.
        if (zipfile != null) {
            zipfile.delete();
        }
        logcatFile.delete();
        return res;
    }

    /**
     * Returns false if LOGDIR is null or any file fails to delete, and true when there are no
     * matching files.
     */
    public static boolean deleteLogs() {
        final File logdir = LOGDIR;
        if (logdir != null) {
            File[] logFiles = logdir.listFiles(
                    new FilenameFilter(){
                        public boolean accept(File dir, String name) {
                            return name.startsWith("log_") && name.endsWith(".txt");
                        }
                    }
            );
            boolean result = true;
            if (logFiles != null) {
                for (File f: logFiles) {
                    if (!f.delete()) { result = false; /* とりあえず */ }
                }
            }
            return result;
        }
        return false;
    }

    // テーブル一覧と各テーブルの件数をログ出力する.
    public static void printDBTables(final SQLiteDatabase db) {
        // Column 1 of sqlite_master is the object name, read below as the table name.
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' ", null);
        if (c != null) {
            while (c.moveToNext()) {
                String tbl_name = c.getString(1);
                Log.v(TAG, "TBL: " + tbl_name);
                // Runs one count query per table and logs its single-row result.
                Cursor cc = db.rawQuery("SELECT count(*) from " + tbl_name, null);
                if (cc != null) {
                    while(cc.moveToNext()) {
                        Log.i(TAG, "----------- count: " + cc.getInt(0));
                    }
                    cc.close();
                }
            }
            c.close();
        }
    }

}

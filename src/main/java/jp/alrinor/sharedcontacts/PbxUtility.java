/*
 * Fetches data from the PBX that a SIP account is registered with over HTTP(S) and stores it on
 * the device: the shared phone book, fax cover letter previews and TLS certificate files. A phone
 * book sync first asks phonebook_type.cgi for the book's format and whether it has changed since
 * the last sync time kept for that host. It then builds a phonebook2.cgi URI that carries that
 * format as its type parameter. syncContactList reads the format back out of the URI, parses each
 * CSV row by that format's column layout and replaces the SharedContactData and
 * SharedContactSearch tables in one transaction. Certificate updates run on a MotAsyncTask,
 * compare the PBX expiry terms with the dates in stored certificate file names, and download only
 * newer ones unless forced. Phone book and cover letter GETs go through getHttpResponseStream,
 * which applies its own hostname check.
 */
package jp.alrinor.sharedcontacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Pair;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import jp.ac.wakhok.tomoharu.csv.CSVTokenizer;
import jp.dorleria.localdb.FaxCoverLetter;
import jp.dorleria.utils.DorleriaUtils;
import jp.alrinor.provider.MotDBUtils;
import jp.alrinor.sharedcontacts.SharedContactUtils.SyncType;
import jp.dranorel.FileUtils;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.HttpConnUtils.SslType;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.provider.DBOpenHelper;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.Receiver;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbxUtility {
    /**
     * Key of the error code the PBX sends alongside result false when it refuses a certificate
     * download.
     */
    private static final String TAG_ERRCODE = "errcode";
    private static final String PATH_GET_PHONEBOOK_TYPE = "/cgi-bin/phonebook_type.cgi";
    private static final String PATH_GET_PHONEBOOK = "/cgi-bin/phonebook2.cgi";
    private static final String PATH_GET_COVERLETTER_LIST = "/cgi-bin/CTI/faxHeaderList.cgi";

    /**
     * Logical columns of a phone book CSV row; PhoneBookType maps each one to a field position
     * that depends on the format.
     */
    public enum Tag {
        ID, PHONENUM, DISPLAY_NAME, PHONETICS, SHORT_NUM, ONETOUCH_NUM;
    }

    /**
     * Phone book format reported by the PBX. It selects both the character set used to decode the
     * CSV download and the field position of each column; ETC shares the SAXA layout and EUC-JP.
     */
    public enum PhoneBookType {
        NKY, SAXA, CTI, ETC;

        /**
         * Only CTI books are read as UTF-8; NKY, SAXA and ETC are decoded as EUC-JP, so a wrong
         * type value in the sync URI garbles non-ASCII names.
         */
        public String getCharCode() {
            switch (this) {
                case CTI:
                    return "UTF-8";
                default:
                    return "EUC-JP";
            }
        }

        /**
         * Returns the zero-based CSV field position for a tag, or -1 when the format has no such
         * column. NKY and CTI have no short or one-touch number, so those tags yield -1 and are
         * later bound as NULL. In the NKY layout the display name comes after the phonetic reading
         * (3 versus 2), the reverse of the other layouts.
         */
        private int getIndex(Tag tag) {
            switch (this) {
                case NKY:
                    switch (tag) {
                        case ID:
                            return 0;
                        case PHONENUM:
                            return 1;
                        case DISPLAY_NAME:
                            return 3;
                        case PHONETICS:
                            return 2;
                        default:
                            return -1;
                    }
                case CTI:
                    switch (tag) {
                        case ID:
                            return 0;
                        case PHONENUM:
                            return 4;
                        case DISPLAY_NAME:
                            return 1;
                        case PHONETICS:
                            return 2;
                        default:
                            return -1;
                    }
                // ETC falls through to here and uses the SAXA layout, the only one with short (5)
                // and one-touch (6) number columns.
                case SAXA:
                default:
                    switch (tag) {
                        case ID:
                            return 0;
                        case PHONENUM:
                            return 4;
                        case DISPLAY_NAME:
                            return 1;
                        case PHONETICS:
                            return 2;
                        case SHORT_NUM:
                            return 5;
                        case ONETOUCH_NUM:
                            return 6;
                        default:
                            return -1;
                    }
            }
        }

        /**
         * Returns null both for a column the format lacks and for a row too short to contain it.
         * For example, a SAXA row with 5 fields gives null for ONETOUCH_NUM at index 6, so callers
         * must treat every result as nullable.
         */
        public String getValue(List<String> values, Tag tag) {
            int idx = getIndex(tag);
            if (idx < 0 || values.size() <= idx) {
                return null;
            }
            return values.get(idx);
        }

        /**
         * Matches only the exact lower-case strings; any other value, including null or an
         * upper-case variant, becomes ETC.
         */
        public static PhoneBookType fromValue(String p) {
            if ("nky".equals(p)) {
                return NKY;
            } else if ("saxa".equals(p)) {
                return SAXA;
            } else if ("cti".equals(p)) {
                return CTI;
            }
            return ETC;
        }
    }

    /**
     * The same key "type" is the line prefix in the phonebook_type.cgi reply, the query parameter
     * on the phone book URI, the field name in certificate term rows and the POST parameter for a
     * certificate download.
     */
    public static final String PARAM_TYPE = "type";

    private static final String TAG_TYPE = PARAM_TYPE;

    private static String getUri(final String protocol, final String pbx, final int port, final String path) {
        final String scheme = !TextUtils.isEmpty(protocol) ? protocol : "https";
        StringBuilder uri = new StringBuilder(scheme).append("://");
        uri.append(pbx);
        // && binds tighter than ||, so this reads as (http and not 80) or (https and not 443).
        if ("http".equals(scheme) && port != 80 || "https".equals(scheme) && port != 443) {
            uri.append(":").append(port);
        }
        uri.append(path);
        return uri.toString();
    }

    /**
     * PBXに同期確認し、種別と更新したいかフラグを取得
     *
     * @return Pairの場合は利用可能、更新したいフラグ。nullの場合は利用不可
     */
    private static Pair<String, Boolean> getPhonebookType(SyncType type, UserAgent ua) throws ConnectTimeoutException {
        // With no agent, or an agent without a profile, there is no host or user to query, so null
        // is returned and callers treat the shared phone book as unavailable.
        final UserAgentProfile prof;
        if (ua != null) {
            prof = ua.getUaProfile();
        } else {
            prof = null;
        }
        if (prof != null) {
            final String maidCode = prof.tenantCode;
            final String num = prof.username;
            final String sipDomain = prof.realm;
            String protocol = MotSettings.Phone.getHttpProtocol(prof.getAccountType());
            int port = MotSettings.Phone.getHttpPort(prof.getAccountType());
            LogUtils.put("CONTACT", "getSharedContact(PBX)[" + type + "] : num=" + num + ", ("
                    + protocol + ")" + sipDomain + ":" + port
            );
            return getPhonebookType(type, protocol, sipDomain, port, maidCode, num);
        }
        return null;
    }

    /**
     * Queries phonebook_type.cgi with the last sync time stored for this host, AT or MT for an
     * automatic or manual sync, the user and, if set, the tenant code. A reply line "type=<value>"
     * gives the format, and a line "timeStamp=<value>" sets the update flag, which is true only
     * for OK in any letter case. Missing lines leave the type null and the flag true. A failed
     * request yields that same pair, not null.
     */
    private static Pair<String, Boolean> getPhonebookType(SyncType type, String protocol, String host, int port,
                                                          String maidCode, String num) throws ConnectTimeoutException {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(MotSettings.SharedContact.getLastSyncTime(host));
        // Converts the stored millisecond sync time for this host into a 14-character
        // year-to-second stamp in local time for the ts parameter.
        String timeStamp = DateFormat.format("yyyyMMddkkmmss", cal).toString();
        StringBuilder uri = new StringBuilder(getUri(protocol, host, port, PATH_GET_PHONEBOOK_TYPE));
        uri.append("?mode=3").append("&ts=").append(timeStamp).append("&auto=").append(
                (type == SyncType.AUTO) ? "AT" : "MT"
        ).append("&uid=").append(num);
        if (!TextUtils.isEmpty(maidCode)) {
            uri.append("&tid=").append(maidCode);
        }

        String typeVal = null;
        boolean isUpdate = true;
        InputStream in = getHttpResponseStream(uri.toString());
        if (in != null) {
            InputStreamReader ir = null;
            BufferedReader in2 = null;
            try {
                // No charset is given, so the reply is decoded with the platform default; only the
                // type and timeStamp lines are read from it.
                ir = new InputStreamReader(in);
                in2 = new BufferedReader(ir);
                String row;
                while ((row = in2.readLine()) != null) {
                    // A line "type=saxa" yields "saxa"; if the line repeats, the later value
                    // overwrites the earlier one.
                    if (row.startsWith(TAG_TYPE + "=")) {
                        typeVal = row.substring(TAG_TYPE.length() + 1);
                    } else if (row.startsWith("timeStamp=")) {
                        // Any value other than OK clears the flag, and getSyncContactListUri then
                        // skips an automatic sync.
                        isUpdate = "OK".equalsIgnoreCase(row.substring("timeStamp".length() + 1));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in2 != null) {
                    try {
                        in2.close();
                    } catch (IOException e) {
                    }
                }
                if (ir != null) {
                    try {
                        ir.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return new Pair<String, Boolean>(typeVal, isUpdate);
    }

    /**
     * PBXから共有電話帳を取得する(自動取得時は更新判断を行う)
     *
     * @return NULL：成功 / NULL以外：失敗詳細
     */
    public static String getSharedContacts(SyncType type, UserAgent ua) {
        // Runs a full sync by building the phonebook2.cgi URI, then downloading and storing the
        // book. A null or empty URI returns the invalid-account-settings message. That covers a
        // missing profile, a failed type query and an automatic sync that found nothing new.
        String msg;
        try {
            String uri = getSyncContactListUri(type, ua);
            if (TextUtils.isEmpty(uri)) {
                return DranoRelApp.getInstance().getString(R.string.msg_invalid_account_settings);
            }
            msg = syncContactList(uri);
        } catch (Exception e) {
            msg = DranoRelApp.getInstance().getString(R.string.msg_connection_timeout);
        }
        LogUtils.put("CONTACT", "getSharedContact(from PBX): msg=" + msg);

        return msg;
    }

    /**
     * Returns null when the type query could not be made or failed, and also when an automatic
     * sync learns nothing changed. Returns an empty string if the agent has no profile at this
     * point. Otherwise the URI carries mode 3, a fixed cid, the user, the reported type and the
     * tenant code if one is set.
     */
    public static String getSyncContactListUri(SyncType type, UserAgent ua) {
        StringBuilder uri = new StringBuilder();
        Pair<String, Boolean> pair = null;
        try {
            // Exceptions from the type query, such as a connect timeout, are only logged; the null
            // pair that results ends the sync here.
            pair = getPhonebookType(type, ua);
        } catch (Exception ex) {
            LogUtils.put("CONTACT", "getPhonebookType error: " + ex);
        }
        if (pair == null) {
            return null;
        }

        // A null type is sent as an empty type= parameter, which syncContactList maps to ETC:
        // EUC-JP with the SAXA layout.
        String typeVal = (pair.first == null) ? "" : pair.first;
        boolean isUpdate = pair.second;
        LogUtils.put("CONTACT",
                "getPhonebookType: type=" + typeVal + ", hasNew? " + isUpdate
        );

        // Manual syncs download regardless of the flag; only automatic ones stop when the PBX
        // reports no change.
        if (type == SyncType.AUTO && !isUpdate) {
            return null;
        }

        UserAgentProfile prof = (ua != null) ? ua.getUaProfile() : null;
        if (prof != null) {
            final String maidCode = prof.tenantCode;
            final String num = prof.username;
            final String domain = prof.realm;

            String httpProtocol = MotSettings.Phone.getHttpProtocol(prof.getAccountType());
            int httpPort = MotSettings.Phone.getHttpPort(prof.getAccountType());
            uri.append(getUri(httpProtocol, domain, httpPort, PATH_GET_PHONEBOOK));

            // The cid value is a fixed literal and is not taken from the profile.
            String cid = "0000";
            uri.append("?mode=").append("3");
            uri.append("&cid=").append(cid);
            uri.append("&uid=").append(num);
            uri.append("&type=").append(typeVal);
            if (!TextUtils.isEmpty(maidCode)) {
                uri.append("&tid=").append(maidCode);
            }
        }

        return uri.toString();
    }

    /**
     * 電話帳ファイル(一覧)を，DBに保存する
     *
     * @return NULL：成功 / NULL以外：失敗詳細
     */
    public static String syncContactList(String uri) throws ConnectTimeoutException {
        // Downloads the CSV phone book at uri and replaces both shared-contact tables with its
        // rows. The format comes from the URI's type parameter and the host keys the stored last
        // sync time, so the URI must carry the same parameters getSyncContactListUri builds.
        // Returns null on success with at least one stored contact. Returns the no-contact message
        // when none was stored, and the failed-to-connect message when the stream could not be
        // opened or reading it failed.
        String msg = null;

        Uri u = Uri.parse(uri);
        String host = u.getHost();
        String typeVal = u.getQueryParameter(TAG_TYPE);
        PhoneBookType pt = PhoneBookType.fromValue(typeVal);

        // Taken before the download and saved only after a successful commit, so the next type
        // query asks for changes since this sync started.
        long ts = System.currentTimeMillis();
        final InputStream in = getHttpResponseStream(uri);

        if (in != null) {
            int cnt = 0;
            boolean success = false;
            // Holds the helper's monitor for the whole delete-and-reload, so no other code that
            // synchronizes on the same helper runs in between.
            synchronized (MotProvider.dbHelper) {
                final SQLiteDatabase db = MotProvider.dbHelper.getWritableDatabase();
                // The deletes and all inserts form one transaction: unless
                // setTransactionSuccessful is reached, endTransaction rolls everything back and
                // the previous contacts remain.
                db.beginTransaction();

                // Both statements are compiled once and rebound for each row. SQLite keeps earlier
                // bindings between executions, so every parameter is bound explicitly for every
                // row, NULL included.
                final StringBuilder sql1 = new StringBuilder();
                sql1.append("INSERT INTO SharedContactData");
                sql1.append(" (contact_id,bizcard_id,display_name,phonetic_name,sort_key,key_index,phone_number,phone_type,short_number,onetouch_number,note,synced) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                final SQLiteStatement st1 = db.compileStatement(sql1.toString());

                final StringBuilder sql2 = new StringBuilder();
                sql2.append("INSERT INTO SharedContactSearch");
                sql2.append(" (contact_id,data,type) VALUES (?,?,?)");
                final SQLiteStatement st2 = db.compileStatement(sql2.toString());

                InputStreamReader ir = null;
                BufferedReader in2 = null;
                try {
                    // DBクリア
                    db.delete("SharedContactData", null, null);
                    db.delete("SharedContactSearch", null, null);

                    List<String> values = new ArrayList<String>();
                    ir = new InputStreamReader(in, pt.getCharCode());
                    in2 = new BufferedReader(ir);
                    String row;
                    while ((row = in2.readLine()) != null) {
                        // Each line is one contact; values is cleared and reused for every line.
                        values.clear();
                        CSVTokenizer csvToken = new CSVTokenizer(row);
                        while (csvToken.hasMoreTokens()) {
                            values.add(csvToken.nextToken());
                        }

                        // A row that passes isPhoneNumber has more fields than the phone index,
                        // which exceeds the ID index in every layout, so id is never null below.
                        // In NKY, however, the phonetic reading (2) and display name (3) lie past
                        // the phone column (1) and may be null.
                        String id = pt.getValue(values, PbxUtility.Tag.ID);
                        String phoneNumber = pt.getValue(values, PbxUtility.Tag.PHONENUM);
                        String displayName = pt.getValue(values, PbxUtility.Tag.DISPLAY_NAME);
                        String phoneticName = pt.getValue(values, PbxUtility.Tag.PHONETICS);
                        String shortNumber = pt.getValue(values, PbxUtility.Tag.SHORT_NUM);
                        String onetouchNumber = pt.getValue(values, PbxUtility.Tag.ONETOUCH_NUM);

                        // Rows whose number is missing, empty or contains other characters are
                        // dropped without being counted.
                        if (!isPhoneNumber(phoneNumber)) {
                            continue;
                        }
                        // Keeps only digits, +, * and #; for example "(03) 1234-5678" becomes
                        // "0312345678".
                        String normalizedPhoneNumber = phoneNumber.replaceAll("[^\\d\\+\\*#]", "");

                        // 読みが空なら表示名をソートキーにする
                        String sortKey = DranoRelApp.toHalfChar(phoneticName).trim();
                        if (TextUtils.isEmpty(sortKey)) {
                            sortKey = DranoRelApp.toHalfChar(displayName).trim();
                        }

                        final int keyIndex = MotDBUtils.getKeyIndex((!TextUtils.isEmpty(sortKey)) ? sortKey : "");

                        st1.bindString(1, id);
                        // bizcard_id and note (11) are always NULL, and phone_type (8) and synced
                        // (12) are always 1 for rows from the PBX.
                        st1.bindNull(2);
                        if (displayName != null) {
                            st1.bindString(3, displayName);
                        } else {
                            st1.bindNull(3);
                        }
                        if (phoneticName != null) {
                            st1.bindString(4, phoneticName);
                        } else {
                            st1.bindNull(4);
                        }
                        st1.bindString(5, sortKey);
                        st1.bindLong(6, keyIndex);
                        st1.bindString(7, normalizedPhoneNumber);
                        st1.bindLong(8, 1);
                        if (shortNumber == null) {
                            st1.bindNull(9);
                        } else {
                            st1.bindString(9, shortNumber);
                        }
                        if (onetouchNumber == null) {
                            st1.bindNull(10);
                        } else {
                            st1.bindString(10, onetouchNumber);
                        }
                        st1.bindNull(11);
                        st1.bindLong(12, 1);
                        // executeInsert returns the new row id, or -1 if the insert failed; only
                        // rows with a positive id are counted and get search entries.
                        long contactId = st1.executeInsert();

                        // ContactIDのチェック
                        if (contactId > 0) {
                            ++cnt;

                            // Adds up to three search rows: the half-width display name, the
                            // phonetic reading with all whitespace removed (skipped if nothing
                            // remains) and the normalized number. Each is tagged with its
                            // SharedContactSearch type's ordinal, so reordering that enum changes
                            // the meaning of stored tags.
                            if (!TextUtils.isEmpty(displayName)) {
                                st2.bindLong(1, contactId);
                                st2.bindString(2, DranoRelApp.toHalfChar(displayName));
                                st2.bindLong(3, DBOpenHelper.SharedContactSearch.Type.NAME.ordinal());
                                st2.executeInsert();
                            }
                            if (!TextUtils.isEmpty(phoneticName)) {
                                String data = phoneticName.replaceAll("\\s", "");
                                if (data.length() > 0) {
                                    st2.bindLong(1, contactId);
                                    st2.bindString(2, DranoRelApp.toHalfChar(data));
                                    st2.bindLong(3, DBOpenHelper.SharedContactSearch.Type.PHONETIC.ordinal());
                                    st2.executeInsert();
                                }
                            }
                            if (!TextUtils.isEmpty(normalizedPhoneNumber)) {
                                st2.bindLong(1, contactId);
                                st2.bindString(2, DranoRelApp.toHalfChar(normalizedPhoneNumber));
                                st2.bindLong(3, DBOpenHelper.SharedContactSearch.Type.PHONE.ordinal());
                                st2.executeInsert();
                            }

                        }

                    }
                    // Reached only when every line was read without an IOException. Other runtime
                    // exceptions skip this, are rolled back in finally and propagate to the
                    // caller.
                    db.setTransactionSuccessful();
                    success = true;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Commits or rolls back while still holding the lock, then closes both
                    // statements and the three stream layers.
                    db.endTransaction();
                    st1.close();
                    st2.close();
                    if (in2 != null) {
                        try {
                            in2.close();
                        } catch (IOException e) {
                        }
                    }
                    if (ir != null) {
                        try {
                            ir.close();
                        } catch (IOException e) {
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // The last sync time advances only after a committed sync, so after a failed one the
            // next query still uses the older timestamp.
            if (success && !TextUtils.isEmpty(host)) {
                MotSettings.SharedContact.setLastSyncTime(host, ts);
            }

            if (!success) {
                msg = DranoRelApp.getInstance().getString(R.string.msg_failed_to_connect);
            } else if (cnt <= 0) {
                msg = DranoRelApp.getInstance().getString(R.string.msg_no_contact);
            }

            LogUtils.put("CONTACT", "PBX syncContactList(" + uri + ") done: count=" + cnt);
        } else {
            LogUtils.put("CONTACT", "PBX syncContactList(" + uri + "): Can't get InputStream");
            msg = DranoRelApp.getInstance().getString(R.string.msg_failed_to_connect);
        }

        return msg;
    }

    /**
     * 電話番号かどうか判定する
     */
    public static boolean isPhoneNumber(String phoneNumber) {
        // パターンオブジェクトを生成する
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Accepts a non-empty string made only of whitespace, digits, -, +, #, * and
            // parentheses. For example "+81 (3) 1234-5678" passes, while "03-1234 ext" and an
            // empty or null string do not.
            Pattern p = Pattern.compile("^[\\s\\d\\-\\+#\\*\\(\\)]+$");
            // チェックする文字列を指定してmatcherオブジェクトを取得
            Matcher m = p.matcher(phoneNumber);
            if (m.matches()) {
                return true;
            } // end if
        }
        return false;
    }

    /**
     * FAX送信時の表紙のリスト
     */
    private static final File COVERLETTER_DIR = FileUtils.getInnerDataDir("CoverLetter");

    /**
     * Fetches the PBX's fax cover letter list and downloads each preview into COVERLETTER_DIR,
     * naming the file by its id. Returns null only when the list request fails. Once the list
     * stream is open, every file in the directory is deleted, so old previews are gone even if no
     * new one downloads. Only lines with at least two comma-separated fields whose first is
     * exactly two digits are used; for example "03,Invoice" gives id 03 with title Invoice.
     */
    public static List<FaxCoverLetter> getCoverLetterList(String protocol, String pbx, int port) throws ConnectTimeoutException {
        StringBuilder uri = new StringBuilder(getUri(protocol, pbx, port, PATH_GET_COVERLETTER_LIST));
        InputStream in = getHttpResponseStream(uri.toString());
        if (in == null) {
            return null;
        }

        List<FaxCoverLetter> result = new ArrayList<FaxCoverLetter>();

        File[] files = COVERLETTER_DIR.listFiles();
        for (File f : files) {
            f.delete();
        }

        InputStreamReader ir = null;
        BufferedReader in2 = null;
        try {
            ir = new InputStreamReader(in);
            in2 = new BufferedReader(ir);
            String row;
            while ((row = in2.readLine()) != null) {
                String[] data = row.split(",");
                if (data.length > 1 && data[0].matches("\\d{2}")) {
                    File saveFile = new File(COVERLETTER_DIR, data[0]);
                    // When the preview request fails the target file is still returned; the
                    // directory was just cleared, so it has length zero and the check below drops
                    // the entry.
                    File file = getCoverLetterImage(protocol, pbx, port, data[0], saveFile);
                    if (file != null && file.length() > 0) {
                        FaxCoverLetter item = new FaxCoverLetter(data[0], data[1], file.getAbsolutePath());
                        result.add(item);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in2 != null) {
                try {
                    in2.close();
                } catch (IOException e) {
                }
            }
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return result;
    }

    private static final String PATH_GET_COVERLETTER_IMAGE = "/cgi-bin/CTI/faxHeaderPreview.cgi?id=";

    /**
     * Downloads one cover letter preview into outputFile and returns it. On a copy error the
     * partial file is deleted and null is returned. When no stream could be opened, the file is
     * returned untouched.
     */
    private static File getCoverLetterImage(String protocol, String host, int port, String faxId, File outputFile) throws ConnectTimeoutException {
        StringBuilder uri = new StringBuilder(getUri(protocol, host, port, PATH_GET_COVERLETTER_IMAGE));
        uri.append(faxId);
        InputStream in = getHttpResponseStream(uri.toString());

        File outputImageFile = null;
        if (in != null) {
            OutputStream fout = null;
            try {
                outputImageFile = outputFile;
                fout = new FileOutputStream(outputImageFile);
                DorleriaUtils.copyStream(in, fout);
            } catch (IOException e) {
                e.printStackTrace();
                outputFile.delete();
                outputImageFile = null;
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            outputImageFile = outputFile;
        }

        return outputImageFile;
    }

    /**
     * SSL証明書更新用URL設定
     */
    private static final String PATH_GET_CERTFILE = "/cgi-bin/outside_api/getCertifile.php";
    /**
     * Endpoint that returns the PBX's certificate expiry terms as JSON, read by
     * getCertificateTerm.
     */
    private static final String PATH_CHECK_CERT_TERM = "/cgi-bin/outside_api/getCertilimit.php";
    private static final String TAG_LIMIT = "limit";
    private static final String TAG_RESULT = "result";
    private static final String TAG_ROWS = "rows";

    /**
     * Checks and refreshes TLS certificate files for the given account indexes on a background
     * MotAsyncTask. For each index with a PBX address and a successful registration, it fetches
     * the PBX certificate terms. It then downloads each type whose term is newer than every
     * matching stored file, or every type when fromSetting is true. The task result is false if
     * any attempted download failed; skipped indexes do not affect it. A toast reports the outcome
     * only when showProgressDialog is set.
     */
    public static void updateCertFileAsync(final int[] indexes, final boolean fromSetting, Context context, final boolean showProgressDialog) {
        // A null or empty array does nothing; this also guarantees the log string built on success
        // ends in a comma that can be replaced.
        if (indexes == null || indexes.length <= 0) {
            return;
        }

        MotAsyncTask<Boolean> task = new MotAsyncTask<Boolean>(//;
                new Command<Boolean>() {
                    @Override
                    public Boolean execute() throws JSONException, IOException {
                        boolean result = true;

                        for (int index : indexes) {
                            String pbxServerAddr = MotSettings.Phone.getPbxIpAddr(index);
                            int port = MotSettings.Phone.getHttpPort(index);
                            String protocol = MotSettings.Phone.getHttpProtocol(index);
                            if (TextUtils.isEmpty(pbxServerAddr)) {
                                continue;
                            }

                            RegisterAgent regAgent = Receiver.engine().getRegisterAgent(index);
                            // Accounts that are not currently registered are skipped, so
                            // certificates are fetched only from a PBX the account is registered
                            // with.
                            if (regAgent != null && regAgent.isRegisterSucceed()) {
                                LogUtils.put("SIP", "######[SSLCert] updateCert from PBX(" + pbxServerAddr + ")");
                                // 有効期限取得
                                Map<SslType, String> limitList = getCertificateTerm(protocol, pbxServerAddr, port);

                                if (limitList != null) {
                                    // 更新確認
                                    File[] certFiles = HttpConnUtils.getInnerCertFileList();
                                    for (SslType sslType : limitList.keySet()) {
                                        String pbxTerm = limitList.get(sslType);
                                        // PBXの取得データがnewかどうかで判定
                                        if (fromSetting || isNewCertificateTerm(sslType, pbxServerAddr, pbxTerm, certFiles)) {
                                            // update
                                            boolean ret = updateCertificate(protocol, pbxServerAddr, port, sslType, pbxTerm);
                                            LogUtils.put("SIP",
                                                    "********[SSLCert] updateCert (" + sslType + ") result= " + ret
                                            );
                                            if (!ret) {
                                                // 1つでも失敗していれば全体失敗
                                                result = false;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        return result;
                    }
                }, new ResultListener<Boolean>() {
            @Override
            public void onResultsSucceded(Boolean result) {
                StringBuilder sb = new StringBuilder();
                for (int index : indexes) {
                    sb.append(index).append(",");
                }
                // Replaces the trailing comma with a closing parenthesis; for example, indexes
                // {1,3} are logged as "index=1,3)".
                sb.replace(sb.length() - 1, sb.length(), ")");
                LogUtils.put("SIP", "[SSLCert] update cert(index=" + sb.toString() + " result=" + result);
                if (showProgressDialog) {
                    boolean ret;
                    // A null result counts as failure.
                    if (result != null && result.booleanValue()) {
                        ret = true;
                    } else {
                        ret = false;
                    }

                    if (ret) {
                        DranoRelApp.showCustomToast(R.string.msg_update_certfile_done, Toast.LENGTH_LONG);
                    } else {
                        DranoRelApp.showCustomToast(R.string.msg_update_certfile_failed, Toast.LENGTH_LONG);
                    }
                }
            }

            @Override
            public void onResultsFail(Exception error) {
            }
        }, context, showProgressDialog);
        task.execute();
    }

    /**
     * Asks the PBX for its certificate expiry terms and maps each SslType to its term string. It
     * expects JSON such as {"result":true,"rows":[{"type":"siptls","limit":"..."}]} and skips rows
     * with an empty type or limit. Returns null when there is no connection or body, when result
     * or rows is absent, or when result is false. It also returns null on any parse error,
     * including a type with no SslType constant, which discards the whole map rather than just
     * that row.
     */
    private static Map<SslType, String> getCertificateTerm(String protocol, String pbxIp, int port) {
        StringBuilder uri = new StringBuilder(getUri(protocol, pbxIp, port, PATH_CHECK_CERT_TERM));

        HttpURLConnection conn = HttpConnUtils.sendGetRequest(uri.toString());
        LogUtils.put("SIP", ".........[SSLCert] getCertTerm: conn=" + conn);
        if (conn != null) {
            String val = HttpConnUtils.getHttpResponse(conn);
            if (TextUtils.isEmpty(val)) {
                return null;
            }

            // 結果チェック
            try {
                JSONObject jObject = new JSONObject(val);
                // "result" と "rows" の存在チェック
                if (jObject.has(TAG_RESULT) && jObject.has(TAG_ROWS)) {
                    boolean result = jObject.getBoolean(TAG_RESULT);
                    if (result) {
                        Map<SslType, String> map = new HashMap<SslType, String>();
                        JSONArray jArray = jObject.getJSONArray(TAG_ROWS);
                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject jobj = jArray.getJSONObject(i);
                            String type = jobj.getString(PbxUtility.TAG_TYPE);
                            String limit = jobj.getString(TAG_LIMIT);
                            if (TextUtils.isEmpty(type) || TextUtils.isEmpty(limit)) {
                                continue;
                            }
                            // The type is upper-cased before lookup, so "siptls" maps to SIPTLS.
                            SslType sslType = SslType.valueOf(type.toUpperCase());
                            map.put(sslType, limit);
                            LogUtils.put("SIP", "---[SSLCert] PBX certTerm: " + sslType + " = " + limit);
                        }
                        return map;
                    }
                }
            } catch (Exception e) {
                LogUtils.put("SIP", "[SSLCert] parse to JSON error: " + e + "\n(val=" + val + ")");
            }
        }

        return null;
    }

    /**
     * Decides whether the PBX term for sslType on host is newer than what is already stored; a
     * term that is not exactly 14 digits counts as new. Stored files are matched against the name
     * pattern HttpConnUtils builds, which embeds the same six date groups. If any matching file's
     * date is equal to or later than the PBX term, the result is false, so an unchanged term does
     * not trigger a download. With no matching file the result is true.
     */
    private static boolean isNewCertificateTerm(SslType sslType, String host, String pbxTerm, File[] innerFileList) {
        LogUtils.put("SIP", "***[SSLCert] isNewCertTermCheck** " + sslType + ", pbx=" + host + ", PBXTerm=" + pbxTerm);
        // yyyyMMddHHmmss
        String format = "(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})";
        Matcher pbxTermMatcher = Pattern.compile(format).matcher(pbxTerm);
        // パース形式に準拠しない内容は新しいものとしてあつかう
        if (!pbxTermMatcher.matches()) {
            return true;
        }

        // Calendar.getInstance starts from the current time in the default zone; every field down
        // to milliseconds is then overwritten, so both calendars compare in the same zone.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, Integer.valueOf(pbxTermMatcher.group(1)));
        // Calendar months are zero-based, so the two-digit month 01 becomes 0.
        cal.set(Calendar.MONTH, Integer.valueOf(pbxTermMatcher.group(2)) - 1);
        cal.set(Calendar.DATE, Integer.valueOf(pbxTermMatcher.group(3)));
        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(pbxTermMatcher.group(4)));
        cal.set(Calendar.MINUTE, Integer.valueOf(pbxTermMatcher.group(5)));
        cal.set(Calendar.SECOND, Integer.valueOf(pbxTermMatcher.group(6)));
        cal.set(Calendar.MILLISECOND, 0);

        Calendar innerCal;

        boolean ret = true;
        String file_format = HttpConnUtils.getCertFileNameFormat(sslType, host, format);
        Pattern pFile = Pattern.compile(file_format);
        for (File f : innerFileList) {
            // Entries that are not regular files, or whose names do not fit the pattern for this
            // type and host, are ignored.
            if (!f.isFile()) {
                continue;
            }
            Matcher m = pFile.matcher(f.getName());
            if (m.matches()) {
                innerCal = Calendar.getInstance();
                innerCal.set(Calendar.YEAR, Integer.valueOf(m.group(1)));
                innerCal.set(Calendar.MONTH, Integer.valueOf(m.group(2)) - 1);
                innerCal.set(Calendar.DATE, Integer.valueOf(m.group(3)));
                innerCal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(m.group(4)));
                innerCal.set(Calendar.MINUTE, Integer.valueOf(m.group(5)));
                innerCal.set(Calendar.SECOND, Integer.valueOf(m.group(6)));
                innerCal.set(Calendar.MILLISECOND, 0);

                if (!cal.after(innerCal)) {
                    ret = false;
                    LogUtils.put("SIP", "[SSLCert] new CertFile already saved: " + f.getName());
                    break;
                }
            }
        }
        LogUtils.put("SIP", "----------->[SSLCert] result: isNew ? " + ret);

        return ret;
    }

    /**
     * Downloads a certificate of the given type from the PBX. It stores the certificate under a
     * name built from the type, host and term, which is the name isNewCertificateTerm later
     * matches. The POST sends type 1 for SIPTLS and 2 for any other type. Returns false for no
     * connection, a non-200 status, an error JSON in the reply, an empty body or any exception.
     */
    private static boolean updateCertificate(String protocol, String pbxIp, int port, SslType sslType, String pbxTerm) {
        StringBuilder uri = new StringBuilder(getUri(protocol, pbxIp, port, PATH_GET_CERTFILE));

        Map<String, String> params = new HashMap<String, String>();
        params.put(PbxUtility.PARAM_TYPE, (sslType == SslType.SIPTLS) ? "1" : "2");
        HttpURLConnection conn = HttpConnUtils.sendPostRequest(uri.toString(), "application/json", params);
        LogUtils.put("SIP", ".........[SSLCert] updateCertFile: conn=" + conn);
        if (conn != null) {
            File cache = FileUtils.getTmpFile(FileUtils.getInnerCacheDir(), "cert");
            FileOutputStream fout = null;
            InputStream in = null;
            boolean result = true;
            try {
                final int resCode = conn.getResponseCode();
                if (resCode != HttpURLConnection.HTTP_OK) {
                    LogUtils.put("SIP", "[SSLCert] connection failed: " + conn.getURL() + " (code=" + resCode + ")");
                    return false;
                }
                // inputStreamをファイルに書き込む
                in = conn.getInputStream();
                fout = new FileOutputStream(cache);
                int read;
                int cnt = 0;
                byte[] buf = new byte[4096];
                while ((read = in.read(buf)) != -1) {
                    // Only the first chunk is tried as JSON; an object with result false means the
                    // PBX refused, and the loop stops before anything is written.
                    if (cnt == 0) {
                        try {
                            // 最初にエラーが返されていないかチェック
                            JSONObject js = new JSONObject(new String(buf));
                            if (!js.getBoolean(PbxUtility.TAG_RESULT)) {
                                // result == false → エラーログ出力
                                LogUtils.put("SIP", "[SSLCert] PBX[" + pbxIp + "] updateCert failed: " + js.getString(PbxUtility.TAG_ERRCODE));
                                result = false;
                                break;
                            }
                        } catch (Exception e) {
                            // json parse error → 問題ない
                        }
                    }
                    fout.write(buf, 0, read);
                    ++cnt;
                }
                fout.flush();

                // 書き込みができれば内部ファイルにコピー
                if (cache.length() > 0) {
                    // After a refusal nothing was written, so that case falls to the else branch
                    // with result still false; a non-empty cache is copied to the named
                    // certificate file.
                    File destFile = HttpConnUtils.createInnerCertFile(sslType, pbxIp, pbxTerm);
                    FileUtils.copyFile(cache, destFile);

                    LogUtils.put("SIP", "++++++ [SSLCert]save new CertFile: " + destFile.getName());
                } else {
                    result = false;
                }

            } catch (Exception e) {
                LogUtils.put("SIP", "....[SSLCert] save Cert to " + cache.getName() + " failed: " + e);
                result = false;
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception ignore) {
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }

                // Runs on every exit, including the early return on a bad status, so no temporary
                // certificate file is left behind.
                if (cache != null && cache.exists()) {
                    // キャッシュファイルは削除
                    cache.delete();
                }
            }
            return result;
        }
        return false;
    }

    /**
     * Opens a GET to uri and returns the response body stream, or null when no connection was made
     * or the stream could not be opened; the caller must close the stream.
     */
    public static InputStream getHttpResponseStream(String uri) {
        // 設定済みのサーバアドレスと一致するホストのみ許可する
        HostnameVerifier hostVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // The hostname argument is not used; the session's peer host must exactly equal
                // one of the server addresses stored for indexes 1 to 4.
                String peerHost = session.getPeerHost();
                if (!TextUtils.isEmpty(peerHost)) {
                    for (int idx = 1; idx <= 4; ++idx) {
                        if (peerHost.equals(MotSettings.Phone.getServerAddr(idx))) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
        HttpURLConnection conn = HttpConnUtils.sendGetRequest(uri, null, null, hostVerifier);
        if (conn != null) {
            try {
                return conn.getInputStream();
            } catch (IOException e) {
                LogUtils.put("SIP", "failed to get InputStream: " + e);
            }
        }
        return null;
    }

}

/*
 * Runs the reception app's background jobs: contact sync from the cloud, from the PBX and from the
 * device address book, plus the login check that ends settings mode. Each public method wraps a
 * Command in a MotAsyncTask together with the caller's listener, context and interrupt flag, and
 * the Command's return value is the task result. The cloud path fetches departments, sections and
 * staff in that order through the nested Cloud helpers. The PBX path re-registers the SIP engine
 * before Pbx reads a CSV phone book. The device path walks the system contacts provider. All three
 * contact paths finish by passing a StaffInfo list to ReceptionDBUtils.saveStaffInfoList.
 */
package jp.raldatec.management;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.wakhok.tomoharu.csv.CSVTokenizer;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.alrinor.data.ContactData;
import jp.alrinor.data.SimpleContactData;
import jp.alrinor.service.AlriNorIntentService;
import jp.alrinor.sharedcontacts.PbxUtility;
import jp.alrinor.sharedcontacts.SharedContactUtils;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.localdb.ReceptionDBUtils;
import jp.raldatec.management.data.AuthResult;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;
import jp.raldatec.preference.PreferenceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 受付独自の非同期処理を集めたユーティリティクラス.
 */
public class AsyncTaskUtils {

    /** 設定モード解除認証用URI */
    private static final String URI_SETTINGS_MODE_AUTH = "https://phone.vendor.example/dist/appsreg.aspx";

    /** 設定モード解除認証用パラメータ：ユーザーID */
    private static final String PARAM_SETTINGS_MODE_USERID = "id";
    /** 設定モード解除認証用パラメータ：パスワード */
    private static final String PARAM_SETTINGS_MODE_PWD = "pw";


    /**
     * 連絡先の同期処理.
     */
    public static class Contact {

        private class Device {
        }

        /**
         * ログイン成功した場合に
         * 同期可能なデータの取得処理を行う.
         * @param listener 同期完了後のコールバックリスナー
         * @param context 割り込み時にダイアログを表示するContext
         * @param isInterrupt UIの操作要求等があった場合に処理を中断する場合はtrue
         */
        public static void syncCloudContactsAsync(ResultListener<String> listener,
                                                  Context context, boolean isInterrupt) {
            // The String returned by execute is an error message for the listener; null means no
            // message was produced.
            new MotAsyncTask<String>(new Command<String>() {
                @Override
                public String execute() throws JSONException, IOException {
                    String resultMsg = null;

                    // If loginCheck returns null, neither branch runs and the task ends with a
                    // null message, the same as a successful sync.
                    CloudUserInfo cui = CloudUtility.loginCheck();

                    if (cui != null) {
                        if (cui.isValid()) {

                        // 同期可能なデータの取得処理
                        LogUtils.put("RCPT", "syncCloudContacts---------:");

                        // The three fetches run one after another. Each one empties and refills
                        // its own table only when its response has RetValue 0, so one part can
                        // succeed while another fails.
                        AuthResult resDept  = Cloud.getCloudDepartmentInfoList();
                        AuthResult resSect  = Cloud.getCloudSectionInfoList();
                        AuthResult resStaff = Cloud.getCloudStaffInfoList();

                        // 取得可能結果を一つの値でいれておく(特に成功時の正確さは求めない)
                        String strResult = resDept.getMsg();
                        // Takes the first non-empty message, checking department, then section,
                        // then staff. For example, if the department message is empty and the
                        // section message holds a value, that section value is stored.
                        if (TextUtils.isEmpty(strResult)) {
                            strResult = resSect.getMsg();
                        }

                        if (TextUtils.isEmpty(strResult)) {
                            strResult = resStaff.getMsg();
                        }

                        // どれからも値が得られなかった場合は現在日時を記録する
                        if (TextUtils.isEmpty(strResult)) {
                            // The pattern uses the device's default time zone and locale. This
                            // branch is only reached when none of the three results carried a
                            // message.
                            strResult = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                        }

                            // The stored value is whichever string was chosen above, so it may be
                            // a server value rather than a local timestamp. resultMsg stays null
                            // on this path.
                            PreferenceUtils.setSyncCloudContactsLastTime(strResult);
                        }else{

                            // 未ログインの場合
                            // 取得ができないので、連絡先一覧をクリア
                            LogUtils.put("RCPT", "********** Cloud Auth failed. (clear SharedContacts)");
                            // With an invalid login the shared contacts are cleared instead of
                            // being left stale, and the login error message becomes the task
                            // result.
                            AlriNorIntentService.clearSharedContacts();
                            resultMsg = cui.getErrorMsg();

                        }
                    }
                    return resultMsg;
                }

            }, listener, context, isInterrupt).execute();

        }

        /**
         * PBXの連絡先同期処理を実行する.
         * 内部で#registerによるSIP端末としての登録待ちを行うため、非同期処理としている。
         * @param listener 非同期処理完了のコールバックリスナ
         * @param context 割り込み時にダイアログを表示するContext
         * @param isInterrupt UIの操作要求等があった場合に処理を中断する場合はtrue
         */
        public static void syncPbxContactsAsync(ResultListener<String> listener,
                                                Context context, boolean isInterrupt) {
            // The sync runs only when an engine exists; otherwise null is returned and nothing is
            // fetched.
            new MotAsyncTask<String>(new Command<String>() {
                @Override
                public String execute() throws JSONException, IOException {
                    String resultMsg = null;
                    SipdroidEngine engine = Receiver.engine();
                    if (engine != null) {
                        // The fixed three-second sleep gives registration time to finish before
                        // the UA is read. An interrupt during the sleep is swallowed and the sync
                        // goes on.
                        engine.register();
                        // 再登録待ち
                        try { Thread.sleep(3000); } catch (Exception ex) { }
                        UserAgent ua = CallConnectionManager.getMotCallUa();
                        // The UA is read after the wait so that Pbx gets the instance as it stands
                        // after registration.
                        resultMsg = Pbx.getSharedContacts(ua);
                    }
                    return resultMsg;
                }
            }, listener, context, isInterrupt).execute();
        }

        /**
         * 端末側の連絡先を同期する.
         * @param listener 非同期処理完了のコールバックリスナ
         * @param context 割り込み時にダイアログを表示するContext
         * @param isInterrupt UIの操作要求等があった場合に処理を中断する場合はtrue
         */
        public static void syncDeviceContactsAsync(ResultListener<String> listener,
                                                   Context context, boolean isInterrupt) {
            new MotAsyncTask<String>(new Command<String>() {
                @Override
                public String execute() throws JSONException, IOException {
                    String resultMsg = null;
                    // Without READ_CONTACTS nothing is queried or saved, and the task returns
                    // null.
                    if (PermissionUtils.isGranted(Manifest.permission.READ_CONTACTS)) {
                        // デバイスの連絡先から転送用マスタを作成する
                        List<StaffInfo> staffInfoList = new ArrayList<StaffInfo>();
                        Context appContext = DranoRelApp.getInstance();
                        ContentResolver resolver = appContext.getContentResolver();
                        Cursor cursor = resolver.query(
                                ContactsContract.Contacts.CONTENT_URI,
                                null, null, null, null);
                        if (cursor != null) {
                            // contactId is overwritten on every pass before it is used, because
                            // each branch that fails to read it continues to the next contact.
                            long contactId = 0;
                            while (cursor.moveToNext()) {
                                SimpleContactData contact = new SimpleContactData(cursor);
                                // Contacts with a phone count of zero or less are skipped before
                                // any further query is made.
                                if (contact.getPhoneCount() <= 0) {
                                    continue;
                                }
                                // The lookup key together with the ID resolves the contact's
                                // current row, and the ID read back from that query is the one
                                // used below.
                                Uri lookupUri = ContactsContract.Contacts.getLookupUri(
                                        contact.getContactId(), contact.getLookupKey());
                                final String[] twoColumns = {
                                        ContactsContract.Contacts._ID,
                                        ContactsContract.Contacts.LOOKUP_KEY
                                };
                                Cursor csr = resolver.query(
                                        lookupUri, twoColumns, null, null, null);
                                if (csr == null) {
                                    continue;
                                }
                                // The second column is read but not kept. If the lookup query
                                // returns no row, its cursor is closed and the contact is skipped.
                                if (csr.moveToFirst()) {
                                    contactId = csr.getLong(0);
                                    csr.getString(1);
                                } else {
                                    csr.close();
                                    continue;
                                }
                                csr.close();

                                // ContactId単位で抽出
                                final String where = ContactsContract.Data.CONTACT_ID + "=?";
                                String[] params = new String[] {
                                        String.valueOf(contactId)
                                };

                                // MIMETYPE・電話番号順でソートする
                                Cursor phoneCursor = resolver.query(
                                        ContactsContract.Data.CONTENT_URI,
                                        null, where, params,
                                        ContactsContract.Data.MIMETYPE +
                                                "," + ContactsContract.CommonDataKinds.Phone.NUMBER);
                                // If no Data rows came back for this ID, the method falls back to
                                // the RawContacts rows with the same CONTACT_ID filter.
                                if (phoneCursor == null || phoneCursor.getCount() <= 0) {
                                    if (phoneCursor != null) {
                                        phoneCursor.close();
                                    }
                                    phoneCursor = resolver.query(
                                            ContactsContract.RawContacts.CONTENT_URI,
                                            null, where, params, null);
                                }
                                // These per-contact values start as null each pass, so a contact
                                // with no matching rows still yields an entry with null fields.
                                String phoneNum = null;
                                String rph2 = null;
                                String keyNameFirst = null;
                                String keyNameMid = null;
                                String keyNameLast = null;
                                String keyNameRuby = null;
                                ContactData.StructuredName struct = null;
                                String displayName = null;
                                String sortKey = null;
                                if (phoneCursor != null) {
                                    // The display name and sort key are read once, from the first
                                    // row. Data rows carry these contact-level columns, so every
                                    // row would give the same values.
                                    if (phoneCursor.moveToFirst()) {
                                        // 表示名やソートキーは表示用に抽出
                                        displayName = phoneCursor.getString(
                                                phoneCursor.getColumnIndexOrThrow(
                                                        ContactsContract.Data.DISPLAY_NAME));
                                        sortKey = phoneCursor.getString(
                                                phoneCursor.getColumnIndexOrThrow(
                                                        ContactsContract.Data.SORT_KEY_PRIMARY));

                                        // Inside this do-while, continue jumps to the moveToNext
                                        // check, so a row without a MIMETYPE column is skipped
                                        // rather than ending the loop.
                                        do {
                                            // MIMETYPEで種別を判別する
                                            int idx = phoneCursor.getColumnIndex(
                                                    ContactsContract.Data.MIMETYPE);
                                            if (idx < 0) {
                                                continue;
                                            }
                                            String mimeType = phoneCursor.getString(idx);
                                            // If a contact has several name rows, the last one
                                            // read wins, because each overwrites struct and the
                                            // key names.
                                            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                                                    .equals(mimeType)) {
                                                // 氏名・ふりがなを取得
                                                struct = new ContactData.StructuredName(phoneCursor);
                                                String[] names = struct.getNames();
                                                // Index 0 and index 2 of each array are taken, and a
                                                // shorter array leaves the value null. For example,
                                                // a names array of length 2 gives keyNameFirst =
                                                // names[0] and keyNameMid = null.
                                                keyNameFirst = names.length > 0 ? names[0] : null;
                                                keyNameMid = names.length > 2 ? names[2] : null;
                                                String[] phonetics = struct.getPhonetics();
                                                keyNameRuby = phonetics.length > 0 ? phonetics[0] : null;
                                                keyNameLast = (phonetics.length > 2 ? phonetics[2] : null);
                                            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                                                    .equals(mimeType)) {
                                                idx = phoneCursor.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                                                if (idx >= 0) {
                                                    String normalized = phoneCursor.getString(idx);
                                                    if (!TextUtils.isEmpty(normalized)) {
                                                        // Only the first two non-empty numbers are kept, in
                                                        // the query's sort order, and later ones are
                                                        // dropped. For example, rows 03… then 090… then 080…
                                                        // give phoneNum 03…, rph2 090…, and 080… is ignored.
                                                        if (TextUtils.isEmpty(phoneNum)) {
                                                            phoneNum = normalized;
                                                        } else if (TextUtils.isEmpty(rph2)) {
                                                            rph2 = normalized;
                                                        }
                                                    }
                                                }
                                            }
                                        } while (phoneCursor.moveToNext());
                                    }
                                    phoneCursor.close();
                                }

                                // With a structured name, the name parts are stored and the first
                                // two arguments are null. Without one, the display name and sort
                                // key are used instead. In both cases rph2 goes before phoneNum.
                                if (struct != null) {
                                    staffInfoList.add(new StaffInfo(
                                            null, null, keyNameMid, keyNameLast,
                                            keyNameFirst, keyNameRuby, rph2, phoneNum,
                                            "0", null));
                                } else {
                                    staffInfoList.add(new StaffInfo(
                                            displayName, sortKey,
                                            null, null, null, null, rph2, phoneNum, "0", null));
                                }
                            }
                            cursor.close();
                        }
                        // This call is reached whenever the permission is granted, possibly with
                        // an empty list if the cursor was null or every contact was skipped.
                        ReceptionDBUtils.saveStaffInfoList(staffInfoList);

                    }
                    return resultMsg;
                }
            }, listener, context, isInterrupt).execute();
        }


        /**
         * (PBX用)複数の端末間で共有されるPBX上の連絡先を同期する.
         *
         */
        private static class Pbx {

            /**
             * PBXの連絡先から同期するメイン処理.
             * @param ua 同期対象のUA(UserAgent)インスタンス
             * @return 連絡先同期結果メッセージ
             */
            private static String getSharedContacts(UserAgent ua) {
                // Returns null on success and also when the HTTP stream is null. It returns a
                // string resource when the URI is empty or an exception is caught.
                String resultMsg = null;
                String accountName = null;
                UserAgentProfile profile = ua.getUaProfile();
                // The profile realm serves as the account name under which the last sync time is
                // stored. With no profile, no time is stored.
                if (profile != null) accountName = profile.realm;

                // The sync type is fixed to MANUAL here, and it is passed to the URI builder.
                SharedContactUtils.SyncType syncType = SharedContactUtils.SyncType.MANUAL;
                LogUtils.put("RCPT", "getSharedContact(PBX): syncType=" + syncType + ", ua=" + ua);

                try {
                    String uri = PbxUtility.getSyncContactListUri(syncType, ua);
                    LogUtils.put("RCPT", ">>>>>>>>>>>>> uri=" + uri);
                    // An empty URI stops the sync before any request is sent and reports the
                    // account settings as invalid.
                    if (TextUtils.isEmpty(uri)) {
                        Context context = DranoRelApp.getInstance();
                        return context.getString(R.string.msg_invalid_account_settings);
                    }
                    // The type query parameter of the sync URI selects the phone book layout. That
                    // layout decides below both the character set and which CSV columns hold each
                    // field.
                    PbxUtility.PhoneBookType phoneBookType =
                            PbxUtility.PhoneBookType.fromValue(Uri.parse(uri).getQueryParameter("type"));
                    // The timestamp is taken before the request is sent, so the time stored marks
                    // the moment fetching began, not when parsing ended.
                    long now = System.currentTimeMillis();
                    InputStream in = PbxUtility.getHttpResponseStream(uri);
                    if (in != null) {
                        // 同期の成否にかかわらず、取得開始時刻を記録する
                        if (!TextUtils.isEmpty(accountName)) {
                            MotSettings.SharedContact.setLastSyncTime(accountName, now);
                        }

                        BufferedReader reader = null;
                        InputStreamReader isr = null;
                        try {
                            List<StaffInfo> staffInfoList = new ArrayList<StaffInfo>();
                            // The character set comes from the phone book type. An unsupported
                            // name makes the InputStreamReader constructor throw, which is handled
                            // by the inner catch.
                            String charCode = phoneBookType.getCharCode();
                            String line;
                            isr = new InputStreamReader(in, charCode);
                            reader = new BufferedReader(isr);
                            List<String> attrs = new ArrayList<String>();
                            while((line = reader.readLine()) != null) {
                                // The attribute list is reused for every line, so it is cleared
                                // first to keep one line's fields from running into the next.
                                attrs.clear();
                                CSVTokenizer tokens = new CSVTokenizer(line);
                                while(tokens.hasMoreTokens()){
                                    attrs.add(tokens.nextToken());
                                }
                                // Each field is picked from the tokenized columns by tag,
                                // according to the phone book type's layout.
                                String phoneNum = phoneBookType.getValue(attrs, PbxUtility.Tag.PHONENUM);
                                String displayName = phoneBookType.getValue(attrs, PbxUtility.Tag.DISPLAY_NAME);
                                String phonetics = phoneBookType.getValue(attrs, PbxUtility.Tag.PHONETICS);
                                // Lines whose number field does not pass isPhoneNumber, such as a
                                // header row if it fails that check, are dropped without an entry.
                                if (PbxUtility.isPhoneNumber(phoneNum)) {
                                    // 数字と+*#以外の文字を除去する
                                    phoneNum = phoneNum.replaceAll("[^\\d\\+\\*#]", "");
                                    // For example, 03-1234-5678 becomes 0312345678. The cleaned
                                    // number fills both number positions, and phonetics takes the
                                    // second argument, where the device path puts the sort key.
                                    staffInfoList.add(new StaffInfo(
                                            displayName, phonetics, null, null, null, null, phoneNum, phoneNum, "0", null));
                                }
                            }
                            // Saving happens only after the whole stream is parsed. A failure
                            // while reading is logged, nothing is saved, and an error message is
                            // returned.
                            ReceptionDBUtils.saveStaffInfoList(staffInfoList);
                        } catch (Exception ex) {
                            // A failure here replaces any earlier outcome with the
                            // connection-timeout message, even if the failure was not a timeout.
                            LogUtils.put("RCPT", "getInputStream failed: " + ex);
                            resultMsg = DranoRelApp.getInstance().getString(R.string.msg_connection_timeout);
                        } finally {
                            // Closing the BufferedReader also closes the InputStreamReader and the
                            // HTTP stream beneath it. The separate close calls swallow their own
                            // exceptions so that both are attempted.
                            if (reader != null) {
                                try { reader.close(); } catch (Exception ex) { }
                            }
                            if (isr != null) {
                                try { isr.close(); } catch (Exception ex) { }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // This catches failures outside the reading block, such as those from the URI
                    // builder, the type lookup or the HTTP request, and maps them to the same
                    // timeout message.
                    Context context = DranoRelApp.getInstance();
                    resultMsg = context.getString(R.string.msg_connection_timeout);
                }
                LogUtils.put("RCPT", "--------- return msg=" + resultMsg);
                return resultMsg;
            }


        }


        /**
         * (クラウド用)複数の端末間で共有されるクラウド上の連絡先を同期する.
         *
         */
        private static class Cloud {

            /**
             * 所属情報取得.
             * @return 処理結果
             */
            private static AuthResult getCloudDepartmentInfoList() {
                // The initial result is failure with no message. It is what the method returns for
                // an empty response or for any exception caught below.
                AuthResult result = new AuthResult(false, null);
                try {
                    String jsonData = CloudUtility.getReceptionDepartmentList();

                    LogUtils.put("RCPT", "DEPT> result=" + jsonData);
                    if (!TextUtils.isEmpty(jsonData)) {
                        JSONObject jSonObject = new JSONObject(jsonData);
                        // A missing DeptInfoResult object throws a JSONException, which is caught
                        // below and leaves the initial result.
                        JSONObject dep = jSonObject.getJSONObject("DeptInfoResult");
                        // A missing RetValue counts the same as a non-zero one. In that case
                        // RetErrMsg is required, and if it is absent, getString throws and the
                        // initial result is returned.
                        if (dep.has("RetValue") && dep.getInt("RetValue") == 0) {
                            // テーブルを一旦削除
                            ReceptionDBUtils.clearDepartmentTbl();

                            List<DepartmentInfo> departmentInfoList = new ArrayList<DepartmentInfo>();
                            Gson gson = new Gson();
                            JSONArray departmentList = dep.getJSONArray("DeptInfo");
                            for (int i = 0; i < departmentList.length(); i++) {
                                departmentInfoList.add(gson.fromJson(
                                        departmentList.getJSONObject(i).toString(), DepartmentInfo.class));
                            }
                            // The department list is stored under the ordinal of GroupId.DEFAULT
                            // as its group number.
                            ReceptionDBUtils.saveDepartmentInfoList(
                                    departmentInfoList,
                                    ReceptionDBUtils.DepartmentTbl.GroupId.DEFAULT.ordinal());
                            result = new AuthResult(true, null);
                        } else {
                            // 戻り値が不正の場合
                            result = new AuthResult(false, dep.getString("RetErrMsg"));
                        }
                        // SendDateTime is passed to setMessage whether RetValue was 0 or not, so
                        // on failure it is applied after the error result has been built.
                        if (dep.has("SendDateTime")) {
                            result.setMessage(dep.getString("SendDateTime"));
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.put("RCPT", "get DepartmentInfo failed: " + ex);
                }
                return result;
            }

            /**
             * 課情報取得.
             * @return 処理結果
             */
            private static AuthResult getCloudSectionInfoList() {
                // The same steps as the department fetch, using SectInfoResult and SectInfo. The
                // section list is saved without a group number.
                AuthResult result = new AuthResult(false, null);
                try {
                    String jsonData = CloudUtility.getReceptionSectionList();

                    LogUtils.put("RCPT", "SECT> result=" + jsonData);
                    if (!TextUtils.isEmpty(jsonData)) {
                        JSONObject jSonObject = new JSONObject(jsonData);
                        JSONObject sect = jSonObject.getJSONObject("SectInfoResult");
                        // The section table is cleared only once the response has been accepted,
                        // so a rejected response leaves the existing rows in place.
                        if (sect.has("RetValue") && sect.getInt("RetValue") == 0) {
                            // テーブルを一旦削除
                            ReceptionDBUtils.clearSectionTbl();

                            List<SectionInfo> sectionInfoList = new ArrayList<SectionInfo>();
                            Gson gson = new Gson();
                            JSONArray sectionList = sect.getJSONArray("SectInfo");
                            for (int i = 0; i < sectionList.length(); i++) {
                                sectionInfoList.add(gson.fromJson(sectionList.getJSONObject(i).toString(), SectionInfo.class));
                            }
                            ReceptionDBUtils.saveSectionInfoList(sectionInfoList);
                            result = new AuthResult(true, null);
                        } else {
                            // 戻り値が不正の場合
                            result = new AuthResult(false, sect.getString("RetErrMsg"));
                        }
                        if (sect.has("SendDateTime")) {
                            result.setMessage(sect.getString("SendDateTime"));
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.put("RCPT", "get SectionInfo failed: " + ex);
                }
                return result;
            }

            /**
             * 社員情報取得.
             * @return 処理結果
             */
            private static AuthResult getCloudStaffInfoList() {
                // The same steps as the other fetches, using StaffInfoResult and StaffInfo. This
                // list replaces the staff table that the PBX and device paths also write.
                AuthResult result = new AuthResult(false, null);
                try {
                    String jsonData = CloudUtility.getReceptionStaffList();

                    LogUtils.put("RCPT", "STAFF> result=" + jsonData);
                    if (!TextUtils.isEmpty(jsonData)) {
                        JSONObject jSonObject = new JSONObject(jsonData);
                        JSONObject staff = jSonObject.getJSONObject("StaffInfoResult");
                        if (staff.has("RetValue") && staff.getInt("RetValue") == 0) {
                            // テーブルを一旦削除
                            ReceptionDBUtils.clearStaffTbl();

                            List<StaffInfo> staffInfoList = new ArrayList<StaffInfo>();
                            Gson gson = new Gson();
                            JSONArray staffList = staff.getJSONArray("StaffInfo");
                            for (int i = 0; i < staffList.length(); i++) {
                                StaffInfo staffInfo = gson.fromJson(staffList.getJSONObject(i).toString(), StaffInfo.class);
                                // setSortKeyIndex is called on each parsed entry before saving, a
                                // step that only the cloud staff path takes.
                                staffInfo.setSortKeyIndex();
                                staffInfoList.add(staffInfo);
                            }
                            ReceptionDBUtils.saveStaffInfoList(staffInfoList);
                            result = new AuthResult(true, null);
                        } else {
                            // 戻り値が不正の場合
                            result = new AuthResult(false, staff.getString("RetErrMsg"));
                        }
                        // As with the other fetches, SendDateTime reaches setMessage on both the
                        // success and the error result.
                        if (staff.has("SendDateTime")) {
                            result.setMessage(staff.getString("SendDateTime"));
                        }
                    }
                } catch (Exception ex) {
                    LogUtils.put("RCPT", "get StaffInfo failed: " + ex);
                }
                return result;
            }
        }
    }

    /**
     * 設定モード解除認証を実施し、結果をListenerを実行して返す.
     * @param userId ユーザーID
     * @param pwd ユーザーパスワード
     * @param listener 結果通知用のリスナ
     * @param context 親Context
     * @param isInterrupt 処理中断可能かどうかのフラグ
     */
    public static void checkSettingsModeAuthAsync(final String userId, final String pwd,
                                                  ResultListener<AuthResult> listener,
                                                  Context context, boolean isInterrupt) {
        new MotAsyncTask<AuthResult>(new Command<AuthResult>() {
            @Override
            public AuthResult execute() throws JSONException, IOException {
                // The result stays null when no connection is returned or the response body is
                // empty, so the listener can receive null.
                AuthResult result = null;
                String responseString = null;
                // The two credentials are sent as form-encoded POST fields under the id and pw
                // keys.
                Map<String, String> params = new HashMap<String, String>();
                params.put(PARAM_SETTINGS_MODE_USERID, userId);
                params.put(PARAM_SETTINGS_MODE_PWD, pwd);
                HttpURLConnection con = HttpConnUtils.sendPostRequest(
                        URI_SETTINGS_MODE_AUTH, "application/x-www-form-urlencoded", params);
                if (con != null) {
                    responseString = HttpConnUtils.getHttpResponse(con);
                    if (!TextUtils.isEmpty(responseString)) {
                        // A body that is not valid JSON throws a JSONException. It is not caught
                        // here and leaves execute through its throws clause.
                        JSONObject jsonObject = new JSONObject(responseString);
                        boolean authResult = false;
                        if (jsonObject.has("result")) {
                            // Authentication succeeds only when result is exactly the string
                            // success. A missing key or any other value, including a different
                            // letter case, counts as failure.
                            authResult = "success".equals(jsonObject.getString("result")) ? true : false;
                        }
                        String errorMsg = null;
                        if (jsonObject.has("message")) {
                            // The message is optional. If it is absent, errorMsg stays null
                            // whether or not authentication succeeded.
                            errorMsg = jsonObject.getString("message");
                        }
                        result = new AuthResult(authResult, errorMsg);
                    }
                }
                return result;
            }
        }, listener, context, isInterrupt).execute();
    }
}

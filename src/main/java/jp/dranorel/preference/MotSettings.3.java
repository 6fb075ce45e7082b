/*
 * Provides the settings screen and the static helpers other screens use to find the primary and
 * secondary SIP accounts and their names. It also resets per-account chat data, and exports,
 * imports or deletes the saved preferences file. The options menu starts each file action: on API
 * 29 and later a system document picker opens, and onActivityResult finishes the work under
 * request codes 10, 11 and 12; on older versions storage permission is checked and an in-app
 * dialog opens instead. mDialog holds the one dialog this activity shows at a time. Import parses
 * the preferences XML into a cleared editor, then puts back the account settings saved beforehand
 * and restarts the SIP engine.
 */
package jp.dranorel.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import jp.dorleria.couchdb.Command;
import jp.dorleria.couchdb.CouchDB;
import jp.dorleria.couchdb.DorleriaException;
import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.AuthResult;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.FileUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements the ChatServerSettingsDialog listener interface so that dialog can report back to
 * this activity.
 */
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {
    /**
     * onPrepareOptionsMenu enables export, import and delete only while this is non-empty.
     */
    private static String DIR_EXPORTED_FILES;
    /**
     * Package name plus "_preferences" is the default SharedPreferences file name;
     * getPreferenceFile adds ".xml" to find the file on disk.
     */
    private static final String FILENAME_SHARED_PREFERNCE = DranoRelApp.getInstance().getPackageName() + "_preferences";
    /**
     * True on API 29 and later, where file actions use the storage access framework instead of a
     * storage permission and direct paths.
     */
    public static final boolean USE_SAF = Build.VERSION.SDK_INT >= 29;

    /**
     * Export and import share request code 1, so both record the same rationale message.
     */
    private static final int PERMISSION_REQUEST_CODE_1 = 1;
    /**
     * Used only by delete, which records its own rationale message.
     */
    private static final int PERMISSION_REQUEST_CODE_2 = 2;

    /**
     * The single dialog owned by this activity; code dismisses or cancels a showing one before it
     * assigns a new one, so two never stack.
     */
    private AlertDialog mDialog = null;
    /**
     * Maps each permission request code to its rationale string id, so onRequestPermissionsResult
     * can toast the right text.
     */
    private SparseIntArray mPermissionRationaleMsgId = new SparseIntArray();

    private void setSettingsTitle() {
        // Index 2 of the CustomTheme attributes supplies the string placed into either title
        // format.
        TypedArray ta = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        final String userName = getActiveAccountName();
        String title;
        // The account-specific title is used only when an account name exists and the PHONE
        // function is available; otherwise the plain title is used.
        if (!TextUtils.isEmpty(userName) && PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
            title = getString(jp.dranorel.R.string.settings_profile_title, ta.getString(2), userName);
        } else {
            title = getString(jp.dranorel.R.string.settings_title, ta.getString(2));
        }
        // The TypedArray must be recycled after its last read; doing it before setTitle is fine
        // because the strings are already copied out.
        ta.recycle();
        setTitle(title);
    }

    /**
     * アクティブアカウント名を返す。
     * 表示名が設定されていればその値が返る。
     * 表示名が設定されていなければユーザ名が返り、
     * ユーザ名が設定されていなければ null が返る。
     */
    public static String getActiveAccountName() {
        // The active index is passed on without a range check, unlike getPrimaryAccountIdx.
        final int account_idx = Receiver.getActiveIndex();
        return getProfileNameString(account_idx);
    }

    public static int getPrimaryAccountIdx() {
        int account_idx = Receiver.getActiveIndex();
        // Indexes 0 to 2 count as primary. For example, an active index of 3 falls through and
        // returns 1 if profile 1 is enabled, 2 if only profile 2 is, and otherwise -1.
        if (account_idx < 0 || account_idx > 2) {
            // メインのアクティブアカウントが範囲外のとき、
            // 有効な方 (1st → 2nd) を取得する
            account_idx = -1;
            SipdroidEngine sua = Receiver.engine();
            // With no engine running, the result stays -1.
            if (sua != null) {
                UserAgentProfile prof1st = sua.getUserAgentProfile(1);
                UserAgentProfile prof2nd = sua.getUserAgentProfile(2);
                if (prof1st != null && prof1st.isEnabled())
                    account_idx = 1;
                else if (prof2nd != null && prof2nd.isEnabled())
                    account_idx = 2;
            }
        }
        return account_idx;
    }

    public static String getPrimaryAccountName() {
        final int account_idx = getPrimaryAccountIdx();
        // -1 means no primary account could be chosen.
        if (account_idx < 0)
            return null;
        return getProfileNameString(account_idx);
    }

    public static int getSecondaryAccountIdx() {
        // The second active index is preferred, and the main active index is tried when it is
        // below 3. For example, 0 and 4 give 4. An index above 4 is returned unchanged.
        int account_idx = Receiver.getActiveIndex_2nd();
        if (account_idx < 3)
            account_idx = Receiver.getActiveIndex();
        // Both candidates were below 3, so the first enabled profile of 3 then 4 is used, or -1.
        if (account_idx < 3) {
            // アクティブアカウントが未設定のとき、
            // 有効な方 (3rd → 4th) を取得する
            account_idx = -1;
            SipdroidEngine sua = Receiver.engine();
            if (sua != null) {
                UserAgentProfile prof3rd = sua.getUserAgentProfile(3);
                UserAgentProfile prof4th = sua.getUserAgentProfile(4);
                if (prof3rd != null && prof3rd.isEnabled())
                    account_idx = 3;
                else if (prof4th != null && prof4th.isEnabled())
                    account_idx = 4;
            }
        }
        return account_idx;
    }

    public static String getSecondaryAccountName() {
        final int account_idx = getSecondaryAccountIdx();
        // -1 means no secondary account could be chosen.
        if (account_idx < 0)
            return null;
        return getProfileNameString(account_idx);
    }

    private static String getProfileNameString(final int account_idx) {
        String userName = Phone.getUserName(account_idx);
        String displayName = Phone.getDisplayName(account_idx);

        // With no user name the result is null even if a display name exists.
        if (TextUtils.isEmpty(userName))
            return null;

        // A non-empty display name wins; for example, user "1001" with display "Desk" gives
        // "Desk".
        return TextUtils.isEmpty(displayName) ? userName : displayName;
    }

    public static void updateChatData(final int accType, final Activity context) {
        // The local chat data and unread count are cleared before the network check, so offline
        // they stay empty until a later refresh.
        DorleriaDBUtils.clearDB(accType);
        DranoRelApp.setUnreadCnt(0, accType);

        if (!NetworkMonitor.hasNetworkConnection()) {
            return;
        }

        // Type 0 takes the chat server path; any other type takes the cloud chat path.
        if (accType == 0) {
            if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)) {
                // The refresh runs only after the asynchronous auth check accepts account type 0.
                DorleriaUtils.checkAuthAsync(accType, context, new Command<Void>() {
                    @Override
                    public Void execute() throws JSONException, IOException, DorleriaException {
                        DorleriaUtils.updateAllTalkAndUnreadCntAsync(accType, null, context, false);
                        return null;
                    }
                }, false);
            }
        } else {
            // The cloud chat preference data is reset for this type before any auth attempt.
            DranoRelApp.getChatPreferences().initData(accType);
            if (MiveRo.checkConfig()) {
                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT)) {
                    CouchDB.authMiveRoUserAsync(new ResultListener<AuthResult>() {
                        @Override
                        public void onResultsSucceded(final AuthResult result) {
                            // A failed result marks cloud auth as unsuccessful; a null result
                            // leaves the flag unchanged.
                            if (result != null && result.isSuccess()) {
                                DorleriaUtils.updateAllTalkAndUnreadCntAsync(accType, null, context, false);
                            } else if (result != null) {
                                DranoRelApp.getChatPreferences().setCloudAuthSuccess(false);
                            }
                        }

                        @Override
                        public void onResultsFail() {
                            // Only logs; the cloud auth flag is left as it was.
                            LogUtils.put("SIP", "Cloud Chat authCheck failed: ");
                        }
                    }, context, true);
                }
            } else {
                // An invalid MiveRo configuration marks cloud auth as unsuccessful without
                // contacting the server.
                DranoRelApp.getChatPreferences().setCloudAuthSuccess(false);
            }
        }
    }
    
    protected boolean checkPermissions(String[] permissions, int rationaleResId, int requestCode) {
        // Recorded before the request so the rationale id is there when the result callback
        // arrives; a repeated code replaces the old id.
        mPermissionRationaleMsgId.append(requestCode, rationaleResId);
        // The pair holds whether the permissions are already granted (first) and an optional
        // dialog to show (second).
        Pair p = PermissionUtils.checkAndRequestPermissions(this, permissions, rationaleResId, requestCode);
        if (p.second != null) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = (AlertDialog) p.second;
            mDialog.show();
        }
        // Callers go on with the file action only when this is true; otherwise they wait for the
        // user to answer.
        return (Boolean) p.first;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean anyPermissionDenied = false;
        for (int i = 0; i < grantResults.length; i++) {
            // Guards against a grant array longer than the permission array.
            final String permission = (i < permissions.length ? permissions[i] : null);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED && permission != null &&
                !PermissionUtils.isNeverAskAgain(this, permission)) {
                anyPermissionDenied = true;
            }
        }
        
        if (anyPermissionDenied) {
            final int msgId = mPermissionRationaleMsgId.get(requestCode);
            // SparseIntArray.get returns 0 for an unrecorded code, so nothing is shown then.
            if (msgId > 0) {
                DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
            // Returning false shows no options menu for this package type.
            return false;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(jp.dranorel.R.menu.activity_motsettings, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both the export directory and the preferences directory must be known before the file
        // actions are enabled.
        String rootPath = getSharedPrefsFilePath();
        int[] menuIds = {jp.dranorel.R.id.exportSettings, jp.dranorel.R.id.importSettings, jp.dranorel.R.id.deleteSettings};
        boolean enabled = (!TextUtils.isEmpty(DIR_EXPORTED_FILES) &&
                           !TextUtils.isEmpty(rootPath));
        for (int idx = 0; idx < menuIds.length; idx++) {
            MenuItem item = menu.findItem(menuIds[idx]);
            if (item != null)
                item.setEnabled(enabled);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close-app is handled first, so it never dismisses the current dialog.
        if (item.getItemId() == jp.dranorel.R.id.closeApp) {
            DranoRelApp.onHangup();
            return true;
        }

        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        final String[] storage_permission = PermissionUtils.getStorageRequiredPermissions();

        final int itemId = item.getItemId();
        if (itemId == jp.dranorel.R.id.exportSettings) {
            // The active account name is the suggested file name, with "NoAccount" when there is
            // none.
            String defaultFileName = getActiveAccountName();
            if (TextUtils.isEmpty(defaultFileName))
                defaultFileName = "NoAccount";

            if (USE_SAF) {
                // Asks the system to create a text document with the suggested title; the chosen
                // URI comes back under request code 10.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/*");
                intent.putExtra(Intent.EXTRA_TITLE, defaultFileName);
                // エクスポート先ファイルの作成
                startActivityForResult(intent, 10);
            } else {
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_storage_save_prefs, PERMISSION_REQUEST_CODE_1)) {
                    // The suggested name is only a hint, so it is used when the field is left
                    // blank.
                    final EditText etFileName = new EditText(MotSettings.this);
                    etFileName.setHint(defaultFileName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MotSettings.this);
                    builder.setTitle(jp.dranorel.R.string.settings_profile_dialog_export_title)
                           .setView(etFileName)
                           .setPositiveButton(jp.dranorel.R.string.menu_export,
                                              new DialogInterface.OnClickListener() {
                                              @Override
                                              public void onClick(DialogInterface dialog, int which) {
                                                  String fileName = etFileName.getText().toString();
                                                  if (fileName != null)
                                                      fileName = fileName.replaceAll("^(\\s|[[:blank:]])+", "").replaceAll("[\\s[[:blank:]]]+$", "");
                                                  String exceptionMessage;
                                                  // A field left blank after trimming falls back to
                                                  // the hint, which is the default name.
                                                  if (TextUtils.isEmpty(fileName))
                                                      fileName = etFileName.getHint().toString();
                                                  // exportSettings returns a message to show, which
                                                  // may report success or an error.
                                                  exceptionMessage = exportSettings(fileName);
                                                  if (!TextUtils.isEmpty(exceptionMessage))
                                                      DranoRelApp.showCustomToast(exceptionMessage, Toast.LENGTH_LONG);
                                              }
                                              })
                           .setNegativeButton(jp.dranorel.R.string.cmd_cancel, null);
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                    mDialog = builder.create();
                    mDialog.show();
                }
            }
            return true;
        } else if (itemId == jp.dranorel.R.id.importSettings) {
            if (USE_SAF) {
                // The selected profile comes back to onActivityResult under request code 11.
                getProfileListForResult(11);
            } else {
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_storage_save_prefs, PERMISSION_REQUEST_CODE_1)) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }

                    // A null dialog means there are no saved profiles to offer, so a toast is
                    // shown instead.
                    mDialog = getImportSettingsDialog();
                    if (mDialog == null)
                        DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_import_noprofile, Toast.LENGTH_LONG);
                    else
                        mDialog.show();

                }
            }
            return true;
        } else if (itemId == jp.dranorel.R.id.deleteSettings) {
            if (USE_SAF) {
                // The selected profile comes back under request code 12 and leads to the delete
                // confirmation.
                getProfileListForResult(12);
            } else {
                // Delete uses its own request code and rationale, unlike export and import, which
                // share code 1.
                if (checkPermissions(storage_permission, jp.dranorel.R.string.permission_rationale_delete_saved_prefs, PERMISSION_REQUEST_CODE_2)) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.cancel();
                    }

                    mDialog = getDeleteSettingsDialog();
                    if (mDialog == null)
                        DranoRelApp.showCustomToast(jp.dranorel.R.string.settings_profile_delete_noprofile, Toast.LENGTH_LONG);
                    else
                        mDialog.show();
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case 1: {
            // サイレントモードポリシーの再確認
            final AlertDialog dialog = DranoRelApp.checkSilentModePolicy(MotSettings.this, 1);
            if (dialog != null) {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = dialog;
                mDialog.show();
            }
            break;
        }

        case 2: {
            // Any result other than OK leaves call screening unavailable for rejecting PSTN calls,
            // so the user is told.
            if (resultCode != Activity.RESULT_OK) {
                DranoRelApp.showCustomToast(jp.dranorel.R.string.dialog_msg_enable_callscreening_for_reject_pstncall, Toast.LENGTH_LONG);
            }
            break;
        }

        // エクスポート先ファイルの選択結果
        case 10: {
            // A cancelled picker does nothing; an OK result without data reports that the file
            // could not be created.
            if (resultCode == Activity.RESULT_OK) {
                String exceptionMessage = null;
                if (data == null) {
                    exceptionMessage = getString(jp.dranorel.R.string.export_msg_failed_to_create_file);
                } else {
                    Uri uri = data.getData();
                    // Any returned message is toasted, including the success message with the
                    // path.
                    exceptionMessage = exportSettings(uri);
                }
                if (!TextUtils.isEmpty(exceptionMessage))
                    DranoRelApp.showCustomToast(exceptionMessage, Toast.LENGTH_LONG);
            }
            break;
        }

        // インポート(11)/削除(12)対象ファイルの選択結果
        case 11:
        case 12: {
            if (resultCode == Activity.RESULT_OK) {
                final Uri uri = data.getData();
                // Code 11 imports from the chosen URI; code 12 only opens the delete confirmation
                // for it.
                if (requestCode == 11) {
                    InputStream istream = null;
                    boolean import_ok = false;
                    try {
                        try {
                            istream = this.getContentResolver().openInputStream(uri);
                            // importSettings reports success; a missing file is logged and leaves
                            // import_ok false.
                            import_ok = importSettings((FileInputStream) istream);
                        } catch (FileNotFoundException exception) {
                            Log.e("MotSettings", "[import] open storeage file failed: " + exception);
                        }
                    } finally {
                        // The stream is closed in every case, and a failure to close is ignored.
                        if (istream != null) {
                            try {
                                istream.close();
                            } catch (Exception exception) {
                            }
                        }
                    }
                    // Runs for both outcomes, so the follow-up also sees a failed import.
                    postExecuteAfterImport(import_ok);
                } else {
                    showDeleteSettingsDialog(uri);
                }
            }
            break;
        }

        default:
        }
    }

    // SharedPreferencesファイルのフルパス
    public static File getPreferenceFile() {
        final String sharedPrefsFilePath = getSharedPrefsFilePath();
        if (!TextUtils.isEmpty(sharedPrefsFilePath)) {
            final String prefsName = FILENAME_SHARED_PREFERNCE;
            if (!TextUtils.isEmpty(prefsName)) {
                return new File(sharedPrefsFilePath, prefsName + ".xml");
            }
        }
        return null;
    }

    private String getFileNameFromUri(Uri uri) {
        String[] projection = { OpenableColumns.DISPLAY_NAME };
        // Reads only the DISPLAY_NAME column; a null cursor or an empty result gives null.
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } finally {
                // The cursor is closed even when the name is returned from inside the try.
                cursor.close();
            }
        }
        return null;
    }

    private String exportSettings(Uri uri) {
        // The preferences file is copied to the chosen URI; a non-empty path means success.
        String file_path = FileUtils.copyFileToExternalStorage(getPreferenceFile(), uri);
        if (!TextUtils.isEmpty(file_path)) {
            return getString(jp.dranorel.R.string.settings_profile_export_done, file_path);
        }
        // The method always returns a message, either the done text with the path or the error
        // text.
        return getString(jp.dranorel.R.string.settings_profile_export_error);
    }

    /**
     * @param istream ファイルから読み出したSharedPreferencesの内容を
     *      <Preferences> オブジェクトにセットする。
     */
    private boolean importSettings(FileInputStream istream) {
        // Current account settings are captured before clear so restoreCurrentSettings can put
        // them back after a successful import.
        final Map<String, Object> newAccoutProfiles = getCurrentSettings();
        SharedPreferences.Editor pref = getSharedPreferences().edit();
        boolean successed = true;

        try {
            // On an Editor, clear runs before every put in the same commit, whatever their order,
            // so only imported keys remain after apply.
            pref.clear();

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(istream, "UTF-8");

            Set<String> set = null;
            // Only start tags matter; the root element has no name attribute, so the empty-key
            // check below skips it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;

                String tag = parser.getName();
                String key = null;
                String value = null;
                for (int idx = 0; idx < parser.getAttributeCount(); idx++) {
                    String name = parser.getAttributeName(idx);
                    if ("name".equals(name)) {
                        key = parser.getAttributeValue(idx);
                    } else if ("value".equals(name)) {
                        value = parser.getAttributeValue(idx);
                    }
                }

                if (TextUtils.isEmpty(key)) {
                    continue;
                }

                try {
                    if ("string".equals(tag)) {
                        // For string entries the value is the element text, not a value attribute.
                        pref.putString(key, parser.nextText());
                        continue;
                    }
                    if ("set".equals(tag)) {
                        // Collects child element texts until the matching end tag, dropping empty
                        // ones. For example, a set holding "a" and "" stores {"a"}.
                        set = new HashSet<String>();
                        while (true) {
                            event = parser.next();
                            if (event == XmlPullParser.END_TAG && tag.equals(parser.getName())) {
                                pref.putStringSet(key, set);
                                break;
                            }
                            if (event != XmlPullParser.START_TAG)
                                continue;

                            String text = parser.nextText();
                            if (!TextUtils.isEmpty(text)) {
                                set.add(text);
                            }
                        }
                        continue;
                    }

                    // Boolean.valueOf gives false for a missing or non-"true" value, so no
                    // exception is raised here.
                    if (tag.equals("boolean")) {
                        pref.putBoolean(key, Boolean.valueOf(value));
                        continue;
                    }
                    if (tag.equals("float")) {
                        // A missing or malformed number throws; the catch below marks the import
                        // failed and parsing goes on.
                        pref.putFloat(key, Float.valueOf(value));
                        continue;
                    }
                    if (tag.equals("int")) {
                        pref.putInt(key, Integer.valueOf(value));
                        continue;
                    }
                    if (tag.equals("long")) {
                        pref.putLong(key, Long.valueOf(value));
                        continue;
                    }

                    // Unknown element types are logged and skipped without failing the import.
                    LogUtils.put("SIP", ".... unknown type: " + tag + ", key=" + key + ", val=" + value);
                } catch (Exception e) {
                    LogUtils.put("SIP", "*** XML parse error: " + e);
                    // One bad entry fails the whole import, but the remaining entries are still
                    // parsed.
                    successed = false;
                }
            }

        } catch (Exception e) {
            LogUtils.put("SIP", "Import failed: " + e);
            successed = false;
        }

        // Applied even after a failure, so a failed import still replaces the stored preferences
        // with whatever was parsed.
        pref.apply();

        if (!successed)
            return false;

        // Only after a successful import: the version check runs, the saved account settings are
        // restored, and the SIP engine restarts with them.
        DranoRelApp.checkVersionCode();
        restoreCurrentSettings(newAccoutProfiles);
        Receiver.engine().restart();

        return true;
    }

} // End of public class MotSettings

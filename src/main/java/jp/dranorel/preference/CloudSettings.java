/*
 * Builds the cloud account settings screen from preferences_mivero and specializes it by package
 * type. For one OEM type the customer code is limited to letters and digits. For another, a 1–10
 * log-generation list appears, along with click handlers that output, upload or delete debug logs
 * behind agreement or confirmation dialogs. Summaries are refreshed on resume, again by package
 * type. A credential change runs an asynchronous login check, except for two package types. A
 * customer-code change can reset shared contacts. One app variant clears a local database when the
 * code or user id changes.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import jp.renvenor.localdb.DBUtils;
import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dorleria.localdb.DorleriaDBUtils;
import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.asynctask.ResultListener;

public class CloudSettings extends BasePreferenceFragment {
    /**
     * Holds the last delete-confirmation dialog so that one still on screen can be cancelled
     * before a new one is shown.
     */
    private AlertDialog mDialog = null;

    /**
     * The dialog listeners call isAgreed on the dialog through this field, so it must be assigned
     * before show is called. Each click replaces it with a new dialog.
     */
    private PrivacyPolicyDialog mPolicyDialog = null;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        addPreferencesFromResource(R.xml.preferences_mivero);

        initScreen();
    }

    private void initScreen() {
        Preference pref;
        // Package types without a case get no extra setup.
        switch (PackageUtils.getPackageType()) {
            case OEM_BELLTECHNOS:
                pref = findPreference("cloud_customerCode");
                if (pref != null) {
                    EditTextPreference editPref = (EditTextPreference) pref;
                    // Plain text input replaces whatever input type the XML set, so letters can be
                    // typed.
                    editPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                    editPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String val = newValue.toString();

                            // An empty value is accepted. Otherwise only ASCII letters and digits
                            // are allowed: "AB12" passes, while "AB-12" shows the error dialog and
                            // returns false, leaving the stored code unchanged.
                            if (!TextUtils.isEmpty(val) && !val.matches("^[a-zA-Z0-9]+$")) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage(getString(R.string.errmsg_invalid_value,
                                        getString(R.string.settings_miveRoCustomerCode)))
                                        .setPositiveButton(R.string.cmd_ok, null).show();

                                return false;
                            }

                            return true;
                        }
                    });
                }
                break;
            case OEM_ALEXON:
                ListPreference listPref = (ListPreference) findPreference("debugLogGenerations");
                if (listPref != null) {
                    // Both the labels and the values are "1" to "10", because i starts at 0 and
                    // each uses i + 1.
                    CharSequence[] entries = new CharSequence[10];
                    CharSequence[] entryValues = new CharSequence[10];
                    for (int i = 0; i < 10; i++) {
                        entries[i] = String.valueOf(i + 1);
                        entryValues[i] = String.valueOf(i + 1);
                    }
                    listPref.setEntries(entries);
                    listPref.setEntryValues(entryValues);
                }

                Preference outputDebugLog = findPreference("outputDebugLog");
                if (outputDebugLog != null) {
                    outputDebugLog
                            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // The dialog appears only while MotSettings.outputDebugLog()
                                    // reports output as on. Turning output off needs no agreement.
                                    if (MotSettings.outputDebugLog()) {
                                        mPolicyDialog = DranoRelApp
                                                .createPrivacyPolicyDialog(
                                                        getActivity(),
                                                        R.string.settings_outputDebugLog,
                                                        R.string.dlg_msg_output_debugLog,
                                                        R.string.dlg_msg_output_debugLog_agree_text,
                                                        R.string.cmd_agree,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {

                                                                // Pressing agree without ticking the agreement turns
                                                                // output off again, both in MotSettings and on the
                                                                // checkbox, so that the stored value and the shown
                                                                // box agree.
                                                                if (!mPolicyDialog.isAgreed()) {
                                                                    DranoRelApp
                                                                            .showCustomToast(
                                                                                    mPolicyDialog
                                                                                            .getExecuteWithoutCheckingMsg(),
                                                                                    Toast.LENGTH_LONG);

                                                                    MotSettings
                                                                            .setOutputDebugLog(false);
                                                                    ((CheckBoxPreference) findPreference("outputDebugLog"))
                                                                            .setChecked(false);
                                                                }
                                                            }
                                                        },
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                // The second dialog button always turns output off
                                                                // again, in the same two places.
                                                                MotSettings
                                                                        .setOutputDebugLog(false);
                                                                ((CheckBoxPreference) findPreference("outputDebugLog"))
                                                                        .setChecked(false);
                                                            }
                                                        });
                                        mPolicyDialog.show();
                                    }

                                    return true;
                                }
                            });
                }

                Preference uploadDebugLog = findPreference("uploadDebugLogs");
                if (uploadDebugLog != null) {
                    uploadDebugLog
                            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // A new dialog is created on every click. The upload intent is
                                    // sent only if the user has ticked the agreement, and no
                                    // listener is set for the second button.
                                    mPolicyDialog = DranoRelApp
                                            .createPrivacyPolicyDialog(
                                                    getActivity(),
                                                    R.string.settings_uploadDebugLogs,
                                                    R.string.dlg_msg_upload_debugLog,
                                                    R.string.dlg_msg_upload_debugLog_agree_text,
                                                    R.string.cmd_agree,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // Without the agreement ticked, nothing is uploaded;
                                                            // the user only gets the dialog's toast.
                                                            if (mPolicyDialog.isAgreed()) {
                                                                DranoRelIntentService
                                                                        .sendUploadDebugLogsIntent();
                                                            } else {
                                                                DranoRelApp.showCustomToast(
                                                                        mPolicyDialog
                                                                                .getExecuteWithoutCheckingMsg(),
                                                                        Toast.LENGTH_LONG);
                                                            }
                                                        }
                                                    }, null);
                                    mPolicyDialog.show();

                                    return true;
                                }
                            });
                }

                Preference deleteDebugLog = findPreference("deleteDebugLogs");
                if (deleteDebugLog != null) {
                    deleteDebugLog
                            .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            getActivity());
                                    builder.setTitle(R.string.settings_deleteDebugLogs)
                                            .setMessage(R.string.dialog_msg_delete_debugLog)
                                            .setPositiveButton(R.string.cmd_delete,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog, int which) {
                                                            // The toast reports whether LogUtils.deleteLogs()
                                                            // succeeded.
                                                            boolean isDeleted = LogUtils
                                                                    .deleteLogs();
                                                            int msgId = isDeleted ? R.string.msg_delete_debugLog_done
                                                                    : R.string.msg_delete_debugLog_failed;
                                                            DranoRelApp.showCustomToast(msgId,
                                                                    Toast.LENGTH_LONG);
                                                        }
                                                    })
                                            .setNegativeButton(R.string.cmd_cancel, null);

                                    // Cancels a confirmation still on screen so that two are never
                                    // stacked.
                                    if (mDialog != null && mDialog.isShowing())
                                        mDialog.cancel();

                                    mDialog = builder.show();

                                    return false;
                                }
                            });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null attribute set reads from the activity's theme. The themed string is used as the
        // format argument of the title, and the array is recycled afterwards.
        TypedArray mTheme = getActivity().obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
        String title = mTheme.getString(127);
        title = getString(R.string.settings_miveRo, title);
        getActivity().setTitle(title);
        mTheme.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        // The customer code and user id summaries are filled for every package type.
        fill("cloud_customerCode", MotSettings.MiveRo.getCustomerCode());
        fill("cloud_userId", MotSettings.MiveRo.getUserId());

        // BRARIRO and BRARIRO_LITE share the hotel code and front-call number. OEM_FAVHOTEL shows
        // those two plus two URLs.
        switch (PackageUtils.getPackageType()) {
            case OEM_ALEXON:
                fillListSummary("debugLogGenerations", "debugLogGenerations",
                        R.string.settings_debugLogGenerations_summary);
                break;
            case BRARIRO:
            case BRARIRO_LITE:
                fill("brariro_hotelCode", MotSettings.Brariro.getHotelCode());
                fill("brariro_frontcall_number", MotSettings.Brariro.getFrontCallNum());
                break;
            case OEM_FAVHOTEL:
                fill("brariro_hotelCode", MotSettings.Brariro.getHotelCode());
                fill("brariro_frontcall_number", MotSettings.Brariro.getFrontCallNum());
                fill("brariro_hotelInfo_url", MotSettings.FavHotel.getHotelInfoUri());
                fill("brariro_mobileOrder_url", MotSettings.FavHotel.getMobileOrderUri());
                break;
            default:
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        if (key == null)
            return;

        // Any of the three credential keys can start a login check.
        if (key.equals("cloud_customerCode") || key.equals("cloud_userId")
                || key.equals("cloud_userPassword")) {
            // Nothing is checked until MotSettings.MiveRo.checkConfig() accepts the configuration.
            if (MotSettings.MiveRo.checkConfig()) {
                // BRARIRO and OEM_FAVHOTEL skip the login check even when the configuration is
                // complete.
                if (!PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO)
                        && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL)) {
                    CloudUtility.loginCheckAsync(new ResultListener<CloudUserInfo>() {
                        @Override
                        public void onResultsSucceded(CloudUserInfo result) {
                            // The database is cleared on every successful callback, before the
                            // result is checked for validity.
                            DBUtils.clear();

                            int msgId = R.string.msg_cloud_auth_failed;
                            if (result != null && result.isValid()) {
                                msgId = R.string.msg_cloud_auth_succeeded;

                                // Chat data is updated only when the result is valid and cloud
                                // chat is enabled.
                                if (PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT))
                                    MotSettings.updateChatData(1,
                                            getActivity());
                            }

                            if (msgId > 0)
                                DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onResultsFail(Exception ex) {
                            // A failed check is logged, and the user sees the same message as for
                            // an invalid result.
                            LogUtils.put("SIP", "CloudSettings.loginCheck failed: " + ex);

                            int msgId = R.string.msg_cloud_auth_failed;
                            DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
                        }
                    }, getActivity(), true);
                }
            }
        }

        // A new customer code clears cloud shared contacts. They are synced again at once only
        // when auto sync is on.
        if (key.equals("cloud_customerCode")
                && MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
            AlriNorIntentService.clearSharedContacts();
            if (MotSettings.SharedContact.isAutoSyncSharedContact())
                AlriNorIntentService.startSyncSharedContacts();
        }

        // In this variant the code and the user id each clear the database, but the password does
        // not.
        if (PackageUtils.isMelriNorApp()) {
            if (key.equals("cloud_customerCode") || key.equals("cloud_userId"))
                DorleriaDBUtils.clearDB(1);
        }

        // Base handling runs last, after the login check has been started.
        super.onSharedPreferenceChanged(prefs, key);
    }
}

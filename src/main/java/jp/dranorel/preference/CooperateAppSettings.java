/*
 * Builds the cooperating-app settings screen. It removes each category whose function PackageUtils
 * reports as unavailable (notice-in-company, QR code, MotExpense, BCP), and drops the
 * cooperate-app category for MelriNor or MY_SEMINAR builds. When the QR code category stays, the
 * target string setting is enabled only while the QR code type is MANUAL, both at creation and on
 * every change. onResume fills the summaries from MotSettings. onSharedPreferenceChanged re-checks
 * credentials after edits: notice-in-company edits re-send the push token, and phoneAppli edits
 * request an API key, each reporting the outcome with a toast.
 */
package jp.dranorel.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import jp.garlerix.noticeincompany.NoticeInCompanyUtils;
import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.asynctask.ResultListener;

public class CooperateAppSettings extends BasePreferenceFragment {

    /**
     * Keys of categories in R.xml.preferences_cooperate_app that initScreen can remove from the
     * root screen.
     */
    private static final String CATEGORY_MOTEXPENSE = "cat_motexpense";
    private static final String CATEGORY_BCP = "cat_bcp";
    private static final String CATEGORY_NOTICE_IN_COMPANY = "cat_noticeInCompany";
    private static final String CATEGORY_QRCODE = "cat_qrcode";
    private static final String CATEGORY_COOPERATE_APP = "cat_coopeateApp";
    private static final String CATEGORY_PHONEAPPLI = "cat_phoneAppli";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_cooperate_app);
        initScreen();
    }

    private void initScreen() {
        // removePreference on this root screen only takes effect for its direct children, so the
        // category keys below must name top-level categories. A key that is not found is skipped.
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.NOTICE_IN_COMPANY)) {
            Preference pref = findPreference(CATEGORY_NOTICE_IN_COMPANY);
            if (pref != null) {
                preferenceScreen.removePreference(pref);
            }
        }
        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.QRCODE)) {
            Preference pref = findPreference(CATEGORY_QRCODE);
            if (pref != null) {
                preferenceScreen.removePreference(pref);
            }
        } else {
            // In this branch the QR code category is kept, and the code relies on qrcode_type and
            // qrcode_targetStr both being present.
            ListPreference listPref = (ListPreference) findPreference("qrcode_type");
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object objValue) {
                    Preference targetPref = findPreference("qrcode_targetStr");
                    try {
                        // The list supplies its value as a string, which is parsed and compared
                        // with the MANUAL ordinal. For example, if MANUAL's ordinal were 1, "1"
                        // would enable the target string and "0" would disable it. A value that
                        // cannot be parsed enables the target string rather than leaving it
                        // locked.
                        boolean enabled = (Integer.valueOf((String) objValue)
                                            == MotSettings.QRCode.Type.MANUAL.ordinal());
                        targetPref.setEnabled(enabled);
                    } catch (Exception e) {
                        targetPref.setEnabled(true);
                    }
                    // Returning true lets the new value be stored.
                    return true;
                }
            });
            // Sets the starting state from the stored type, since the listener only fires on later
            // changes.
            boolean enabled = (MotSettings.QRCode.getType() == MotSettings.QRCode.Type.MANUAL);
            findPreference("qrcode_targetStr").setEnabled(enabled);
        }

        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.SERVICE_MOTEXPENSE)) {
            Preference pref = findPreference(CATEGORY_MOTEXPENSE);
            if (pref != null) {
                preferenceScreen.removePreference(pref);
            }
        }
        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.SERVICE_BCP)) {
            Preference pref = findPreference(CATEGORY_BCP);
            if (pref != null) {
                preferenceScreen.removePreference(pref);
            }
        }

        if (PackageUtils.isMelriNorApp() || PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            Preference pref = findPreference(CATEGORY_COOPERATE_APP);
            if (pref != null) {
                preferenceScreen.removePreference(pref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        fill("noticeInCompany_server", MotSettings.NoticeInCompany.getServer());
        fill("noticeInCompany_userId", MotSettings.NoticeInCompany.getUserId());
        // The QR code list holds ordinals as strings, so the summary is looked up by the current
        // type's ordinal. This is the same form the change listener parses.
        fillListSummary("qrcode_type", String.valueOf(MotSettings.QRCode.getType().ordinal()));
        fill("qrcode_targetStr", MotSettings.QRCode.getTargetString());
        fill("motexpense_url", MotSettings.MotExpense.getUrl());
        fill("motexpense_cid", MotSettings.MotExpense.getCustomerCode());
        fill("motexpense_id", MotSettings.MotExpense.getUserId());
        fill("bcp_emailAddr", MotSettings.Bcp.getMailAddr());
        // The BCP URL is read directly from the shared preferences with an empty default, rather
        // than through a MotSettings accessor like the other fields.
        fill("bcp_url", MotSettings.getSharedPreferences().getString("bcp_url", ""));

        fill("corpApp_phoneAppli_account", MotSettings.PhoneAppli.getAccount());
        fill("corpApp_phoneAppli_server", MotSettings.PhoneAppli.getServer());
        fill("corpApp_phoneAppli_deviceId", MotSettings.PhoneAppli.getDeviceId());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        // A null key returns at once, which also skips the superclass handler.
        if (key == null) return;
        // A change to any of the three notice-in-company credentials re-registers with the server,
        // but only once MotSettings.NoticeInCompany.checkConfig() accepts the settings.
        if ("noticeInCompany_server".equals(key) || "noticeInCompany_userId".equals(key)
                || "noticeInCompany_passwd".equals(key)) {
            if (MotSettings.NoticeInCompany.checkConfig()) {
                String pushToken = MotSettings.getPushToken();
                // A stored push token is sent straight away. Without one,
                // DranoRelApp.registerPushToken() is called instead.
                if (!TextUtils.isEmpty(pushToken)) {
                    NoticeInCompanyUtils.sendPushTokenAsync(pushToken, new ResultListener<String>() {
                        @Override
                        public void onResultsSucceded(String resultCode) {
                            // An empty result code means the credentials were accepted; any other
                            // code is logged and shown as an authentication failure. A failed
                            // request shows nothing.
                            if (TextUtils.isEmpty(resultCode)) {
                                DranoRelApp.showCustomToast(R.string.noticeInCompany_msg_auth_success, Toast.LENGTH_LONG);
                            } else {
                                LogUtils.put("SIP", "NoticeServer auth error: " + resultCode);
                                DranoRelApp.showCustomToast(R.string.noticeInCompany_msg_auth_failed, Toast.LENGTH_LONG);
                            }
                        }

                        @Override
                        public void onResultsFail(Exception exception) {
                        }
                    }, getContext(), true);
                } else {
                    DranoRelApp.registerPushToken();
                }
            }
        }
        // Changing the enable flag, account, password or server requests a new API key, but only
        // when PhoneAppliManager.isAvailable() is true.
        if ("corpApp_phoneAppli_enable".equals(key) || "corpApp_phoneAppli_account".equals(key) ||
                "corpApp_phoneAppli_passwd".equals(key) || "corpApp_phoneAppli_server".equals(key)) {
            if (PhoneAppliManager.isAvailable()) {
                PhoneAppliManager.getApiKeyAsync(new ResultListener<PhoneAppliManager.ApiKey>() {

                    @Override
                    public void onResultsSucceded(PhoneAppliManager.ApiKey apiKey) {
                        // A null key is reported as a server connection failure. Otherwise
                        // isSuccess() chooses between the success and the auth-failed message.
                        int msgId = !(apiKey != null) ? R.string.msg_phoneAppli_connect_server_failed :
                                (apiKey.isSuccess() ? R.string.msg_phoneAppli_auth_success : R.string.msg_phoneAppli_auth_failed);
                        DranoRelApp.showCustomToast(msgId, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onResultsFail(Exception exception) {
                        DranoRelApp.showCustomToast(R.string.msg_phoneAppli_connect_server_failed, Toast.LENGTH_LONG);
                    }
                }, getActivity(), true);
            }
        }
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

}

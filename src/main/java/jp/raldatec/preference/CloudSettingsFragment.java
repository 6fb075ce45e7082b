/*
 * Shows the cloud account settings screen and reacts when its login fields are edited. newInstance
 * puts the layout resource, a title formatted with a themed app name and an optional root key into
 * the arguments that the base fragment reads. The three login fields are customer code, user id
 * and password. When one of them changes and MotSettings.MiveRo.checkConfig() passes, a login
 * check runs asynchronously and its result is shown as a toast. A customer code change also resets
 * the shared phone book when the phone book type is CLOUD.
 */
package jp.raldatec.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Toast;

import jp.mivero.CloudUserInfo;
import jp.mivero.CloudUtility;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.dranorel.sipua.R;
import jp.raldatec.localdb.ReceptionDBUtils;

public class CloudSettingsFragment extends BasePreferenceXFragment {

    public static CloudSettingsFragment newInstance() {
        return newInstance(null);
    }

    /**
     * A null rootKey shows the whole preferences_mivero hierarchy.
     */
    private static CloudSettingsFragment newInstance(String rootKey){
        final Context context = DranoRelApp.getInstance();
        // The string read at attribute index 127 fills the appName argument of the title format.
        // The styled array is recycled only after that read.
        TypedArray a = context.obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);
        String appName = a.getString(127);
        String title = context.getString(jp.dranorel.R.string.settings_miveRo, appName);
        a.recycle();

        CloudSettingsFragment fragment = new CloudSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutFileResId", jp.dranorel.R.xml.preferences_mivero);
        bundle.putString("title", title);
        bundle.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initScreen() {
        PreferenceXUtils.setEditTextInputType(this, "cloud_userId",       InputType.TYPE_CLASS_TEXT);
        // The password variation masks the typed text, and the customer code field accepts digits
        // only.
        PreferenceXUtils.setEditTextInputType(this, "cloud_userPassword", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PreferenceXUtils.setEditTextInputType(this, "cloud_customerCode", InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void updateSummaries() {}

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        // Super runs first, so the base handling happens for every key, including the keys ignored
        // below.
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Android delivers a null key when preferences are cleared, and there is nothing to match,
        // so handling ends here.
        if (key == null) {
            return;
        }

        if (! (key.equals("cloud_customerCode")
            || key.equals("cloud_userId")
            || key.equals("cloud_userPassword"))) {
            return;
        }

        // While the configuration fails this check, an edit causes neither a login attempt nor a
        // phone book reset.
        if (!MotSettings.MiveRo.checkConfig()) {
            return;
        }

        // This call does not wait for the login. The phone book steps below run right after it,
        // before either callback fires. A null or invalid user info is reported as a failure, the
        // same as an exception.
        CloudUtility.loginCheckAsync(new ResultListener<CloudUserInfo> () {
            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("RCPT","CloudSettings.loginCheck failed: " + e);
                DranoRelApp.showCustomToast(jp.dranorel.R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
            }

            @Override
            public void onResultsSucceded(CloudUserInfo info) {
                if (info != null && info.isValid()) {
                    DranoRelApp.showCustomToast(jp.dranorel.R.string.msg_cloud_auth_succeeded, Toast.LENGTH_LONG);
                } else {
                    DranoRelApp.showCustomToast(jp.dranorel.R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                }
            }
        }, getActivity(), true);

        // Only a customer code change reaches the reset, so user id and password edits stop after
        // the login check.
        if (key.equals("cloud_customerCode")) {
            if (PreferenceUtils.isPhoneBookType(PreferenceUtils.PhoneBookType.CLOUD)) {
                //
                // MotCloudを選択時のみ
                //
                // 共有連絡先を初期化
                ReceptionDBUtils.clearSharedPhoneBook();

                // 「事前に」共有連絡先をインポートするが設定を見て自動取得可能なら取得
                if (MotSettings.SharedContact.isAutoSyncSharedContact()) {
                    // 共有連絡先を取得
                    AlriNorIntentService.startSyncSharedContacts();
                }
            }
        }
    }
}

/*
 * Shows the preference screen from R.xml.preferences_obdafen and listens to MotSettings' shared
 * preferences only while the fragment is started. A change to the client code, the login id or the
 * login password starts an asynchronous login check with all three current values. The outcome is
 * shown in a long toast; changes to any other key are ignored. setDefaultValues is static and uses
 * the application instance, so it can run before any fragment exists.
 */
package jp.obdafen.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.brariro.utils.HotelCloudUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.obdafen.data.AuthResult;

/**
 * Settings screen of the hotel "lite" app: the phone account (MotSettings.ObdaFen's server, number,
 * password, tenant code) and the hotel cloud login (client code, login id, password). A changed
 * login is checked against the hotel cloud at once (which records whether it succeeded, so that
 * LiteMainActivity checks it again and refreshes the directory on its next start), like the
 * reservation app's account settings.
 */
public class ObdaFenSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The empty bundle makes getArguments() return a bundle rather than null.
     */
    public static Fragment newInstance() {
        ObdaFenSettingsFragment fragment = new ObdaFenSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /** Stores the XML's default for each key not stored yet. */
    public static void setDefaultValues() {
        // With readAgain false the XML defaults are applied only once, and keys that already hold
        // a value are left unchanged.
        PreferenceManager.setDefaultValues(DranoRelApp.getInstance(), R.xml.preferences_obdafen, false);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_obdafen, rootKey);
        // Only these five keys show their current text as the summary; the two password keys get
        // no summary provider here, so their text is not shown as a summary.
        for (String key : new String[] {MotSettings.ObdaFen.PREF_PHONE_SERVER, MotSettings.ObdaFen.PREF_PHONE_NUM,
                MotSettings.ObdaFen.PREF_TENANT_CODE, MotSettings.ObdaFen.PREF_CLIENT_CODE, MotSettings.ObdaFen.PREF_LOGIN_ID}) {
            EditTextPreference pref = findPreference(key);
            // findPreference gives null when the XML has no such key; that key is skipped instead
            // of failing.
            if (pref != null) {
                pref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            }
        }
        // Both password entries request the text class with the password variation for their edit
        // fields.
        PreferenceXUtils.setEditTextInputType(this, MotSettings.ObdaFen.PREF_PHONE_PWD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PreferenceXUtils.setEditTextInputType(this, MotSettings.ObdaFen.PREF_LOGIN_PWD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits callbacks to the started period, so
        // a change made while this screen is stopped starts no login check from it.
        MotSettings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MotSettings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any one of the three login keys triggers a full check. Editing all three in turn runs
        // three checks, each with the values saved so far.
        if (!MotSettings.ObdaFen.PREF_CLIENT_CODE.equals(key) && !MotSettings.ObdaFen.PREF_LOGIN_ID.equals(key)
                && !MotSettings.ObdaFen.PREF_LOGIN_PWD.equals(key)) {
            return;
        }
        // The values are read back through MotSettings rather than from the changed key, so each
        // check always sends the complete current login.
        HotelCloudUtils.loginCheckAsync(MotSettings.ObdaFen.getClientCode(), MotSettings.ObdaFen.getLoginId(),
                MotSettings.ObdaFen.getLoginPasswd(), new ResultListener<AuthResult>() {
                    @Override
                    public void onResultsSucceded(AuthResult result) {
                        // Order of cases: a valid result shows the success message. Otherwise the
                        // result's own error text is shown if it is non-empty. Anything else,
                        // including a null result, gets the generic failure message, which
                        // onResultsFail also uses.
                        if (result != null && result.isValid()) {
                            DranoRelApp.showCustomToast(R.string.msg_cloud_auth_succeeded, Toast.LENGTH_LONG);
                        } else if (result != null && !TextUtils.isEmpty(result.getErrorMsg())) {
                            DranoRelApp.showCustomToast(result.getErrorMsg(), Toast.LENGTH_LONG);
                        } else {
                            DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                    }
                }, getActivity(), true);
    }
}

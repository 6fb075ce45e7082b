package jp.obdafen.fragment;

import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;

/**
 * Settings screen of the hotel "lite" app: the phone account (MotSettings.ObdaFen's server, number,
 * password, tenant code) and the hotel cloud login (client code, login id, password). A changed
 * login is checked again by LiteMainActivity.
 */
public class ObdaFenSettingsFragment extends PreferenceFragmentCompat {

    public static Fragment newInstance() {
        ObdaFenSettingsFragment fragment = new ObdaFenSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /** Stores the XML's default for each key not stored yet. */
    public static void setDefaultValues() {
        PreferenceManager.setDefaultValues(DranoRelApp.getInstance(), R.xml.preferences_obdafen, false);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_obdafen, rootKey);
        for (String key : new String[] {MotSettings.ObdaFen.PREF_PHONE_SERVER, MotSettings.ObdaFen.PREF_PHONE_NUM,
                MotSettings.ObdaFen.PREF_TENANT_CODE, MotSettings.ObdaFen.PREF_CLIENT_CODE, MotSettings.ObdaFen.PREF_LOGIN_ID}) {
            EditTextPreference pref = findPreference(key);
            if (pref != null) {
                pref.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
            }
        }
        PreferenceXUtils.setEditTextInputType(this, MotSettings.ObdaFen.PREF_PHONE_PWD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        PreferenceXUtils.setEditTextInputType(this, MotSettings.ObdaFen.PREF_LOGIN_PWD,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}

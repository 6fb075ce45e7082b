/*
 * Shows the top transceiver settings menu. One click listener serves three menu entries and maps
 * each entry's key to the sub-screen fragment it opens. The group settings screen opens only when
 * TransceiverUtils.canEditConferenceInfo allows it; otherwise a short toast explains the refusal.
 */
package jp.weltenex.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.weltenex.TransceiverUtils;

public class SettingsMenuFragment extends BasePreferenceXFragment {
    private static final String PREF_PHONE_ACCOUNT_SETTINGS = "phoneAccSettings";
    private static final String PREF_GROUP_SETTINGS = "groupSettings";
    private static final String PREF_INTERCOM_CALL_SETTINGS = "intercomCallSettings";

    /**
     * A null root key leaves the menu fragment without a nested root.
     */
    public static SettingsMenuFragment newInstance() {
        return newInstance(null);
    }

    public static SettingsMenuFragment newInstance(String key) {
        SettingsMenuFragment fragment = new SettingsMenuFragment();
        Bundle args = new Bundle();
        args.putInt("layoutFileResId", R.xml.transceiver_preferences_menu);
        args.putString("title", DranoRelApp.getUIString(R.string.transceiver_settings_title));
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.transceiver_settings_title);
    }

    @Override
    protected void updateSummaries() {
    }

    @Override
    protected void initScreen() {
        Preference.OnPreferenceClickListener listener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String key = preference.getKey();
                // A preference without a key cannot be matched, so the click is left unhandled.
                if (TextUtils.isEmpty(key)) {
                    return false;
                }
                Fragment f = null;
                switch (key) {
                    case PREF_PHONE_ACCOUNT_SETTINGS:
                        f = PhoneSettingsFragment.newInstance(null);
                        break;
                    case PREF_INTERCOM_CALL_SETTINGS:
                        f = IntercomOptionSettingsFragment.newInstance(null);
                        break;
                    case PREF_GROUP_SETTINGS:
                        // Permission is checked at click time, so a change in permission takes
                        // effect on the next tap.
                        if (TransceiverUtils.canEditConferenceInfo()) {
                            f = GroupSettingsFragment.newInstance();
                        } else {
                            DranoRelApp.showToast(R.string.transceiver_msg_has_no_permissionto_show, Toast.LENGTH_SHORT);
                        }
                        break;
                }
                // f stays null for a denied group entry. The click is still reported as handled.
                if (f != null) {
                    changeFragment(f);
                }
                return true;
            }
        };
        // The listener is attached only to the keys listed here that exist in the layout. Any
        // other preference keeps its own click behaviour.
        String prefKeys[] = { PREF_PHONE_ACCOUNT_SETTINGS, PREF_GROUP_SETTINGS, PREF_INTERCOM_CALL_SETTINGS };
        for (String prefKey : prefKeys) {
            Preference pref = findPreference(prefKey);
            if (pref != null) {
                pref.setOnPreferenceClickListener(listener);
            }
        }
    }
}

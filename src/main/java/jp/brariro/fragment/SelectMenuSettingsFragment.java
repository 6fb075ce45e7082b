package jp.brariro.fragment;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.preference.MotSettings;

/**
 * Settings screen for the five one-touch keys. Rows are added only for the BRARIRO package type, so
 * other packages show only what the XML resource defines.
 */
public class SelectMenuSettingsFragment extends BasePreferenceFragment {
    private static final String CAT_ONETOUCH_KEY = "brariro_cat_onetouch_key";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_hotel_select_menu);
        initScreen();
    }

    /**
     * Builds one category per key, each holding a number field, an English label and a Japanese
     * label. Keys are 1-based, "brariro_onetouchkey_num_1" through "brariro_onetouchkey_num_5".
     */
    private void initScreen() {
        if (PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO)) {
            final PreferenceScreen root = getPreferenceScreen();
            // The count of 5 and the key patterns must stay in step with updateSummaries, which
            // fills the same keys by name.
            for (int i = 0 ; i < 5 ; i++) {
                PreferenceCategory cat = new PreferenceCategory(getActivity());
                cat.setTitle(getString(R.string.brariro_pref_onetouch_key_prefix) + (i + 1));
                root.addPreference(cat);

                // Phone Number
                String key = "brariro_onetouchkey_num_" + (i + 1);
                EditTextPreference editTextPref = new EditTextPreference(getActivity());
                editTextPref.setKey(key);
                editTextPref.setTitle(getString(R.string.brariro_pref_onetouch_key_number));
                // Restricts the editor to the numeric keypad.
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
                cat.addPreference(editTextPref);

                // English Label
                key = "brariro_onetouchkey_name_en_" + (i + 1);
                editTextPref = new EditTextPreference(getActivity());
                editTextPref.setKey(key);
                editTextPref.setTitle(getString(R.string.brariro_pref_onetouch_key_name_en));
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                cat.addPreference(editTextPref);

                // Japanese Label
                key = "brariro_onetouchkey_name_ja_" + (i + 1);
                editTextPref = new EditTextPreference(getActivity());
                editTextPref.setKey(key);
                editTextPref.setTitle(getString(R.string.brariro_pref_onetouch_key_name_ja));
                editTextPref.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
                cat.addPreference(editTextPref);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Summaries are refreshed on every resume, so values changed while the screen was hidden
        // are shown.
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        // MotSettings getters take a 0-based index, while keys use i + 1. For example, index 0
        // fills "brariro_onetouchkey_num_1".
        for (int i = 0 ; i < 5; i++) {
            // Phone Number
            fill("brariro_onetouchkey_num_" + (i + 1), MotSettings.Brariro.getOneTouchKeyNumber(i));

            // English Label
            fill("brariro_onetouchkey_name_en_" + (i + 1), MotSettings.Brariro.getOneTouchKeyName_en(i));

            // Japanese Label
            fill("brariro_onetouchkey_name_ja_" + (i + 1), MotSettings.Brariro.getOneTouchKeyName_ja(i));
        }
    }
}

/*
 * Preference screen for six one-touch keys stored under onetouch_1 to onetouch_6. It inflates its
 * XML and sets the title in onStart. On each resume it calls show() on every key present twice:
 * once from loadSettings and again from updateSummaries.
 */
package jp.dranorel.preference;

import android.os.Bundle;

import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.preference.ui.OneTouchKeyPreference;

/**
 * ワンタッチダイアル設定画面
 */
public class OnetouchKeySettings extends BasePreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_onetouchkey);
    initScreen();
  }

  @Override
  public void onStart() {
    super.onStart();

    getActivity().setTitle(R.string.settings_onetouchdial);
  }

  @Override
  public void onResume() {
    super.onResume();

    loadSettings();
    updateSummaries();
  }

  private void loadSettings() {
    for (int i = 0; i < 6; i++) {
      // Keys are 1-based, so i from 0 to 5 yields onetouch_1 through onetouch_6. A missing key is
      // skipped, but an entry of another type under that key throws ClassCastException at the
      // cast.
      OneTouchKeyPreference pref =
        (OneTouchKeyPreference)findPreference("onetouch_" + (i + 1));
      if (pref != null) {
        pref.show();
      }
    }
  }

  @Override
  public void updateSummaries() {
    for (int i = 0; i < 6; i += 1) {
      if (findPreference("onetouch_" + (i + 1)) != null) {
        OneTouchKeyPreference pref =
          (OneTouchKeyPreference)findPreference("onetouch_" + (i + 1));
        pref.show();
      }
    }
  }

  private void initScreen() {
  }
}

/*
 * Preference screen for smart-lock settings. It inflates its XML and sets the activity title in
 * onStart. On each resume it converts the current BLE scan timeout with String.valueOf and passes
 * it to fill for the smartlock_ble_scan_timeout entry.
 */
package jp.dranorel.preference;

import android.os.Bundle;

import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

/**
 * スマートロック設定画面
 */
public class SmartLockSettings extends BasePreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_smartlock);
    initScreen();
  }

  @Override
  public void onStart() {
    super.onStart();
    getActivity().setTitle(R.string.settings_menu_smartlock);
  }

  @Override
  public void onResume() {
    super.onResume();

    updateSummaries();
  }

  @Override
  public void updateSummaries() {
    fill(
        "smartlock_ble_scan_timeout",
        String.valueOf(MotSettings.SmartLock.getBLEScanTimeout()));
  }

  private void initScreen() {
  }
}

/*
 * Preference screen that inflates the interpret preference XML, sets the activity title in onStart
 * and calls updateSummaries in onResume. initScreen and updateSummaries have empty bodies, so the
 * XML alone defines the screen.
 */
package jp.dranorel.preference;

import android.os.Bundle;

import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

public class InterpretSettings extends BasePreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences_interpret);
    initScreen();
  }

  @Override
  public void onStart() {
    super.onStart();

    getActivity().setTitle(R.string.settings_interpret);
  }

  @Override
  public void onResume() {
    super.onResume();

    updateSummaries();
  }

  private void initScreen() {

  }

  @Override
  public void updateSummaries() {
  }
}

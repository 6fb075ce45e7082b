/*
 * Settings screen that first stores default values for four transceiver preferences, then shows
 * the settings menu fragment.
 */
package jp.weltenex.activity;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceHomeActivity;
import jp.weltenex.fragment.SettingsMenuFragment;

public class TransceiverSettingsActivity extends PreferenceHomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultValues();
    }

    private void setDefaultValues() {
        SharedPreferences preferences = MotSettings.getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Each default is written only when its key is absent, so values the user has already
        // saved are kept.
        if (!preferences.contains("transceiver_acc_enable")) {
            editor.putBoolean("transceiver_acc_enable", true);
        }
        if (!preferences.contains("transceiver_sipProtocol")) {
            editor.putString("transceiver_sipProtocol", "udp");
        }
        if (!preferences.contains("transceiver_acc_sipPort")) {
            editor.putString("transceiver_acc_sipPort", MotSettings.Phone.DEFAULT_PORT_SIP);
        }
        if (!preferences.contains("transceiver_unmuteActionMode")) {
            // Stored as the enum ordinal in text form, for example "0" for the first constant, so
            // reordering that enum changes how saved values are read.
            editor.putString("transceiver_unmuteActionMode",
                    String.valueOf(MotSettings.Phone.Transceiver.DEFAULT_UNMUTE_ACTION_MODE.ordinal()));
        }
        // apply writes in the background. All missing defaults go into this single edit, and when
        // every key already exists the edit is empty.
        editor.apply();
    }

    @Override
    protected Fragment getFirstFragment() {
        return SettingsMenuFragment.newInstance();
    }
}

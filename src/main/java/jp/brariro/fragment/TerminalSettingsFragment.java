/*
 * Drives a preference screen for Wi-Fi disconnect alerts: it loads the terminal XML, hooks
 * permission prompts onto certain rows and refreshes summaries on resume. Clicking the
 * specificSSIDs row asks for fine location. Turning on either disconnect-notify checkbox asks for
 * the notification permissions and, if they are already granted, shows the exact-alarm dialog
 * whenever DranoRelApp returns one. When the permissions are granted later,
 * onRequestPermissionsResult repeats that exact-alarm check, but only for the notification
 * request.
 */
package jp.brariro.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.preference.MotSettings;

public class TerminalSettingsFragment extends BasePreferenceFragment {
    /**
     * Request codes passed to checkPermissions; onRequestPermissionsResult acts only on
     * REQUEST_NOTIFICATION, so a location result goes no further than the superclass.
     */
    private static final int REQUEST_LOCATION    = 1;
    private static final int REQUEST_NOTIFICATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_hotel_terminal);
        initScreen();
    }

    private void initScreen() {
        // Each row is looked up by key and skipped when null, so an XML resource without that row
        // still loads.
        Preference connectableAPsPreference = findPreference("specificSSIDs");
        if (connectableAPsPreference != null) {
            connectableAPsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The permission check runs on every click; returning true marks the click as
                    // handled.
                    checkPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            R.string.permission_rationale_get_wifi_ssid,
                            REQUEST_LOCATION);
                    return true;
                }
            });
        }
        // Both checkboxes share one listener body, so turning on either one triggers the same
        // permission and exact-alarm checks.
        for (String key: new String[] { "notifyWifiDisconn",
                                        "notifySpecificWifiDisconn" }) {
            CheckBoxPreference notify_disconnect_pref = (CheckBoxPreference) findPreference(key);
            if (notify_disconnect_pref != null) {
                notify_disconnect_pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only a switch to on asks for permissions; turning a checkbox off does
                        // nothing extra.
                        if ((boolean) newValue) {
                            boolean isAllGranted = checkPermissions(PermissionUtils.getNotificationRequiredPermissions(),
                                    R.string.permission_rationale_notification,
                                    REQUEST_NOTIFICATION);
                            // When a permission is still missing, the exact-alarm dialog is left
                            // to onRequestPermissionsResult.
                            if (isAllGranted) {
                                AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(getActivity());
                                if (dialog != null) {
                                    dialog.show();
                                }
                            }
                        }
                        // Returning true on every path lets the new checkbox value be kept even
                        // when permissions are refused.
                        return true;
                    }
                });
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
        String value = MotSettings.Brariro.getWifiDisconnRingtone();
        fillListSummary("wifiDisconnRingtone", value);

        value = String.valueOf(MotSettings.Brariro.getWifiDisconnAlertDelay());
        fill("timeToWifiDisconnectAlert", value);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_NOTIFICATION) {
            // Every requested permission must be granted and at least one of the two disconnect
            // notifications must be on in settings before the exact-alarm dialog is shown.
            if (PermissionUtils.isAllGranted(permissions)
                    && (MotSettings.Phone.useNotifyWiFiDisconnected()
                        || MotSettings.Brariro.useNotifySpecificWifiDisconnected())) {
                AlertDialog dialog = DranoRelApp.checkExactAlarmPermission(getActivity());
                if (dialog != null) {
                    dialog.show();
                }
            }
        }
    }

}

/*
 * Settings screen for attendance options, built from the preferences_attendance XML. onCreate
 * inflates it, then removes or rewires entries according to package type and feature availability.
 * onResume refreshes the summaries, including the list of weekdays for the punch-in reminder.
 * Preference changes trigger side effects: turning on location sending checks the location
 * permission and providers, while changes to the punch-in reminder or auto punch-in reschedule
 * work through AttendanceIntentService and ask for notification and exact-alarm permission. When a
 * permission request returns, onRequestPermissionsResult picks up the matching deferred step by
 * its request code.
 */
package jp.dranorel.preference;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.Preference;

import jp.renvenor.service.AttendanceIntentService;
import jp.dorleria.management.GPSTracker;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.preference.ui.MultiSelectListPreference;

public class AttendanceSettings extends BasePreferenceFragment {
    /**
     * Request codes tie each permission request to its follow-up in onRequestPermissionsResult, so
     * they must stay distinct.
     */
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_NOTIFICATION = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_attendance);
        initScreen();
    }

    private void initScreen() {
        // OEM_ALEXON では出勤通知を使用しない
        if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ALEXON)) {
            Preference pref = findPreference("attendance_notification");
            if (pref!=null){
                getPreferenceScreen().removePreference(pref);
            }
        }

        // 解錠時の出勤時通知
        Preference notificationWhenUnlocking = findPreference("cat_attendance_notificationWhenUnlocking");
        if (notificationWhenUnlocking != null) {
            // The entry is kept but greyed out when the entrance-unlock feature exists but is
            // turned off, and removed entirely when the feature is not available.
            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.ENTRANCE_UNLOCK)) {
                notificationWhenUnlocking.setEnabled(PackageUtils.isFunctionEnabled(PackageUtils.Function.ENTRANCE_UNLOCK));
            } else {
                getPreferenceScreen().removePreference(notificationWhenUnlocking);
            }
        }

        MultiSelectListPreference multi = (MultiSelectListPreference) findPreference("attendance_punchInNoticeDoW");
        if (multi != null) {
            String[] entryValues = getResources().getStringArray(R.array.day_of_week_values);
            // Prefixing each value gives every weekday its own preference key, e.g. a value X
            // becomes attendance_punchInNoticeDoW_X, which updateSummaries reads back as a boolean
            // per day.
            for (int i=0; i<entryValues.length; i++) {
                entryValues[i] = "attendance_punchInNoticeDoW_" + entryValues[i];
            }
            multi.setEntryValues(entryValues);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.settings_attendance);
    }

    @Override
    public void onResume(){
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        SharedPreferences sp = MotSettings.getSharedPreferences();

        fillListSummary("attendance_notification", "0");

        StringBuilder sb = new StringBuilder();
        String[] dows = getResources().getStringArray(R.array.day_of_week_names);
        String[] dowValues = getResources().getStringArray(R.array.day_of_week_values);
        // Names and values are paired by the same index, so the two arrays must be in the same
        // order and dows must be at least as long as dowValues.
        for (int i=0; i<dowValues.length; i++) {
            if (sp.getBoolean("attendance_punchInNoticeDoW_" + dowValues[i], false)) {
                sb.append(dows[i]).append(",");
            }
        }
        // Drops the trailing comma, e.g. with days A and C checked the builder holds "A,C," and
        // the summary shows "A,C"; with no day checked, the generic description is shown instead.
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        } else {
            sb.append(getString(R.string.settings_attendancePunchinNoticeDoW_summary));
        }
        fill("attendance_punchInNoticeDoW", sb.toString());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key returns early and also skips the superclass handler below.
        if (key == null) return;

        switch (key) {
            case "attendance_send_location":
                // Acts only when location sending has just been turned on; if checkPermissions
                // returns true the providers are checked now, otherwise the REQUEST_LOCATION
                // branch repeats the check once the permissions are granted.
                if (MotSettings.Attendance.isSendLocation()) {
                    if (checkPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, R.string.permission_rationale_location, REQUEST_LOCATION)) {
                        checkLocationService();
                    }
                }
                break;

            case "attendance_punchInNotice":
            case "attendance_punchInNoticeTime":
                // 出勤忘れ通知
                AttendanceIntentService.setPunchInTimeNoticeAlarm();
                if (MotSettings.Attendance.usePunchinNotice()) {
                    if (checkPermissions(PermissionUtils.getNotificationRequiredPermissions(), R.string.permission_rationale_notification, REQUEST_NOTIFICATION)) {
                        // The dialog is shown only when checkExactAlarmPermission returns one.
                        AlertDialog perm = DranoRelApp.checkExactAlarmPermission(getActivity());
                        if (perm != null){
                            perm.show();
                        }
                    }
                }
                break;

            case "attendance_notification":
                // 自動出勤の設定変更の場合
                if (MotSettings.Attendance.enableAutoPunchin()) {
                    AttendanceIntentService.autoPunchInCheck();
                    if (MotSettings.Attendance.useNotification()) {
                        if (checkPermissions(PermissionUtils.getNotificationRequiredPermissions(), R.string.permission_rationale_notification, REQUEST_NOTIFICATION)) {
                            if (MotSettings.Attendance.usePunchinNotice()) {
                                AlertDialog perm = DranoRelApp.checkExactAlarmPermission(getActivity());
                                if (perm != null){
                                    perm.show();
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Runs after the handling above for every non-null key, so the inherited behaviour still
        // applies.
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    private void checkLocationService() {
        boolean isGPSEnabled = false;
        boolean isNetworkEnabled = false;

        // Getting LocationManager object
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // getting network status
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // One enabled provider is enough; the settings alert appears only when both GPS and
        // network location are off.
        if (!isGPSEnabled && !isNetworkEnabled) {
            // no network provider is enabled
            GPSTracker.getInstance(getActivity()).showSettingsAlert();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_LOCATION:
                // Resumes the step that onSharedPreferenceChanged deferred, once isAllGranted
                // passes for the requested permissions.
                if (PermissionUtils.isAllGranted(permissions)) {
                    checkLocationService();
                }
                break;
            case REQUEST_NOTIFICATION:
                if (PermissionUtils.isAllGranted(permissions)) {
                    AlertDialog perm = DranoRelApp.checkExactAlarmPermission(getActivity());
                    if (perm != null){
                        perm.show();
                    }
                }
                break;
        }
    }
}

/*
 * Builds the entrance unlock settings screen. It removes the makecall account choice for MelriNor
 * builds and the absence-action settings outside the MOT_ENTRANCE package types. It then adds five
 * door categories, each holding a name field and an extension-number field keyed by the door
 * index. Summaries are refreshed from MotSettings.EntranceUnlock on resume. On the entrance
 * package types, a change to the absence action or its on/off switch obtains a UserAgent and turns
 * the answerphone on or off asynchronously. ActivateAnswerPhoneCallListener reports failures and
 * writes the final on/off state back without re-triggering this fragment's change handler.
 */
package jp.dranorel.preference;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;
import jp.dranorel.smartentrance.EntranceData;

public class EntranceUnlockSettings extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_entrance_unlock);
        initScreen();
    }

    private void initScreen() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            if (PackageUtils.isMelriNorApp()) {
                Preference makecallPref = findPreference("entranceUnlock_makecall_account");
                if (makecallPref != null) {
                    preferenceScreen.removePreference(makecallPref);
                }
            }
            // The absence-action settings are kept only for MOT_ENTRANCE and MOT_ENTRANCE_CLIENT.
            if (!PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE) &&
                    !PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)) {
                Preference pref = findPreference("entranceUnlock_absence_action");
                if (pref != null) {
                    preferenceScreen.removePreference(pref);
                }
                pref = findPreference("entranceUnlock_absence_action_on");
                if (pref != null) {
                    preferenceScreen.removePreference(pref);
                }
            }

            // Doors are numbered 1 to 5, and the keys built here must match the ones filled in
            // updateSummaries. For example, door 3 gets entranceUnlock_door_name_3 and
            // entranceUnlock_door_extnum_3.
            for (int i = 1; i <= 5; i++) {
                PreferenceCategory cat = new PreferenceCategory(preferenceScreen.getContext());
                cat.setTitle(getString(R.string.entranceUnlockDoorName, i));
                // The category is attached to the screen before any fields are added to it, which
                // gives it the preference manager its children need.
                preferenceScreen.addPreference(cat);

                EditTextPreference editDoorName = new EditTextPreference(preferenceScreen.getContext());
                editDoorName.setKey("entranceUnlock_door_name_" + i);
                editDoorName.setTitle(getString(R.string.settings_entranceUnlockDoorName));
                editDoorName.setDialogTitle(getString(R.string.settings_entranceUnlockDoorName));
                editDoorName.getEditText().setMaxLines(1);

                EditTextPreference edit = new EditTextPreference(preferenceScreen.getContext());
                edit.setKey("entranceUnlock_door_extnum_" + i);
                edit.setTitle(getString(R.string.settings_entranceUnlockDoorExtNum));
                edit.setDialogTitle(getString(R.string.settings_entranceUnlockDoorExtNum));
                // The extension number uses phone input, so the keyboard offers digits and dial
                // symbols.
                edit.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);

                editDoorName.getEditText().setMaxLines(1);
                cat.addPreference(editDoorName);
                cat.addPreference(edit);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.settings_menu_entrance_unlock);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        // This summary is filled only on the package types where initScreen kept the
        // absence-action list.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE) ||
                PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)) {
            fillListSummary("entranceUnlock_absence_action",
                    MotSettings.EntranceUnlock.DEFAULT_ABSENCE_ACTION.name());
        }
        fill("entranceUnlock_call_prefix", MotSettings.EntranceUnlock.getPrefix());
        for (int i = 1; i <= 5; i++) {
            EntranceData edata = MotSettings.EntranceUnlock.getEntranceData(i);
            String name = null;
            String num = null;
            if (edata != null) {
                name = edata.getName();
                num = edata.getExtNum();
            }
            // A missing or empty door name falls back to the numbered label; door 2 with no stored
            // name shows entranceUnlockDoorName formatted with 2. A missing number shows as an
            // empty summary.
            if (TextUtils.isEmpty(name)) {
                name = getString(R.string.entranceUnlockDoorName, i);
            }
            if (TextUtils.isEmpty(num)) {
                num = "";
            }
            fill("entranceUnlock_door_name_" + i, name);
            fill("entranceUnlock_door_extnum_" + i, num);
        }
        fillListSummary("entranceUnlock_makecall_account",
                MotSettings.EntranceUnlock.DEFAULT_MAKECALL_ACCOUNT.name());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        if (key == null) return;
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE) ||
                PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)) {
            // Only the two absence-action keys, and only on the entrance package types, lead to
            // the UserAgent path.
            if ("entranceUnlock_absence_action".equals(key) ||
                    "entranceUnlock_absence_action_on".equals(key)) {
                final Activity activity = getActivity();

                // execFromUnlockUa delivers the UserAgent asynchronously. The work runs only when
                // that agent is non-null and Receiver.engine() is available.
                MotSettings.EntranceUnlock.execFromUnlockUa(activity, new ResultListener<UserAgent>() {
                    @Override
                    public void onResultsSucceded(UserAgent ua) {
                        if (ua != null && Receiver.engine() != null) {
                            // Changing the absence action itself passes false, the value the
                            // listener treats as switching off. Toggling the on/off switch applies
                            // the stored on state, and only while the action is ANSWERPHONE.
                            if ("entranceUnlock_absence_action".equals(key)) {
                                boolean forceOff = false;
                                CallUtils.activateAnswerPhoneCallAsync(activity, ua, forceOff,
                                        new ActivateAnswerPhoneCallListener(forceOff));
                            } else if ("entranceUnlock_absence_action_on".equals(key)) {
                                if (MotSettings.EntranceUnlock.getAbsenceAction()
                                        == MotSettings.EntranceUnlock.AbsenceAction.ANSWERPHONE) {
                                    boolean on = MotSettings.EntranceUnlock.isAbsenceActionOn();
                                    CallUtils.activateAnswerPhoneCallAsync(activity, ua, on,
                                            new ActivateAnswerPhoneCallListener(on));
                                }
                            }
                        }
                    }

                    // A failure to obtain the UserAgent is ignored.
                    @Override
                    public void onResultsFail(Exception exception) {
                    }
                });
            }
        }

        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    /**
     * Holds the requested on/off state, so the failure toast and the value written back both match
     * the request.
     */
    private class ActivateAnswerPhoneCallListener implements ResultListener<Boolean> {

        private boolean setOn;

        public ActivateAnswerPhoneCallListener(boolean b) {
            setOn = b;
        }

        @Override
        public void onResultsSucceded(Boolean result) {
            // A null or false result counts as failure, and setOn chooses the on or off failure
            // message.
            if (result == null || !result) {
                DranoRelApp.showCustomToast(setOn ?
                        R.string.msg_failed_to_set_answerphone_on :
                        R.string.msg_failed_to_set_answerphone_off, Toast.LENGTH_LONG);
            }
            // While the action is ANSWERPHONE, setOn is stored as the on state whether or not
            // activation succeeded. The fragment unregisters itself around the write so that
            // storing entranceUnlock_absence_action_on does not re-enter onSharedPreferenceChanged
            // and start another activation. It registers again afterwards so later changes are
            // still handled.
            if (MotSettings.EntranceUnlock.getAbsenceAction() == MotSettings.EntranceUnlock.AbsenceAction.ANSWERPHONE) {
                SharedPreferences sp = MotSettings.getSharedPreferences();
                sp.unregisterOnSharedPreferenceChangeListener(EntranceUnlockSettings.this);
                MotSettings.EntranceUnlock.setAbsenceActionOn(setOn);
                sp.registerOnSharedPreferenceChangeListener(EntranceUnlockSettings.this);
            }
        }

        @Override
        public void onResultsFail(Exception exception) {
            // Failures are only logged, with the requested state included.
            LogUtils.put("SIP", "set ActivateAnswerPhoneCall(" + setOn + ") error: " + exception);
        }
    }

}

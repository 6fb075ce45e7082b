/*
 * Builds the contact settings screen from R.xml.preferences_contact and then adapts it. A themed
 * string is spliced into the shared-contact labels. Package-type checks remove or lock the
 * shared-contact type choice. PBX-only and cloud-only options are enabled to match the current
 * shared contact type. onResume refreshes summaries from MotSettings and the shared preferences.
 * When the shared contact type changes, onSharedPreferenceChanged re-toggles those options, clears
 * the shared contacts and may start a new sync. setSharedContactPrefEnabled runs both at creation
 * and on every type change, so the enabled states stay in step with the stored type.
 */
package jp.dranorel.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import jp.alrinor.service.AlriNorIntentService;
import jp.alrinor.settings.SyncAccountListView;
import jp.dranorel.GlobalParam;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

public class ContactSettings extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be loaded before initScreen, because every step there looks
        // preferences up by key.
        addPreferencesFromResource(R.xml.preferences_contact);
        initScreen();
    }

    private void initScreen() {
        // Reads the CustomTheme attributes of the current theme. The string at index 127 is the
        // format argument for the shared-contact entries and the cloud-editable summary, so both
        // uses must come before the recycle below.
        TypedArray array = getActivity().obtainStyledAttributes(
                GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
        ListPreference pref = (ListPreference) findPreference("contact_sharedContactType");
        CharSequence[] entries = pref.getEntries();
        // Each entry text is used as a format string. For example, an entry containing one %s gets
        // the themed string substituted for it. The formatted array is then handed back through
        // setEntries, so the list shows the substituted labels.
        for (int i = 0; i < entries.length; i++) {
            CharSequence entry = entries[i];
            String val = entry.toString();
            entries[i] = String.format(val, array.getString(127));
        }
        pref.setEntries(entries);

        Preference cloudContactEditablePref = findPreference("contact_cloudContactEditable");
        if (cloudContactEditablePref != null) {
            String summary = getString(R.string.settings_sharedcontact_cloud_is_editable_summary,
                                       array.getString(127));
            cloudContactEditablePref.setSummary(summary);
        }

        // The TypedArray is recycled after its last use; nothing below reads it again.
        array.recycle();

        Preference sharedContactTypePref = findPreference("contact_sharedContactType");
        if (sharedContactTypePref != null) {
            // OEM_ISLENET and OEM_TAYORERU remove the type choice and the cloud category, which
            // leaves only the PBX options. OEM_ADJUST_ONE removes the type choice and the PBX
            // category instead.
            if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET) ||
                    PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU)) {
                PreferenceScreen rootPref = (PreferenceScreen) findPreference("settings_sharedcontact");
                if (rootPref != null) {
                    rootPref.removePreference(sharedContactTypePref);
                    Preference catPref = findPreference("category_sharedcontact_cloud");
                    if (catPref != null) {
                        rootPref.removePreference(catPref);
                    }
                }
            } else if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ADJUST_ONE)) {
                PreferenceScreen rootPref = (PreferenceScreen) findPreference("settings_sharedcontact");
                if (rootPref != null) {
                    rootPref.removePreference(sharedContactTypePref);
                    Preference catPref = findPreference("category_sharedcontact_pbx");
                    if (catPref != null) {
                        rootPref.removePreference(catPref);
                    }
                }
            } else {
                // On other package types, when MotSettings.MiveRo.checkConfig() returns false, a
                // stored CLOUD type is forced back to PBX. The type list is then disabled so it
                // cannot be switched back.
                if (!MotSettings.MiveRo.checkConfig()) {
                    if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
                        MotSettings.SharedContact.setType(MotSettings.SharedContact.Type.PBX);
                    }
                    sharedContactTypePref.setEnabled(false);
                }
            }
        }
        // Runs after the type may have been forced to PBX above, so the dependent options follow
        // the final type.
        setSharedContactPrefEnabled();
        Preference syncPref = findPreference("contact_syncAccountSettings");
        if (syncPref != null) {
            syncPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system sync settings screen; returning false reports the click as
                    // not consumed.
                    startActivity(new Intent(Settings.ACTION_SYNC_SETTINGS));
                    return false;
                }
            });
        }

        Preference syncAccountManualPref = findPreference("contact_syncAccountManual");
        if (syncAccountManualPref != null) {
            // Manual account selection is enabled only when SyncAccountListView.isAccountExists
            // returns true, and the click listener is attached only in that case.
            syncAccountManualPref.setEnabled(SyncAccountListView.isAccountExists(getActivity()));
            if (syncAccountManualPref.isEnabled()) {
                syncAccountManualPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showSyncAccountsDialog();
                        return false;
                    }
                });
            }
        }

        Preference pref2 = findPreference("history_showLogWithExtnum_Length");
        if (pref2 != null) {
            // Attaches MotSettings.CheckValueRangeListener with bounds 1 and 99 as the change
            // listener for the extension-number length.
            pref2.setOnPreferenceChangeListener(new MotSettings.CheckValueRangeListener(1, 99));
        }
    }

    /**
     * Shows a SyncAccountListView inside a dialog. Both the OK button and cancel call release() on
     * the view, so each path that closes the dialog this way frees it. Touching outside the dialog
     * does not close it.
     */
    private void showSyncAccountsDialog() {
        final SyncAccountListView listView = new SyncAccountListView(getActivity());
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_ttl_select_contact_sync_account)
                .setPositiveButton(R.string.cmd_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listView.release();
                            }
                        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listView.release();
                    }
                })
                .setCancelable(true)
                .setView(listView)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.settings_title_contact);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        SharedPreferences sharedPref = MotSettings.getSharedPreferences();
        // Builds a comma-joined summary. It starts from the default search-items string, then
        // appends "," plus the title of each item whose boolean preference, keyed by the value at
        // the same index, is true; unset keys count as true. For example, a default of "Name" with
        // only items 0 and 2 enabled gives "Name,<title0>,<title2>". The titles array must have at
        // least as many entries as the values array, in the same order.
        StringBuilder keyBuilder = new StringBuilder(getString(R.string.settings_contact_select_search_items_default));
        String[] items = getResources().getStringArray(R.array.settings_contact_select_seach_items_titles);
        String[] values = getResources().getStringArray(R.array.settings_contact_select_seach_items_values);
        for (int i = 0; i < values.length; i++) {
            if (sharedPref.getBoolean(values[i], true)) {
                keyBuilder.append(",").append(items[i]);
            }
        }
        if (keyBuilder.length() > 0) {
            String str = keyBuilder.toString();
            keyBuilder.setLength(0);
            fill("contact_searchItem", str);
        }
        // The list summary is looked up by the string form of the current shared contact type.
        fillListSummary("contact_sharedContactType", MotSettings.SharedContact.getType().toString());
        fill("history_showLogWithExtnum_Length", String.valueOf(MotSettings.TelHistory.getShowLogWithExtnumLength()));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key returns at once, which also skips the superclass handler.
        if (key == null) return;
        // A type change re-toggles the PBX and cloud options and drops the shared contacts held
        // for the old type. It then starts a fresh sync only when auto sync is on. Changing the
        // auto-sync setting itself starts a sync whichever way it was set.
        if ("contact_sharedContactType".equals(key)) {
            setSharedContactPrefEnabled();
            AlriNorIntentService.clearSharedContacts();
            if (MotSettings.SharedContact.isAutoSyncSharedContact()) {
                AlriNorIntentService.startSyncSharedContacts();
            }
        } else if ("contact_sharedContactAutoSync".equals(key)) {
            AlriNorIntentService.startSyncSharedContacts();
        }
        // The superclass handler runs after the key-specific work above.
        super.onSharedPreferenceChanged(sharedPreferences, key);
    }

    /**
     * The two PBX message options are enabled only when the type is not CLOUD, and the
     * cloud-editable option only when it is. Keys not found on the screen are skipped by the null
     * checks.
     */
    private void setSharedContactPrefEnabled() {
        boolean isCloudType = MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD);
        String[] pbxOptions = {
                "contact_pbxContactShowMsg",
                "contact_pbxContactShowMsgOnlyOnActive",
        };
        for (String key : pbxOptions) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setEnabled(!isCloudType);
            }
        }
        String[] clouldOptions = {
                "contact_cloudContactEditable",
        };
        for (String key : clouldOptions) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setEnabled(isCloudType);
            }
        }
    }

}

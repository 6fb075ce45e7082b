/*
 * Builds the chat settings screen from the preferences_chat XML and adapts it once, at creation.
 * Themed strings are formatted into entries, titles and summaries. Preferences are removed
 * according to which functions and package type are available, the server-select list is filled
 * from the selectable servers, and checks are attached to the server address and timeout. onResume
 * refreshes summaries through updateSummaries, and onSharedPreferenceChanged handles side effects
 * of server changes before passing each change to the base class.
 */
package jp.dranorel.preference;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.dorleria.utils.ChatPreferences;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

public class ChatSettings extends BasePreferenceFragment {
    private static final String CATEGORY_PBX_ACCOUNT = "pbx_preferences";
    private static final String CATEGORY_FAX_SETTINGS = "fax_preferences";

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        addPreferencesFromResource(R.xml.preferences_chat);

        initScreen();
    }

    @Override
    public void onStart() {
        super.onStart();

        // A null attribute set makes the values resolve from the activity's current theme. The
        // TypedArray must be recycled, which happens only after the string has been read and the
        // title set.
        TypedArray mTheme = getActivity().obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
        String chatTitle = getString(R.string.settings_chat,
                mTheme.getString(126));
        getActivity().setTitle(chatTitle);
        mTheme.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    private void initScreen() {
        // Unlike onStart, this reads the attributes from the style resource returned by
        // GlobalParam.getThemeId(), not from the activity theme.
        TypedArray mTheme = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme);
        String firstAccountName = mTheme.getString(127);
        String faxTitle = mTheme.getString(245);
        String appName = mTheme.getString(126);
        mTheme.recycle();

        ListPreference firstAccountTypePref = (ListPreference) findPreference("motcha_firstAccountType");
        if (firstAccountTypePref != null) {
            CharSequence[] entries = firstAccountTypePref.getEntries();
            // Each entry is used as a format string and filled with the account name. The array
            // returned by getEntries is changed in place and then set back.
            for (int i = 0; i < entries.length; i++) {
                entries[i] = String.format(entries[i].toString(), firstAccountName);
            }
            firstAccountTypePref.setEntries(entries);
        }

        Preference faxPref = findPreference(CATEGORY_FAX_SETTINGS);
        if (faxPref != null) {
            // The title resource from the XML serves as a format string, with the themed fax title
            // as its argument.
            faxPref.setTitle(getString(faxPref.getTitleRes(), faxTitle));
            faxPref.setSummary(getString(R.string.settings_motFax_summary, appName));
        }

        // A set is used so that a key added by more than one rule, such as
        // motcha_firstAccountType, is looked up and removed only once.
        Set<String> removeKeyList = new HashSet<String>();

        // Without chat, both the first-account type and the PBX category go. With chat but without
        // cloud chat, only the first-account type goes.
        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.CHAT)) {
            removeKeyList.add("motcha_firstAccountType");
            removeKeyList.add(CATEGORY_PBX_ACCOUNT);
        } else if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.CLOUD_CHAT)) {
            removeKeyList.add("motcha_firstAccountType");
        }

        if (PackageUtils.isMelriNorApp()) {
            removeKeyList.add("motchaServerTimeout");
            removeKeyList.add(CATEGORY_FAX_SETTINGS);
        }

        for (String key : removeKeyList) {
            Preference pref = findPreference(key);
            // A key that is not present gives null and is skipped.
            if (pref != null)
                getPreferenceScreen().removePreference(pref);
        }

        Preference pref = findPreference(CATEGORY_PBX_ACCOUNT);
        if (pref != null) {
            ChatPreferences chatPref = DranoRelApp.getChatPreferences();
            // The PBX category stays visible but is disabled once SMS authentication has succeeded
            // and migration has not yet happened.
            if (chatPref.getSmsAuthSuccess() && !chatPref.isMigrated())
                pref.setEnabled(false);
        }

        Preference firstAccountRef = findPreference("motcha_firstAccountType");
        if (firstAccountRef != null) {
            // The title is formatted only after the removals, so nothing is done when this
            // preference was removed above.
            firstAccountRef.setTitle(getString(firstAccountRef.getTitleRes(), appName));
        }

        ListPreference serverSelectPref = (ListPreference) findPreference("motchaServerSelect");
        if (serverSelectPref != null) {
            // Names become the displayed entries and keys become the stored values, built in the
            // same order, so index i in both arrays belongs to the same ServerSelect.
            List<MotSettings.MotCha.ServerSelect> serverSelectList = MotSettings.MotCha.ServerSelect.getSelectableList();
            CharSequence[] serverNames = new CharSequence[serverSelectList.size()];
            CharSequence[] serverNumbers = new CharSequence[serverSelectList.size()];
            for (int i = 0; i < serverSelectList.size(); i++) {
                MotSettings.MotCha.ServerSelect ss = serverSelectList.get(i);
                serverNames[i] = ss.getServerName();
                serverNumbers[i] = ss.getKey();
            }

            serverSelectPref.setEntries(serverNames);
            serverSelectPref.setEntryValues(serverNumbers);
        }

        Preference motchaServerPref = findPreference("motchaServer");
        if (motchaServerPref != null) {
            motchaServerPref
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            String url = newValue.toString();
                            // An empty value is stored without validation, which lets the user
                            // clear the address.
                            if (TextUtils.isEmpty(url))
                                return true;

                            boolean isChange = false;
                            try {
                                StringBuilder sb = new StringBuilder();
                                if (!url.startsWith("https://") && !url.startsWith("http://"))
                                    sb.append("https").append("://");
                                sb.append(url);
                                url = sb.toString();

                                // URI.create throws IllegalArgumentException on a syntax error.
                                // That exception is caught below and the input is treated as
                                // invalid, like a URI without a host.
                                URI uri = URI.create(url);
                                if (uri != null && !TextUtils.isEmpty(uri.getHost()))
                                    isChange = true;
                            } catch (Exception e) {
                                LogUtils.put("SIP", "set ChatServer[" + url + "] error: " + e);
                            }

                            if (!isChange) {
                                DranoRelApp
                                        .showCustomToast(
                                                getString(
                                                        R.string.errmsg_invalid_value,
                                                        getString(R.string.settings_motchaServer)),
                                                Toast.LENGTH_LONG);
                            }

                            // Returning false leaves the previously stored address unchanged.
                            return isChange;
                        }
                    });
        }

        // The pref variable is reused here. If isMelriNorApp removed this preference earlier, the
        // lookup gives null and the block is skipped.
        pref = findPreference("motchaServerTimeout");
        if (pref != null) {
            if (PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU)) {

                PreferenceScreen root = getPreferenceScreen();
                if (root != null)
                    root.removePreference(pref);

            } else {
                // Attaches a range check with bounds 20 and 120. The lower bound matches the "20"
                // fallback used in updateSummaries.
                pref.setOnPreferenceChangeListener(new MotSettings.CheckValueRangeListener(20, 120));
            }
        }
    }

    @Override
    public void updateSummaries() {
        SharedPreferences prefs = MotSettings.getSharedPreferences();

        fillListSummary("motchaServerSelect", MotSettings.MotCha.getDefaultServerSelect().getKey());
        fill("motchaServer", MotSettings.MotCha.getServerAddress());
        // "20" is shown when no timeout has been stored yet.
        fill("motchaServerTimeout",
                prefs.getString("motchaServerTimeout", String.valueOf(20)));

        fillListSummary("motcha_firstAccountType", MotSettings.MotCha.DEFAULT_FIRST_ACCOUNT_TYPE);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key == null)
            return;

        // The three keys are written as empty strings rather than removed, and apply writes them
        // to the default SharedPreferences asynchronously.
        if (key.equals("motchaServerSelect")) {
            // サーバーセレクトが変更された場合はサービス接続の各種情報をクリアする
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("main_number", "").putString("extension_number", "")
                    .putString("passno", "").apply();
        }

        if (key.equals("motchaServer") || key.equals("motchaServerSelect")) {
            // Both server keys show the same toast, so a change of selection shows it as well as
            // clearing the fields above.
            DranoRelApp.showCustomToast(R.string.msg_after_setting, Toast.LENGTH_LONG);
        }

        // Base handling runs last, after the clearing and the toast.
        super.onSharedPreferenceChanged(prefs, key);
    }
}

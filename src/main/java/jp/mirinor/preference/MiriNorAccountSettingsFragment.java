/*
 * Shows the account preference screen, masks the password summary and lets the user fill in the
 * account by scanning a QR code. A click on the scan item first checks the camera permissions,
 * then starts the reader. The reader's result comes back through onActivityResult, which decodes
 * the payload in importQrData and reports success or failure in a dialog. Only one dialog is held
 * in mDialog at a time, and a visible one is dismissed before it is replaced. While the fragment
 * is started, it listens to the shared settings and calls loginCheckAsync when any of the four
 * account keys changes.
 */
package jp.mirinor.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jp.garlerix.ExtAppUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.mirinor.utils.MiriNorCloudUtils;

@SuppressWarnings("deprecation")
public class MiriNorAccountSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Key of the scan item in R.xml.preferences_account; if no item has this key, no click
     * listener is set.
     */
    private static final String PREF_READ_QRCODE = "settings_readPhoneConfigQrcode";
    private static final int REQUEST_READ_QRCODE = 1;
    private static final int REQUEST_READ_QRCODE_PERMISSIONS = 1;

    /**
     * The one dialog this fragment shows, either the permission rationale or the scan result; it
     * is null until a dialog is first shown.
     */
    private AlertDialog mDialog = null;

    public static MiriNorAccountSettingsFragment newInstance() {
        MiriNorAccountSettingsFragment fragment = new MiriNorAccountSettingsFragment();
        // An empty argument bundle is set so that getArguments() returns a bundle rather than
        // null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // Loads the XML at the requested root key s; the summary and input-type setup below act on
        // the items this call creates, so they must come after it.
        setPreferencesFromResource(R.xml.preferences_account, s);
        setSummaryProviders();
        PreferenceXUtils.setEditTextInputType(MiriNorAccountSettingsFragment.this,
                "smnar_cloud_url", InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(MiriNorAccountSettingsFragment.this,
                "smnar_clientCd", InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(MiriNorAccountSettingsFragment.this,
                "smnar_email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        PreferenceXUtils.setEditTextInputType(MiriNorAccountSettingsFragment.this,
                "smnar_pwd", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Preference pref = findPreference(PREF_READ_QRCODE);
        if (null != pref) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The Pair's first value tells whether the camera permissions are granted;
                    // when they are not, its second value may hold a rationale dialog to show, or
                    // may be null.
                    Pair<Boolean, AlertDialog> result = PermissionUtils.checkAndRequestPermissions(getActivity(),
                            PermissionUtils.getCameraRequiredPermissions(),
                            R.string.permission_rationale_read_qrcode,
                            REQUEST_READ_QRCODE_PERMISSIONS, true);
                    if (result.first) { // ## 許可状態
                        // Starts the reader with REQUEST_READ_QRCODE so that its result arrives in
                        // onActivityResult below.
                        DranoRelApp.startQrReader(MiriNorAccountSettingsFragment.this, REQUEST_READ_QRCODE,
                                getString(R.string.msg_readPhoneConfigQrcode),
                                false);
                    } else if (null != result.second) {
                        // Dismissing the old dialog first keeps dialogs from stacking and leaves
                        // no unreferenced dialog on screen.
                        if (null != mDialog && mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        mDialog = result.second;
                        mDialog.show();
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and a cancelled scan are ignored, so no message is shown for them.
        if (requestCode == REQUEST_READ_QRCODE && resultCode == Activity.RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
            // A null parse result gives a null payload, which importQrData turns into the failure
            // message.
            String qrcode = (null != result) ? result.getContents() : null;
            boolean res = importQrData(qrcode);
            int msgId = res ? R.string.msg_readPhoneConfigQrcode_success :
                    R.string.msg_readPhoneConfigQrcode_failed;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.settings_readPhoneConfigQrcode)
                    .setMessage(msgId)
                    .setPositiveButton(R.string.ok, null);
            if (null != mDialog && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = builder.create();
            mDialog.show();
        }
    }

    /**
     * Returns true only after every check passes and both settings calls have run; any failed
     * check returns false before anything is written.
     */
    private boolean importQrData(String qrData) {
        // decrypt returns null on error, so a payload that is not encrypted falls through to the
        // Base64 attempt below.
        String data = MiriNorCloudUtils.Encrypt.decrypt(qrData);
        if (TextUtils.isEmpty(data)) {
            try {
                // A Base64 error is only logged; data stays empty, so the next check returns
                // false.
                data = new String(Base64.decode(qrData, Base64.DEFAULT));
            } catch (Exception e) {
                LogUtils.put(null, "Base64 decode error: " + e);
            }
        }

        if (TextUtils.isEmpty(data)) {
            return false;
        }

        // Example: eight lines A, srv, C01, user, p, q, r and s give server srv, client code C01
        // and account user, and p to s go to importSettings; seven lines fail, and lines past the
        // eighth are ignored.
        String[] values = data.split("\n");
        if (8 > values.length) {
            return false;
        }

        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }

        boolean valid = !TextUtils.isEmpty(values[0]);
        if (!valid) {
            return false;
        }

        String server = values[1];
        String clientCode = values[2];
        String account = values[3];

        valid = !TextUtils.isEmpty(server) &&
                !TextUtils.isEmpty(clientCode) &&
                !TextUtils.isEmpty(account);
        if (!valid) {
            return false;
        }

        // The account is written before the other settings, and neither call runs unless every
        // check above has passed.
        MotSettings.MySeminer.setAccount(server, clientCode, account);
        ExtAppUtils.AutoConfig.importSettings(values[4], null, null,
                null, values[5], values[6], values[7],
                null, null, null, null, null,
                null, null, null, null, null, null);
        return true;
    }

    private void setSummaryProviders() {
        // ## パスワード
        Preference pref = findPreference("smnar_pwd");
        if (null != pref) {
            pref.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    // Shows one asterisk per character, so a 6-character password reads ******,
                    // and shows the not_set text when the value is empty; the summary never
                    // contains the value itself.
                    StringBuilder summary = new StringBuilder();
                    String value = ((EditTextPreference) preference).getText();
                    if (TextUtils.isEmpty(value)) {
                        summary.append(getString(R.string.not_set));
                    } else {
                        for (int i = 0; i < value.length(); i++) {
                            summary.append("*");
                        }
                    }
                    return summary.toString();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Index 2 of the current theme's CustomTheme attributes is used as the argument of the
        // settings title format; the TypedArray is recycled right after use.
        TypedArray a = context.obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
        String title = context.getString(R.string.settings_title, a.getString(2));
        a.recycle();
        //noinspection ConstantConditions
        getActivity().setTitle(title);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listening only between onStart and onStop means edits made while the fragment is stopped
        // trigger no call; the register and unregister calls must stay paired.
        MotSettings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MotSettings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, which Android sends when the preferences are cleared, is ignored.
        if (null == key) {
            return;
        }
        // Only the four account keys set up in onCreatePreferences call loginCheckAsync; any other
        // key is ignored.
        switch (key) {
            case "smnar_cloud_url":
            case "smnar_clientCd":
            case "smnar_email":
            case "smnar_pwd":
                MiriNorCloudUtils.loginCheckAsync();
                break;
        }
    }
}

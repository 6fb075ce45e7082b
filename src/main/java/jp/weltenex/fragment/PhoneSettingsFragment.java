/*
 * Builds the transceiver phone-account preference screen and ties its entries to stored settings
 * in MotSettings. initScreen sets the input type of the account text fields, masks the password
 * summary and adds listeners. The enable checkbox switches the account section on or off. A port
 * value of "0" opens a manual-entry dialog. The QR entry checks camera permission, starts the
 * reader, and onActivityResult imports the scanned text and reports the outcome. Every dialog
 * passes through mDialog, so a showing dialog is closed before the next one takes its place.
 */
package jp.weltenex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PermissionUtils;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PhoneSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.dranorel.sipua.ui.InstantAutoCompleteTextView;

public class PhoneSettingsFragment extends BasePreferenceXFragment {
    private static final String PREF_ACCOUNT_SETTINGS = "phoneSettings_account";
    private static final String PREF_READ_QRCODE = "readConfigQrcode";

    /**
     * Goes to startQrReader and comes back in onActivityResult. It can share the value 1 with the
     * permission request code because the two codes arrive through different callbacks.
     */
    private static final int REQUEST_READ_QRCODE = 1;

    private static final int REQUEST_READ_QRCODE_PERMISSIONS = 1;

    /**
     * Holds the last dialog this fragment showed: the permission rationale, the port entry dialog
     * or the QR import result. It is reused so that only one of them stays on screen.
     */
    private AlertDialog mDialog = null;

    /**
     * Packs the layout resource, the title and the root key into arguments for the base class. The
     * root key uses the argument name that PreferenceFragmentCompat reads, so a non-null key shows
     * only that nested screen.
     */
    public static PhoneSettingsFragment newInstance(String key) {
        PhoneSettingsFragment fragment = new PhoneSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("layoutFileResId", R.xml.transceiver_preferences_phone);
        args.putString("title", DranoRelApp.getUIString(R.string.transceiver_settings_title_phoneAccount));
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void initScreen() {
        setSummaryProviders();

        PreferenceXUtils.setEditTextInputType(this,
                "transceiver_acc_tenantCode",
                InputType.TYPE_CLASS_NUMBER, 4);
        PreferenceXUtils.setEditTextInputType(this,
                "transceiver_acc_userName",
                InputType.TYPE_CLASS_PHONE);
        PreferenceXUtils.setEditTextInputType(this,
                "transceiver_acc_server",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        PreferenceXUtils.setEditTextInputType(this,
                "transceiver_acc_password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Preference preferenceReadQrcode = findPreference(PREF_READ_QRCODE);
        if (preferenceReadQrcode != null) {
            preferenceReadQrcode.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The raw Pair holds a Boolean first, true when the camera permissions are
                    // already granted. When they are not, second may hold a dialog to show.
                    Pair pair = PermissionUtils.checkAndRequestPermissions(
                            getActivity(), PermissionUtils.getCameraRequiredPermissions(),
                            R.string.permission_rationale_read_qrcode, REQUEST_READ_QRCODE_PERMISSIONS, true);
                    boolean perm_check_result = (Boolean) pair.first;
                    if (perm_check_result) {
                        DranoRelApp.startQrReader(PhoneSettingsFragment.this, REQUEST_READ_QRCODE,
                                getString(R.string.msg_readPhoneConfigQrcode), false);
                    } else {
                        if (pair.second != null) {
                            // The old dialog is dismissed before the reference is overwritten, so
                            // it is not left open with nothing tracking it.
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            mDialog = (AlertDialog) pair.second;
                            mDialog.show();
                        }
                    }
                    // Returning false leaves the click unconsumed, so the preference's default
                    // click handling still runs after the scanner starts or the dialog shows.
                    return false;
                }
            });
        }

        CheckBoxPreference enablePreference =
                (CheckBoxPreference) findPreference("transceiver_acc_enable");
        if (enablePreference != null) {
            enablePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Makes the account section follow the checkbox's new value. Returning true
                    // lets the checkbox save that value.
                    Preference pref = findPreference(PREF_ACCOUNT_SETTINGS);
                    if (pref != null) {
                        pref.setEnabled((boolean) newValue);
                    }
                    return true;
                }
            });
        }

        Preference portPreference =
                findPreference("transceiver_acc_sipPort");
        if (portPreference != null) {
            portPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // "0" asks for a manual port. The value stored before the dialog opens is kept
                    // in current_port, so cancelling can write it back.
                    if ("0".equals(newValue)) {
                        final String current_port =
                                String.valueOf(MotSettings.Phone.Transceiver.getSipPort());
                        EditText portEdit = new InstantAutoCompleteTextView(getActivity(), null);
                        portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.settings_port)
                                .setView(portEdit)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                    String port_str = portEdit.getText().toString();
                                    final String SIP_PORT_REGEX = "^[1-9]\\d*$";
                                    // The tests short-circuit in order. An empty string or "0123"
                                    // fails the regex. "123456789012" passes the regex but is
                                    // stopped by the length test before Integer.valueOf could
                                    // overflow. "70000" passes both and then exceeds 65535. Each
                                    // of these cases falls back to DEFAULT_PORT_SIP, while "5070"
                                    // is saved as typed.
                                    if ( (!port_str.matches(SIP_PORT_REGEX))
                                            || port_str.length() > 5
                                            || (Integer.valueOf(port_str).intValue() > 65535)) {
                                        port_str = MotSettings.Phone.DEFAULT_PORT_SIP;
                                    }
                                    MotSettings.Phone.Transceiver.setSipPortManual(
                                            Integer.parseInt(port_str));
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // cancel() rather than dismiss(), so the Cancel button
                                        // runs the same OnCancelListener as back or an outside
                                        // tap.
                                        dialog.cancel();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        MotSettings.Phone.Transceiver.setSipPortManual(
                                                Integer.parseInt(current_port));
                                    }
                                })
                                .setCancelable(true);
                        // The previous dialog is cancelled rather than dismissed. If it was
                        // another port dialog, its cancel listener still runs and writes back the
                        // port it saved.
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.cancel();
                        }
                        mDialog = alertBuilder.show();
                    } else {
                        // Any choice other than "0" stores DEFAULT_PORT_SIP as the manual port,
                        // whatever newValue holds.
                        MotSettings.Phone.Transceiver.setSipPortManual(
                                Integer.valueOf(MotSettings.Phone.DEFAULT_PORT_SIP));
                    }
                    // true is returned even for "0", so the preference keeps the "0" choice while
                    // the dialog decides the actual port.
                    return true;
                }
            });
        }
    }

    /**
     * The password summary shows one asterisk per character, so "abc" becomes "***". A null or
     * empty password shows the not_set string instead.
     */
    private void setSummaryProviders() {
        Preference prefPassword = findPreference("transceiver_acc_password");
        if (prefPassword != null) {
            prefPassword.setSummaryProvider(preference -> {
                StringBuilder builder = new StringBuilder();
                String rawText = ((EditTextPreference) preference).getText();
                if (TextUtils.isEmpty(rawText)) {
                    builder.append(getString(R.string.not_set));
                } else {
                    for (int i = 0; i < rawText.length(); i++) {
                        builder.append("*");
                    }
                }
                return builder.toString();
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The checkbox listener only reacts to changes. Each time the screen starts, the account
        // section's enabled state is therefore read back from the stored setting.
        getActivity().setTitle(R.string.transceiver_settings_title_phoneAccount);
        Preference preferenceAccount = findPreference(PREF_ACCOUNT_SETTINGS);
        if (preferenceAccount != null) {
            preferenceAccount.setEnabled(MotSettings.Phone.Transceiver.isAccountEnable());
        }
    }

    @Override
    protected void updateSummaries() {
        // The domain is read from the current theme's CustomTheme attributes. The TypedArray is
        // recycled right after the reads.
        TypedArray a = getActivity().obtainStyledAttributes(GlobalParam.getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme);
        String tenantCode = a.getString(2);
        String domain = a.getString(405);
        a.recycle();

        final MotSettings.Phone.AccountType type = MotSettings.Phone.AccountType.TRANSCEIVER;
        // The domain-formatted text is shown when no tenant code is stored. A stored non-empty
        // code is shown as it is.
        String summary = getString(R.string.settings_tenantCode2, domain);
        tenantCode = MotSettings.Phone.Transceiver.getTenantCode();
        if (!TextUtils.isEmpty(tenantCode)) {
            fill(type.getKey_tenantCode(), tenantCode);
        } else {
            fill(type.getKey_tenantCode(), summary);
        }

        fill(type.getKey_sipPort(), String.valueOf(MotSettings.Phone.Transceiver.getSipPort()));

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful return from the QR reader is handled. A cancelled scan shows nothing.
        if (requestCode == REQUEST_READ_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {
                IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, intent);
                // A missing scan result gives null data. importQrData's boolean then picks the
                // success or failure message.
                String data = (scanResult == null) ? null : scanResult.getContents();
                boolean result = PhoneSettings.importQrData(data);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                int resultResId = result ? R.string.msg_readPhoneConfigQrcode_success
                        : R.string.msg_readPhoneConfigQrcode_failed;
                alertBuilder.setTitle(R.string.settings_readPhoneConfigQrcode)
                        .setMessage(resultResId)
                        .setPositiveButton(R.string.ok, null);
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                mDialog = alertBuilder.create();
                mDialog.show();
            }
        }
    }

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);
        final Fragment f =
                PhoneSettingsFragment.newInstance(preferenceScreen.getKey());
        // A copy of this fragment's arguments replaces the ones newInstance built. The new fragment keeps
        // this one's layout and title, with only the root key changed.
        Bundle args = new Bundle(getArguments());
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        f.setArguments(args);
        // The key is also passed to changeFragment along with the new fragment.
        changeFragment(f, preferenceScreen.getKey());
    }
}

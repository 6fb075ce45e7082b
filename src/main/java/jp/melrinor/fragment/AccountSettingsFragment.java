/*
 * Shows the account settings screen for the cloud service and checks the account whenever it
 * changes. onCreatePreferences inflates the preference XML, masks the password summary with
 * asterisks, sets input types and links the terms item to MelriNorUtils.getProductTerms. Between
 * onStart and onStop the fragment listens to the shared preferences. A change to the cloud URL,
 * email or password starts an asynchronous login check, and its result is shown as a success or
 * failure toast.
 */
package jp.melrinor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.PreferenceXUtils;
import jp.melrinor.MelriNorUtils;
import jp.melrinor.data.MemberInfo;

/**
 * アカウント設定画面
 */
public class AccountSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    // 商品利用規約表示
    private static final String PREF_SHOW_TERMS = "rsvchk_show_product_terms";

    public static AccountSettingsFragment newInstance() {
        AccountSettingsFragment fragment = new AccountSettingsFragment();
        Bundle args = new Bundle();
        // An empty Bundle is still set, so getArguments() returns a non-null value even though
        // nothing is stored in it.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must run first: setSummaryProviders and the findPreference calls below only find
        // preferences once this XML has been inflated.
        setPreferencesFromResource(R.xml.preferences_account, rootKey);

        // SummaryProvider設定
        setSummaryProviders();

        // 各項目InputType設定
        PreferenceXUtils.setEditTextInputType(this, "rsvchk_cloud_url", InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(this, "rsvchk_account_email", InputType.TYPE_CLASS_TEXT);
        // The class and password-variation flags are combined so the password field is marked as a
        // password input.
        PreferenceXUtils.setEditTextInputType(this, "rsvchk_account_pwd", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        Preference showTermsPreference = findPreference(PREF_SHOW_TERMS);
        // The key may be missing from the XML, in which case no click handling is attached.
        if (showTermsPreference != null) {
            showTermsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    MelriNorUtils.getProductTerms();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    // SummaryProvider設定
    private void setSummaryProviders() {
        // パスワードはアスタリスク表示
        Preference pref = findPreference("rsvchk_account_pwd");
        if (pref != null) {
            pref.setSummaryProvider(new Preference.SummaryProvider() {
                @Override
                public CharSequence provideSummary(Preference preference) {
                    StringBuilder sb = new StringBuilder();

                    // The cast assumes the password key is an EditTextPreference; any other type
                    // would throw here.
                    String value = ((EditTextPreference) preference).getText();
                    if (TextUtils.isEmpty(value)) {
                        sb.append(getString(R.string.not_set));
                    } else {
                        // The summary has one asterisk per character, so a five-character password
                        // shows as "*****" and only its length is revealed.
                        for (int i = 0; i < value.length(); ++i) {
                            sb.append("*");
                        }
                    }
                    return sb.toString();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        getActivity().setTitle(R.string.rsvchk_settings_ttl_account);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so changes made while the fragment is stopped
        // start no login check.
        MotSettings.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        MotSettings.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // On newer Android versions, clearing the preferences calls this with a null key, which
        // has no account field to check.
        if (key == null) return;

        switch (key) {
            case "rsvchk_cloud_url":
            case "rsvchk_account_email":
            case "rsvchk_account_pwd":
                // アカウント変更時はログインチェック
                MelriNorUtils.loginCheckAsync(new ResultListener<MemberInfo>() {
                                                      @Override
                                                      public void onResultsSucceded(MemberInfo info) {
                                                          // A null result or one that fails isValid counts as
                                                          // a failed login.
                                                          if (info != null && info.isValid()) {
                                                              DranoRelApp.showCustomToast(R.string.msg_cloud_auth_succeeded, Toast.LENGTH_LONG);
                                                          } else {
                                                              DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                                                          }
                                                      }

                                                      @Override
                                                      public void onResultsFail(final Exception e) {
                                                          // Errors from the check show the same failure toast
                                                          // as a rejected login.
                                                          DranoRelApp.showCustomToast(R.string.msg_cloud_auth_failed, Toast.LENGTH_LONG);
                                                      }
                                                  }, getActivity()
                        , true);
                break;
        }
    }
}

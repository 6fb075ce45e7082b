/*
 * Builds the settings header screen and its nested screens as instances of this same class,
 * passing the layout resource, the title and the root screen key in the fragment arguments.
 * Navigating to a nested screen creates a new instance rooted at that screen and passes it to
 * changeFragment.
 */
package jp.mirinor.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceScreen;

import jp.dorleria.dialog.PrivacyPolicyDialog;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.preference.PreferenceXUtils;

public class MiriNorSettingsFragment extends BasePreferenceXFragment {

    private PrivacyPolicyDialog mPolicyDialog = null;
    private AlertDialog mDialog = null;

    public static MiriNorSettingsFragment newInstance() {
        // A null screen key roots the fragment at the top of the header XML.
        return newInstance(null);
    }

    public static MiriNorSettingsFragment newInstance(String screenKey) {
        MiriNorSettingsFragment fragment = new MiriNorSettingsFragment();
        Context context = DranoRelApp.getUIContext();
        Bundle args = new Bundle();
        int resId = R.xml.preferences_header;
        args.putInt("layoutFileResId", resId);
        // The title uses index 2 of the current theme's CustomTheme attributes as its format
        // argument, and the TypedArray is recycled once the title is built.
        TypedArray a = context.obtainStyledAttributes(GlobalParam.getThemeId(),
                jp.dranorel.sipua.R.styleable.CustomTheme);
        args.putString("title", context.getString(R.string.settings_title,
                a.getString(2)));
        // This is the androidx key that PreferenceFragmentCompat reads to choose which nested
        // screen to show as the root.
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", screenKey);
        fragment.setArguments(args);
        a.recycle();

        return fragment;
    }

    @Override
    public void onStop() {
        super.onStop();
        if ((mPolicyDialog != null) && mPolicyDialog.isShowing()) {
            mPolicyDialog.cancel();
        }
    }

    @Override
    protected void initScreen() {
        // Sets the keyboard type of the same four account fields as the account screen: plain text
        // for the URL and client code, an email keyboard, and a masked password.
        PreferenceXUtils.setEditTextInputType(this,
                "smnar_cloud_url",
                InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(this,
                "smnar_clientCd",
                InputType.TYPE_CLASS_TEXT);
        PreferenceXUtils.setEditTextInputType(this,
                "smnar_email",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        PreferenceXUtils.setEditTextInputType(this,
                "smnar_pwd",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public void onNavigateToScreen(PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);
        Fragment f = MiriNorSettingsFragment.newInstance(preferenceScreen.getKey());
        // The current arguments are copied so the layout and title carry over; only the root key
        // is replaced with the chosen screen's key, which is also passed to changeFragment.
        Bundle args = new Bundle(getArguments());
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        f.setArguments(args);
        changeFragment(f, preferenceScreen.getKey());
    }

    @Override
    protected void updateSummaries() {
    }
}

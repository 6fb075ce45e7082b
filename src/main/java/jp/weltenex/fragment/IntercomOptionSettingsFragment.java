/*
 * Preference screen for intercom options, set up by BasePreferenceXFragment from what newInstance
 * puts in the arguments: the preference XML, the title and the root key. onStart sets the activity
 * title each time the screen starts. The screen-setup and summary hooks are empty, so the
 * preferences appear as the XML defines them.
 */
package jp.weltenex.fragment;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;

public class IntercomOptionSettingsFragment extends BasePreferenceXFragment {

    /**
     * rootKey goes under PreferenceFragmentCompat's root-key argument, which picks the preference
     * subtree to show; null shows the whole hierarchy.
     */
    public static IntercomOptionSettingsFragment newInstance(String rootKey) {
        IntercomOptionSettingsFragment prefs = new IntercomOptionSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("layoutFileResId", R.xml.transceiver_preferences_intercom_option);
        args.putString("title", DranoRelApp.getUIString(R.string.transceiver_settings_title_intercomOption));
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        prefs.setArguments(args);
        return prefs;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so the title returns after the activity shows another screen.
        getActivity().setTitle(R.string.transceiver_settings_title_intercomOption);
    }

    /**
     * Left empty: the preferences need no setup beyond the XML.
     */
    @Override
    protected void initScreen() {
        // do nothing
    }

    /**
     * Left empty: summaries are not rewritten from current values.
     */
    @Override
    protected void updateSummaries() {
        // do nothing
    }
}

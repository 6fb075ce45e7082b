/*
 * Builds the codec preference screen at runtime: initScreen clears the screen and adds one
 * compression ListPreference per codec, in Codecs.getCodecList() order. Each preference is
 * persisted under its codec's key, so the stored choice comes back whenever the screen is rebuilt,
 * and each is linked back to its codec through setListPreference. BETA_OPUS is a constant true, so
 * the OPUS title always gets an asterisk and a final category shows the beta message.
 */
package jp.raldatec.preference;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceXFragment;
import jp.dranorel.codecs.Codec;
import jp.dranorel.codecs.Codecs;

public class CodecSettingsFragment extends BasePreferenceXFragment {

    private static final boolean BETA_OPUS = true;

    public static CodecSettingsFragment newInstance() {
        return newInstance(null);
    }

    private static CodecSettingsFragment newInstance(String rootKey) {
        CodecSettingsFragment fragment = new CodecSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("layoutFileResId", R.xml.preferences_codec);
        bundle.putString("title", DranoRelApp.getInstance().getString(R.string.codecs));
        bundle.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", rootKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void updateSummaries() {}

    @Override
    protected void initScreen() {
        // getView() can be null before the view exists, and the context menu is registered only
        // when the view is there.
        final View parent = getView();
        if (parent != null) {
            View lv = parent.findViewById(android.R.id.list);
            registerForContextMenu(lv);
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        FragmentActivity activity = getActivity();
        // Screen order follows the codec list order. removeAll drops anything added by the layout
        // or by an earlier call, so rebuilding does not duplicate entries.
        preferenceScreen.setOrderingAsAdded(true);
        preferenceScreen.removeAll();
        for (Codec codec: Codecs.getCodecList()) {
            ListPreference lp = new ListPreference(activity);
            lp.setEntries(R.array.compression_display_values);
            lp.setEntryValues(R.array.compression_values);

            String key = codec.key();
            lp.setKey(key);
            lp.setPersistent(true);
            // A failed codec stays listed but cannot be changed.
            lp.setEnabled(!codec.isFailed());
            lp.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());

            codec.setListPreference(lp);

            StringBuilder builder = new StringBuilder(codec.getTitle());
            // The asterisk points to the beta category added after the loop. The dialog title
            // keeps the plain name.
            if (BETA_OPUS) {
                if (codec.name().equals("OPUS")) {
                    builder.append("*");
                }
            }
            lp.setTitle(builder.toString());
            lp.setDialogTitle(codec.getTitle());
            preferenceScreen.addPreference(lp);
        }

        if (BETA_OPUS) {
            PreferenceCategory pc = new PreferenceCategory(activity);
            pc.setTitle(R.string.msg_codec_beta);
            preferenceScreen.addPreference(pc);
        }
    }
}

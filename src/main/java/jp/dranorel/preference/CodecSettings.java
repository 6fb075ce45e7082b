/*
 * Lists each codec from Codecs.getCodecList() as a ListPreference of compression choices, in the
 * vector's order, and lets the user reorder codecs through a long-press context menu. A move swaps
 * neighbours in the shared vector, saves the order through MotSettings.Phone.setCodecs, then
 * rebuilds the screen and its summaries. Tapping a codec initialises it. If it fails to load, it
 * is set to "never", marked failed and disabled.
 */
package jp.dranorel.preference;

import android.app.Activity;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.Vector;

import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;
import jp.dranorel.codecs.Codec;
import jp.dranorel.codecs.Codecs;

public class CodecSettings extends BasePreferenceFragment {
    /**
     * OPUS コーデックをベータ版として表示する.
     */
    private static final boolean BETA_OPUS = true;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        addPreferencesFromResource(R.xml.preferences_codec);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            // The context menu is attached to the list view here and detached in onDestroyView.
            registerForContextMenu(view.findViewById(android.R.id.list));
        }

        // The screen is rebuilt each time the view is created. removeAll in initScreen drops
        // whatever the XML added.
        initScreen();

        return view;
    }

    private void initScreen() {
        PreferenceScreen root = getPreferenceScreen();
        Activity act = getActivity();
        // Keeping add order makes each row position equal its codec's index in the vector, which
        // onContextItemSelected relies on.
        root.setOrderingAsAdded(true);
        root.removeAll();

        Vector<Codec> codecs = Codecs.getCodecList();

        for (Codec cd : codecs) {
            ListPreference pref = new ListPreference(act);

            pref.setEntries(R.array.compression_display_values);
            pref.setEntryValues(R.array.compression_values);

            pref.setKey(cd.key());
            pref.setPersistent(true);
            // A codec already marked failed starts disabled.
            pref.setEnabled(!cd.isFailed());
            cd.setListPreference(pref);
            StringBuilder sb = new StringBuilder(cd.getTitle());
            // The asterisk on OPUS refers to the beta note category added after the list.
            if (BETA_OPUS && cd.name().equals("OPUS")) {
                sb.append("*");
            }
            pref.setTitle(sb.toString());
            pref.setDialogTitle(cd.getTitle());
            root.addPreference(pref);
        }

        // The category is added after every codec, so it never shifts codec positions.
        if (BETA_OPUS) {
            PreferenceCategory beta = new PreferenceCategory(act);
            beta.setTitle(R.string.msg_codec_beta);
            root.addPreference(beta);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.codecs);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        View view = getView();
        if (view != null) {
            unregisterForContextMenu(view.findViewById(android.R.id.list));
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.codecs_move);
        getActivity().getMenuInflater().inflate(R.menu.fragment_codec_settings, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Vector<Codec> codecs = Codecs.getCodecList();
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // Example: in [A,B,C], moving up at position 2 gives [A,C,B]. Moving the first item up or
        // the last item down returns early, without saving or rebuilding.
        int position = info.position;

        Codec cr, cr2;
        cr = codecs.elementAt(position);

        switch (item.getItemId()) {
            case R.id.menu_moveup:
                if (position == 0)
                    return super.onContextItemSelected(item);
                cr2 = codecs.elementAt(position - 1);
                codecs.set(position - 1, cr);
                codecs.set(position, cr2);
                break;

            case R.id.menu_movedown:
                if (position == codecs.size() - 1)
                    return super.onContextItemSelected(item);
                cr2 = codecs.elementAt(position + 1);
                codecs.set(position + 1, cr);
                codecs.set(position, cr2);
                break;

            default:
        }

        // Any other menu item also reaches this point, saving and rebuilding with the order
        // unchanged.
        MotSettings.Phone.setCodecs(codecs);
        initScreen();
        updateSummaries();

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Vector<Codec> codecs = Codecs.getCodecList();
        ListPreference pref = (ListPreference) preference;
        for (Codec cd : codecs) {
            if (cd.key().equals(pref.getKey())) {
                // Initialisation is tried again on each tap of the codec whose key matches.
                cd.init();
                if (!cd.isLoaded()) {
                    pref.setValue("never");
                    cd.fail();
                    pref.setEnabled(false);
                    pref.setSummary(pref.getEntry());
                    // Closes the choice dialog if it is already open, so a codec that cannot load
                    // cannot be picked.
                    if (pref.getDialog() != null)
                        pref.getDialog().dismiss();
                }
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void updateSummaries() {
        PreferenceScreen root = getPreferenceScreen();
        int n = root.getPreferenceCount();
        for (int i = 0; i < n; i++) {
            Preference p = root.getPreference(i);
            // The type check skips the beta category, which has no entries.
            if (p instanceof ListPreference) {
                ListPreference pref = (ListPreference) p;
                pref.setSummary(pref.getEntry());
            }
        }
    }
}

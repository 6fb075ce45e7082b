/*
 * Shows the fax settings from R.xml.preferences_motfax, titles the activity with settings_motFax
 * formatted with a themed string, and fills the SMTP server, port and user summaries from
 * MotSettings.Fax on each resume.
 */
package jp.dranorel.preference;

import android.content.res.TypedArray;
import android.os.Bundle;

import jp.dranorel.R;
import jp.dranorel.activity.BasePreferenceFragment;

public class FaxSettings extends BasePreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_motfax);
        initScreen();
    }

    @Override
    public void onStart() {
        super.onStart();
        // With a null attribute set, the CustomTheme values come from the activity's theme. The
        // array is recycled as soon as the title string has been read.
        TypedArray array = getActivity().obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);
        getActivity().setTitle(getString(R.string.settings_motFax, array.getString(245)));
        array.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSummaries();
    }

    @Override
    public void updateSummaries() {
        fill("fax_smtpServer", MotSettings.Fax.getSmtpServer());
        // The SMTP port is converted to text for the summary.
        fill("fax_smtpServerPort", String.valueOf(MotSettings.Fax.getSmtpPort()));
        fill("fax_smtpUserId", MotSettings.Fax.getSmtpUserId());
    }

    private void initScreen() {
    }
}

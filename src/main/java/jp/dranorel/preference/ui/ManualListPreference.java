/*
 * List preference for picking a hardware key. When its dialog closes with a positive result and
 * the stored value is empty, a second dialog waits for a key press and stores that key code as the
 * value. Numeric stored values are treated as key codes and shown by their HKKeyCodeMap name,
 * while other values are looked up among the entries. Cancelling the key dialog restores the
 * default value.
 */
package jp.dranorel.preference.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Settings;

public class ManualListPreference extends ListPreference {
    private final static String androidns = "http://schemas.android.com/apk/res/android";
    private final String MANUAL_DLG_MSG;
    private final String DEFAULT_VALUE;
    private AlertDialog dialog = null;

    public ManualListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reads the message resource from the app-namespace attribute selectKeyDialogMessage and
        // the raw android:defaultValue string, both used by init.
        MANUAL_DLG_MSG = context.getString(attrs.getAttributeResourceValue(
                DranoRelApp.APP_NAMESPACE, "selectKeyDialogMessage", 0));
        DEFAULT_VALUE = attrs.getAttributeValue(androidns, "defaultValue");
        init();
    }

    private void init() {
        final SharedPreferences pref = MotSettings.getSharedPreferences();
        dialog = new AlertDialog.Builder(getContext())
                .setTitle(getDialogTitle())
                .setMessage(MANUAL_DLG_MSG)
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                setValue(DEFAULT_VALUE);
                                pref.edit()
                                        .putString(getKey(), DEFAULT_VALUE)
                                        .apply();
                            }
                        }).create();

        // Consumes every key event. Only a key-up whose code is at most the map's maximum and is
        // not HOME is saved, as a decimal string; the summary is then recomputed and the dialog
        // closes.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode <= Settings.HKKeyCodeMap.getMaxKeyCode() &&
                        keyCode != Settings.HKKeyCodeMap.KEYCODE_HOME.getKeyCode()) {
                    pref.edit()
                            .putString(getKey(), keyCode + "")
                            .apply();
                    setSummary(null);
                    dialog.cancel();
                }
                return true;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The key dialog opens only when a positive result leaves an empty stored string.
        if (positiveResult && MotSettings.getSharedPreferences()
                .getString(getKey(), DEFAULT_VALUE).length() <= 0)
            dialog.show();
    }

    @Override
    public int findIndexOfValue(String value) {
        // An all-digit value is a captured key code rather than an entry value. It is looked up as
        // the empty string, so it matches the entry whose value is empty.
        String lookup = value.matches("^\\d+$") ? "" : value;
        return super.findIndexOfValue(lookup);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // A non-null summary is used as given. Null rebuilds it from the stored value: "24" shows
        // the map name for key code 24, any other value shows its matching entry, and an unknown
        // value leaves the summary unchanged.
        if (summary != null) {
            super.setSummary(summary);
            return;
        }

        String value = MotSettings.getSharedPreferences()
                .getString(getKey(), DEFAULT_VALUE);
        if (value.matches("^\\d+$"))
            super.setSummary(Settings.HKKeyCodeMap.valueOf(Integer.valueOf(value).intValue()).getName());
        else {
            int index = findIndexOfValue(value);
            if (index >= 0) super.setSummary(getEntries()[index]);
        }
    }
}

/*
 * Lets the user tick several entries in a dialog and stores each tick as its own boolean in the
 * app's shared preferences, keyed by the entry value. When the dialog is built, the stored
 * booleans are read into mChecked, and clicks update that array. On a positive close, every value
 * is written back in one apply(). The preference itself persists nothing.
 */
package jp.dranorel.preference.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import jp.dranorel.preference.MotSettings;

/**
 * A list with several choices. Each entry value is the key of a boolean preference, which is true
 * while that entry is chosen (e.g. "attendance_punchInNoticeDoW_2" for Monday).
 */
public class MultiSelectListPreference extends ListPreference {
    /**
     * One flag per entry value, rebuilt each time the dialog opens; null until the first dialog is
     * built.
     */
    private boolean[] mChecked;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The choices live in the per-value booleans, not under this preference's own key.
        setPersistent(false);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] values = getEntryValues();
        SharedPreferences prefs = MotSettings.getSharedPreferences();
        mChecked = new boolean[values.length];
        // A key that was never stored reads as false, so on first use the dialog opens with
        // nothing ticked.
        for (int i = 0; i < values.length; i++) {
            mChecked[i] = prefs.getBoolean(values[i].toString(), false);
        }
        builder.setMultiChoiceItems(entries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                mChecked[which] = isChecked;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // A cancel, or a close before any dialog was built, leaves every stored boolean as it was.
        if (!positiveResult || mChecked == null) {
            return;
        }
        CharSequence[] values = getEntryValues();
        SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
        // Both bounds are checked so that entry values changed since the dialog opened cannot
        // overrun mChecked.
        for (int i = 0; i < values.length && i < mChecked.length; i++) {
            editor.putBoolean(values[i].toString(), mChecked[i]);
        }
        editor.apply();
    }
}

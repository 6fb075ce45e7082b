/*
 * Helpers for androidx preference screens. One configures the EditText behind an
 * EditTextPreference. The other is a change listener that rejects integer text outside a range and
 * tells the user with a toast.
 */
package jp.dranorel.preference;

import android.text.InputFilter;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public class PreferenceXUtils {
    public static void setEditTextInputType(PreferenceFragmentCompat preferenceFragmentX,
                                            String key, final int type) {
        // Passing -1 leaves the field without a length filter.
        setEditTextInputType(preferenceFragmentX, key, type, -1);
    }

    public static void setEditTextInputType(PreferenceFragmentCompat preferenceFragmentX,
                                            String key, final int type, final int maxLength) {
        // An absent key is a silent no-op; a preference of another type under the key throws
        // ClassCastException.
        EditTextPreference pref = (EditTextPreference) preferenceFragmentX.findPreference(key);

        if (pref != null) {
            // The listener runs each time the dialog binds its EditText, so the type and filter
            // are applied on every open. setFilters replaces any existing filters, and a maxLength
            // of 0 or less leaves them as they are.
            pref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(@NonNull EditText editText) {
                    editText.setInputType(type);
                    if (maxLength > 0) {
                        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                    }
                }
            });
        }
    }

    // 入力値の範囲チェック用のリスナ
    public static class CheckValueRangeListener implements Preference.OnPreferenceChangeListener {
        public CheckValueRangeListener(int min, int max) {
            this.minVal = min;
            this.maxVal = max;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean result = true;
            if (!checkPeriodValue((String)newValue, this.minVal, this.maxVal)) {
                // 範囲外の値を指定された場合は設定しない
                return false;
            }
            return result;
        }
        private boolean checkPeriodValue(String valStr, int min, int max) {
            boolean result = true;
            // Empty input and numbers with a leading zero are refused: 05 and 00 fail, while 0
            // alone is parsed and range-checked.
            if (TextUtils.isEmpty(valStr) || (valStr.startsWith("0") && valStr.length() > 1)) {
                result = false;
            } else {
                try {
                    int val = Integer.parseInt(valStr);
                    // Passing Integer.MIN_VALUE or Integer.MAX_VALUE as a bound switches that side
                    // off. With min 1 and max 60, 60 passes and 61 and -3 fail. Inputs like 1.5,
                    // or text beyond int range, fail in parseInt.
                    if (min != Integer.MIN_VALUE && val < min) {
                        result = false;
                    }
                    if (max != Integer.MAX_VALUE && val > max) {
                        result = false;
                    }
                } catch(NumberFormatException e) {
                    result = false;
                }
            }
            // Every rejection shows help_period filled with min and max, whichever check failed.
            if (!result) {
                DranoRelApp.showCustomToast(DranoRelApp.getInstance().getString(R.string.help_period, min, max), Toast.LENGTH_SHORT);
            }
            return result;
        }

        private int minVal;
        private int maxVal;
    }

}

package jp.dranorel.sipua.ui;

import android.content.SharedPreferences;

import jp.dranorel.preference.MotSettings;

/**
 * Records the calls placed over the mobile network (PSTN) from the app.
 */
public class CallerNew {

    private static final String KEY_PSTN_CALLED_NUMBER = "pstn_called_number";
    private static final String KEY_PSTN_CALLED_TIME = "pstn_called_time";
    private static final String KEY_PSTN_CALLED_FORCED = "pstn_called_forced";

    /**
     * Stores the last PSTN call: the number, the time (System.currentTimeMillis) and whether it
     * was forced onto the mobile network (CallUtils.forcePSTNCall) rather than chosen by the user.
     */
    public static void savePstnCalledStat(String number, long time, boolean forced) {
        SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
        editor.putString(KEY_PSTN_CALLED_NUMBER, number);
        editor.putLong(KEY_PSTN_CALLED_TIME, time);
        editor.putBoolean(KEY_PSTN_CALLED_FORCED, forced);
        editor.apply();
    }
}

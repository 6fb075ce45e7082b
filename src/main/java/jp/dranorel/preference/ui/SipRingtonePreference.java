package jp.dranorel.preference.ui;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import jp.dranorel.preference.MotSettings;

/**
 * Picks a ringtone with the system picker like RingtonePreference, and keeps the choice in the
 * app settings under its key (an empty string for silent), also when it is not persistent.
 */
public class SipRingtonePreference extends RingtonePreference {

    public SipRingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        String value = (ringtoneUri != null) ? ringtoneUri.toString() : "";
        MotSettings.getSharedPreferences().edit().putString(getKey(), value).apply();
    }

    @Override
    protected Uri onRestoreRingtone() {
        String value = MotSettings.getSharedPreferences().getString(getKey(), MotSettings.Phone.DEFAULT_SIPRINGTONE);
        return TextUtils.isEmpty(value) ? null : Uri.parse(value);
    }
}

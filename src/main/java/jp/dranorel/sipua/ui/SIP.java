/*
 * Turns an incoming intent's data URI into a phone call and closes straight away. onCreate passes
 * the URI text to callPSTN and then finishes whether or not a call was started.
 */
package jp.dranorel.sipua.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import jp.dranorel.DranoRelApp;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.preference.MotSettings;

/**
 * Once starts the activity, do the call immediately.
 *
 */
public class SIP extends BaseActivity {

    /* package */void callPSTN(String number) {
        // Takes everything after the first colon as the number and URI-decodes it, so "tel:123%23"
        // becomes "123#"; a URI with no colon, or with nothing after it, starts no call.
        if (number.indexOf(":") >= 0) {
            String tmp = number.substring(number.indexOf(":") + 1);
            if (!TextUtils.isEmpty(tmp)) {
                StringBuilder sNumber = new StringBuilder(Uri.decode(tmp));
                // The "+" is appended at the end of the number, and only when outgoing calls from
                // the mobile app are set to PSTN.
                if(MotSettings.Phone.getOutgoingFromMobileApp() == MotSettings.Phone.OutgoingMobileType.PSTN) {
                	sNumber.append("+");
                }
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", sNumber.toString(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // time of this call, checked by Caller
                Caller.noexclude = SystemClock.elapsedRealtime();
                startActivity(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        DranoRelApp.setOn(true);

        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                callPSTN(uri.toString());
            }
        }
        // Finishing here means the activity never shows a screen of its own.
        finish();
    }
}

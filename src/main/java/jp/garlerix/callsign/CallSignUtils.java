/*
 * Broadcasts this app's call state as an intent to one fixed external package, and only when the
 * intercom setting is on. The IDLE, RINGING and OFFHOOK states each map to a string extra under
 * one key. Any other state sends nothing.
 */
package jp.garlerix.callsign;

import android.content.Intent;

import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;

public class CallSignUtils{

    private static final String PACKAGE_NAME = "jp.csl.callsign";
    private static final String ACTION_PHONE_STATE_CHANGED = PACKAGE_NAME + ".telephony.ACTION_PHONE_STATE_CHANGED";

    private static final String EXTRA_PHONE_STATE = "EXTRA_STATE";
    private static final String EXTRA_PHONE_STATE_IDLE = "EXTRA_STATE_IDLE";//待受中
    private static final String EXTRA_PHONE_STATE_RINGING = "EXTRA_STATE_RINGING";//着信中
    private static final String EXTRA_PHONE_STATE_OFFHOOK = "EXTRA_STATE_OFFHOOK";//通話中

    public static void sendPhoneStateChanged(Receiver.CallState state) {
        if (!MotSettings.Phone.useCallsignIntercom()) {
            return;
        }

        Intent intent = new Intent(ACTION_PHONE_STATE_CHANGED);
        // Setting the package limits delivery to receivers in that one package.
        intent.setPackage(PACKAGE_NAME);

        String extraState;
        switch (state) {
            case IDLE:
                extraState = EXTRA_PHONE_STATE_IDLE;
                break;
            case RINGING:
                extraState = EXTRA_PHONE_STATE_RINGING;
                break;
            case OFFHOOK:
                extraState = EXTRA_PHONE_STATE_OFFHOOK;
                break;
            // Any other call state returns before the broadcast, so no intent is sent.
            default:
                return;
        }
        intent.putExtra(EXTRA_PHONE_STATE, extraState);

        DranoRelApp.getInstance().sendBroadcast(intent);
    }
}

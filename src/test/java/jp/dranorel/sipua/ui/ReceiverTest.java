/*
 * Sends broadcasts to the app's manifest receiver under Robolectric and checks their effects. The
 * reject action changes SipdroidEngine's accept flag only while the "on" setting is true, and the
 * get-settings ordered broadcast returns result extras. Each broadcast is followed by idling the
 * main looper, so it is delivered before the check.
 */
package jp.dranorel.sipua.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    /**
     * Stores the phone's on/off switch with commit, so it is written before the broadcast that
     * follows.
     */
    private static void setOn(boolean on) {
        MotSettings.getSharedPreferences().edit().putBoolean("on", on).commit();
    }

    /**
     * REJECT_ON true asks to reject incoming calls, so acceptance should end false. False asks to
     * accept them.
     */
    private static Intent reject(boolean on) {
        return new Intent("jp.dranorel.action.REJECT_INCOMING_CALL").putExtra("REJECT_ON", on);
    }

    /**
     * The manifest receiver hands the external-app actions to ReceiverJobService while the phone
     * is on, and ignores them while it is off.
     */
    @Test
    public void externalActionsActOnlyWhilePhoneIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        setOn(true);
        app.sendBroadcast(reject(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SipdroidEngine.isAcceptIncomingCall());

        // With the phone off the accept request is ignored, so the flag stays false from the first
        // step.
        setOn(false);
        app.sendBroadcast(reject(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SipdroidEngine.isAcceptIncomingCall());

        // With the phone on again, the same request takes effect and the flag turns true.
        setOn(true);
        app.sendBroadcast(reject(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SipdroidEngine.isAcceptIncomingCall());
    }

    /**
     * MOT_GET_SETTINGS answers the ordered broadcast with the extension number and tenant of the
     * registered account, empty while none is registered.
     */
    @Test
    public void getSettingsAnswersWithTheRegisteredAccount() {
        Application app = RuntimeEnvironment.getApplication();
        setOn(true);
        final AtomicReference<Bundle> result = new AtomicReference<>();
        // This final receiver runs after the manifest receiver. The initial code is
        // RESULT_CANCELED, so extras are kept only if a receiver set the code to RESULT_OK.
        app.sendOrderedBroadcast(new Intent(Receiver.ACTION_GET_SETTINGS), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getResultCode() == Activity.RESULT_OK) {
                    result.set(getResultExtras(true));
                }
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // No account is registered here, so both fields must come back as empty strings rather
        // than null. If no receiver answered, result.get() is null and this line throws.
        assertEquals("", result.get().getString("extnum"));
        assertEquals("", result.get().getString("exttenant"));
    }
}

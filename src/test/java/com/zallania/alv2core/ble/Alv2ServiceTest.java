/*
 * Starts Alv2Service under Robolectric with an auth intent carrying a serial and a key id. It then
 * checks from outside that the service stopped itself without going to the foreground and sent
 * exactly one result broadcast.
 */
package com.zallania.alv2core.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Alv2ServiceTest {

    /** The library's serial check refuses: the auth request ends there, reported as no lock found. */
    @Test
    public void authStopsAtSerialCheck() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Alv2Service.class).setAction(Alv2Service.ACTION_AUTH)
                .putExtra(Alv2Service.EXT_SERIAL, "0123456789").putExtra(Alv2Service.EXT_KEY_ID, 1L);
        // create() then startCommand(0, 1) runs onCreate and onStartCommand synchronously, with no
        // flags and start id 1, before any assertion.
        ServiceController<Alv2Service> controller = Robolectric.buildService(Alv2Service.class, intent)
                .create().startCommand(0, 1);
        Alv2Service service = controller.get();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // A null last foreground notification shows that startForeground was never called.
        assertNull(shadowOf(service).getLastForegroundNotification());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast is expected; its action and its ext_result code are checked, with
        // -1 as the default only when the extra is missing.
        assertEquals(1, sent.size());
        assertEquals("com.zallania.miwasppservice.action_notify", sent.get(0).getAction());
        assertEquals(249, sent.get(0).getIntExtra("ext_result", -1));
        // no key was looked up: the auth branch was never reached
        assertFalse(service.getLog().contains("鍵データがありません"));
    }
}

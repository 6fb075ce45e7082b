/*
 * Robolectric tests that send the app's two external-app broadcasts to the application and check
 * what they leave behind. The settings broadcast is read back through the Phone accessors of
 * MotSettings. The call-refusal broadcast is checked through SipdroidEngine.isAcceptIncomingCall.
 * Each send is followed by idling the main looper, and the assertions rely on that order.
 */
package jp.garlerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.SipdroidEngine;

@RunWith(RobolectricTestRunner.class)
public class ExtAppUtilsTest {

    /**
     * An external app's MOT_PUT_SETTINGS broadcast writes the tenant and the accounts it names,
     * with their SIP protocol and port (one protocol per local/global pair); a pair whose protocol
     * is not given gets udp.
     */
    @Test
    public void putSettingsBroadcastImportsAccounts() {
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        Intent intent = new Intent(ExtAppUtils.AutoConfig.ACTION_AUTO_CONFIG)
                .putExtra("TENANTCODE", "T001")
                .putExtra("L1_USERNAME", "2001")
                .putExtra("L1_PASSWORD", "secret")
                .putExtra("L1_SERVER", "127.0.0.1")
                .putExtra("L1_SIP_PROTOCOL", "tcp")
                .putExtra("L1_SIP_PORT", 5070)
                .putExtra("G1_USERNAME", "3001")
                .putExtra("G1_SIP_PROTOCOL", "TCP");
        // Robolectric queues the broadcast on the main looper, so the receiver hasn't run until
        // the next line idles it.
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        // Tenant, server, protocol and port are read by the account's index, while the user name
        // is read by its AccountType.
        int l1 = AccountType.PRIMARY_L.getIndex();
        assertEquals("T001", Phone.getTenantCode(l1));
        assertEquals("2001", Phone.getUserName(AccountType.PRIMARY_L));
        assertEquals("127.0.0.1", Phone.getServerAddr(l1));
        // The lowercase "tcp" sent for L1 comes back as given.
        assertEquals("tcp", Phone.getSipProtocol(l1));
        assertEquals(5070, Phone.getSipPort(l1));
        // G1 is sent with "TCP" in capitals, but only its user name is checked. SECONDARY_L was
        // given no protocol and must read "udp".
        assertEquals("3001", Phone.getUserName(AccountType.PRIMARY_G));
        assertEquals("udp", Phone.getSipProtocol(AccountType.SECONDARY_L.getIndex()));
    }

    /**
     * An external app's REJECT_INCOMING_CALL broadcast turns call refusal on, letting only the
     * listed numbers ring, and off again.
     */
    @Test
    public void rejectIncomingCallBroadcastRefusesAllButListed() {
        // The list "100,,200" has an empty entry between its commas. The two checks that follow
        // show that a listed number (200) still rings and an unlisted one (300) is refused.
        sendReject(new Intent(ExtAppUtils.RejectIncomingCall.ACTION_REJECT_INCOMING_CALL)
                .putExtra("REJECT_ON", true).putExtra("EXCLUDE_NUM_LIST", "100,,200"));
        assertFalse(SipdroidEngine.isAcceptIncomingCall("300", "Guest", false, null));
        assertTrue(SipdroidEngine.isAcceptIncomingCall("200", "Front", false, null));

        // Turning refusal off needs no list, and 300 is accepted again afterwards.
        sendReject(new Intent(ExtAppUtils.RejectIncomingCall.ACTION_REJECT_INCOMING_CALL).putExtra("REJECT_ON", false));
        assertTrue(SipdroidEngine.isAcceptIncomingCall("300", "Guest", false, null));
    }

    /**
     * Same send-then-idle step, so the receiver has run before the caller's assertions.
     */
    private static void sendReject(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

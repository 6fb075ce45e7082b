package jp.dranorel.sipua;

import static jp.dranorel.sipua.EngineTestSupport.await;
import static jp.dranorel.sipua.EngineTestSupport.haltEngine;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import jp.dranorel.NetworkMonitor;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Receiver;

import org.dratevan.sip.SippPeer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Registration through the app's engine (SipdroidEngine, RegisterAgent) against sipp's registrar
 * (stubs/sipp/reg.xml): RFC 2617 digest with qop=auth, un-REGISTER, and the failure a wrong
 * password gives.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationSippTest {

    private SippPeer sipp;

    @After
    public void tearDown() throws Exception {
        haltEngine();
        if (sipp != null) {
            sipp.close();
        }
    }

    /** Starts sipp's registrar expecting 1001 / sippPass, and sets account 1 to 1001 / 1001 on it. */
    private SipdroidEngine startEngine(String sippPass) throws Exception {
        int port = SippPeer.freePort();
        sipp = SippPeer.start("reg.xml", port, "-deadcall_wait", "0", "-key", "user", "1001",
                "-key", "pass", sippPass, "-key", "realm", "127.0.0.1", "-key", "qopparam", ",qop=\"auth\"");
        haltEngine();
        MotSettings.getSharedPreferences().edit().putBoolean("on", true).commit();
        MotSettings.Phone.setAccountData(1, "1001", "1001", "127.0.0.1");
        MotSettings.Phone.setDomain(1, "127.0.0.1");
        MotSettings.Phone.setSipProtocol(1, "udp");
        MotSettings.Phone.setSipPort(1, port);
        MotSettings.Phone.setAccountEnable(1, true);
        // on Wi-Fi, as NetworkMonitor learns from its callbacks
        Application app = RuntimeEnvironment.getApplication();
        NetworkMonitor.registerCallback();
        jp.mivero.StubServer.connectWifi();
        SipdroidEngine engine = Receiver.engine();
        engine.register();
        return engine;
    }

    @Test
    public void registersWithDigestAndUnregisters() throws Exception {
        final SipdroidEngine engine = startEngine("1001");
        await("registration", () -> engine.isMotCallAccountRegisterSucceed());
        final RegisterAgent ra = engine.getAcviteRa();
        assertNotNull(ra);
        assertTrue(ra.isRegisterSucceed());
        assertTrue(ra.unregister());
        await("the un-REGISTER", () -> ra.isCurrentState(RegisterAgent.State.UNREGISTERED));
    }

    /** With the failure reason shown (setting), the 403 of the registrar is told in a toast. */
    @Test
    public void wrongPasswordShowsTheFailure() throws Exception {
        MotSettings.getSharedPreferences().edit().putBoolean("showRegFailedReason", true).commit();
        final SipdroidEngine engine = startEngine("secret");
        Context ctx = RuntimeEnvironment.getApplication();
        final String expected = ctx.getString(R.string.regfailed) + " [403]";
        await("the failure toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(engine.isMotCallAccountRegisterSucceed());
    }
}

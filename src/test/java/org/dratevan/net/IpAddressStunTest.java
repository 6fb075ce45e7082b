package org.dratevan.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;

import jp.dranorel.preference.MotSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With STUN on, the local address refresh asks the STUN server the settings name. */
@RunWith(RobolectricTestRunner.class)
public class IpAddressStunTest {

    @Test
    public void stunOnTakesMappedAddressFromConfiguredServer() throws Exception {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        File log = new File("target/stun-ipaddress.log");
        log.delete();
        Process server = new ProcessBuilder("bash", "stubs/servers/stun/run.sh", "--port", String.valueOf(port),
                "--port2", String.valueOf(port + 1), "--log", log.getAbsolutePath())
                .redirectErrorStream(true).start();
        try {
            assertTrue(server.getInputStream().read() >= 0);
            // the PBX-side STUN server is the "server_3g" host
            MotSettings.getSharedPreferences().edit().putString("stun_select", "pbx")
                    .putString("server_3g", "127.0.0.1").putString("stun_server_port", String.valueOf(port))
                    .putString("dns_stun", "").commit();

            assertFalse(IpAddress.setLocalIpAddress(true, true, false));

            // loopback has no NAT: the mapping is the local address and the discovery socket's port
            assertEquals(IpAddress.localIpAddress, IpAddress.getStunAddr());
            assertTrue(IpAddress.natPort > 0);
            assertEquals(IpAddress.localPort, IpAddress.natPort);
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains(IpAddress.localIpAddress + ":" + IpAddress.natPort));
        } finally {
            server.destroy();
        }
    }
}

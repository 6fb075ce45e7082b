/*
 * Starts the STUN server script as a child process on a free loopback port pair and waits for its
 * first output. It then runs DiscoveryTest against the server and checks that the mapped address
 * equals the local one, since no NAT lies between them.
 */
package com.welmelia.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A STUN binding exchange (with change-request) against the loopback STUN server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTestTest {

    @Test
    public void findsMappedAddressFromLoopbackServer() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed again so the server
        // can take it. The second server port is port + 1, so for 40000 the server binds 40000 and
        // 40001.
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        File run = new File("stubs/servers/stun/run.sh");
        // redirectErrorStream merges stderr into the stream read below, so error output also
        // counts as the first output.
        Process server = new ProcessBuilder("bash", run.getPath(), "--port", String.valueOf(port),
                "--port2", String.valueOf(port + 1), "--log", new File("target/stun-test.log").getAbsolutePath())
                .redirectErrorStream(true).start();
        try {
            // the server prints one line once its sockets are bound
            assertTrue(server.getInputStream().read() >= 0);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            DiscoveryTest test = new DiscoveryTest(local, "127.0.0.1", port);
            DiscoveryInfo di = test.test(true);

            assertNotNull(di);
            assertFalse(di.isError());
            // On loopback the public address and port reported back must equal the local address
            // and the port the test sent from.
            assertEquals(local, di.getPublicIP());
            assertEquals(di.getTestPort(), di.getPublicPort());
        } finally {
            // destroy in finally stops the server even when an assertion fails, so its ports are
            // freed for later runs.
            server.destroy();
        }
    }
}

package org.dratevan.sip.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TransactionClientTest {

    private DatagramSocket peer;
    private SipProvider sp;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final TransactionClientListener listener = new TransactionClientListener() {
        public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
            events.add("1xx");
        }

        public void onTransSuccessResponse(TransactionClient tc, Message resp) {
            events.add("2xx");
        }

        public void onTransFailureResponse(TransactionClient tc, Message resp) {
            events.add("fail " + resp.getStatusLine().getCode());
        }

        public void onTransTimeout(TransactionClient tc) {
            events.add("timeout");
        }
    };

    @Before
    public void setUp() throws Exception {
        SipStack.retransmission_timeout = 100;
        SipStack.max_retransmission_timeout = 400;
        SipStack.default_transport_protocols = new String[] {"udp"};
        peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(300);
        sp = new SipProvider("127.0.0.1", 0, false, false, 0, peer.getLocalPort());
    }

    @After
    public void tearDown() {
        sp.halt();
        peer.close();
        SipStack.retransmission_timeout = 500;
        SipStack.max_retransmission_timeout = 4000;
    }

    private NameAddress peerAddress() {
        return new NameAddress("peer@127.0.0.1:" + peer.getLocalPort());
    }

    private Message receive() throws Exception {
        byte[] buf = new byte[8192];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            peer.receive(p);
        } catch (SocketTimeoutException e) {
            return null;
        }
        Message m = new Message(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
        m.setRemote(p.getAddress().getHostAddress(), p.getPort(), "udp", null);
        return m;
    }

    /** Timer E doubles up to T2 over UDP; Timer F ends the transaction with onTransTimeout. */
    @Test
    public void nonInviteIsRetransmittedUntilTimeout() throws Exception {
        Message req = MessageFactory.createOptionRequest(sp, peerAddress(), peerAddress());
        long start = System.currentTimeMillis();
        new TransactionClient(sp, req, listener, 2000).request();
        List<Long> times = new ArrayList<>();
        while (System.currentTimeMillis() - start < 2800) {
            Message m = receive();
            if (m != null) {
                times.add(System.currentTimeMillis() - start);
                assertEquals(req.getTransactionId(), m.getTransactionId());
            }
        }
        // sent at about 0, 100, 300, 700, 1100, 1500, 1900 ms, nothing after the timeout
        assertTrue("sends: " + times, times.size() >= 5 && times.size() <= 8);
        assertTrue("last send: " + times, times.get(times.size() - 1) < 2100);
        assertEquals("timeout", events.poll(1, TimeUnit.SECONDS));
        assertEquals(null, events.poll(100, TimeUnit.MILLISECONDS));
    }

    /** A 1xx stops INVITE retransmissions; a 4xx is ACKed on the same branch and reported. */
    @Test
    public void inviteStopsOnProvisionalAndAcksFailure() throws Exception {
        Message req = MessageFactory.createRequest(sp, "INVITE", peerAddress().getAddress(), peerAddress(),
                new NameAddress("me@127.0.0.1"), null, null, 1, null, null, null, null);
        new TransactionClient(sp, req, listener, 2000).request();
        Message inv = receive();
        assertNotNull(inv);
        sp.sendMessage(MessageFactory.createResponse(inv, 180, null, "t1"));
        assertEquals("1xx", events.poll(1, TimeUnit.SECONDS));
        // drain a retransmission that may have crossed the 180
        long until = System.currentTimeMillis() + 1200;
        int late = 0;
        while (System.currentTimeMillis() < until) {
            if (receive() != null) {
                late++;
            }
        }
        assertTrue("retransmissions after 180: " + late, late <= 1);
        sp.sendMessage(MessageFactory.createResponse(inv, 486, null, "t1"));
        Message ack = receive();
        assertNotNull(ack);
        assertTrue(ack.isAck());
        assertEquals(inv.getViaHeader().getBranch(), ack.getViaHeader().getBranch());
        assertEquals("t1", ack.getToHeader().getTag());
        assertEquals("fail 486", events.poll(1, TimeUnit.SECONDS));
    }
}

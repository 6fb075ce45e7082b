package org.dratevan.sip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sdp.SessionDescriptor;
import org.dratevan.sip.SippPeer;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Calls through ExtendedCall with sipp as the other party (stubs/sipp/uas_call.xml, uac_call.xml). */
public class SippCallTest {

    private static final String SDP = "v=0\r\no=alice 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
            + "t=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";

    private SipProvider sp;
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final ExtendedCallListener listener = new ExtendedCallListener() {
        public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
            events.add("incoming " + caller.getAddress().getUserName());
            call.ring(null);
            call.accept(SDP);
        }

        public void onCallRinging(Call call, Message resp) {
            events.add("ringing");
        }

        public void onCallAccepted(Call call, String sdp, Message resp) {
            events.add("accepted " + new SessionDescriptor(sdp).getMediaDescriptor("audio").getMedia().getPort());
        }

        public void onCallConfirmed(Call call, String sdp, Message ack) {
            events.add("confirmed");
        }

        public void onCallBye(Call call, Message bye) {
            events.add("bye");
        }

        public void onCallClosed(Call call, Message resp) {
            events.add("closed " + resp.getStatusLine().getCode());
        }

        public void onCallRefused(Call call, String reason, Message resp) {
            events.add("refused " + resp.getStatusLine().getCode());
        }
    };

    @Before
    public void setUp() {
        SipStack.default_transport_protocols = new String[] {"udp"};
        sp = new SipProvider("127.0.0.1", 0, false, false, 0, 5060);
    }

    @After
    public void tearDown() {
        sp.halt();
    }

    private String next() throws InterruptedException {
        String e = events.poll(8, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    @Test
    public void outgoingCallAnsweredBySippAndHungUp() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        try (SippPeer sipp = SippPeer.start("uas_call.xml", port, "-m", "1", "-mi", "127.0.0.1",
                "-mp", String.valueOf(media), "-rtp_echo")) {
            ExtendedCall call = new ExtendedCall(sp, "alice@127.0.0.1", "alice@127.0.0.1:" + sp.getPort(), listener);
            call.call("sip:bob@127.0.0.1:" + port, SDP);
            assertEquals("ringing", next());
            assertEquals("accepted " + media, next());
            assertTrue(call.isOnCall());
            call.hangup();
            assertEquals("closed 200", next());
            assertTrue(call.isClosed());
            assertEquals(0, sipp.waitFor(10));
        }
    }

    @Test
    public void incomingCallFromSippAnsweredAndEndedBySipp() throws Exception {
        int port = SippPeer.freePort();
        int media = SippPeer.freePort();
        ExtendedCall call = new ExtendedCall(sp, "alice@127.0.0.1", "alice@127.0.0.1:" + sp.getPort(), listener);
        call.listen();
        try (SippPeer sipp = SippPeer.start("uac_call.xml", port, "-m", "1", "-s", "alice",
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo", "127.0.0.1:" + sp.getPort())) {
            assertEquals("incoming sipp", next());
            assertEquals("confirmed", next());
            assertTrue(call.isOnCall());
            assertTrue(call.remote_sdp, call.remote_sdp.contains("m=audio " + media));
            assertEquals("bye", next());
            assertTrue(call.isClosed());
            assertEquals(0, sipp.waitFor(10));
        }
    }
}

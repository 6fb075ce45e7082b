package org.dratevan.sip.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Two ExtendedCalls on two providers over loopback: refusals, and requests inside a call. */
public class ExtendedCallLoopbackTest {

    private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio 4000 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n";
    private static final String HOLD = SDP + "a=sendonly\r\n";

    private SipProvider pa;
    private SipProvider pb;
    private final LinkedBlockingQueue<String> ea = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> eb = new LinkedBlockingQueue<>();

    /** Records every event as "name[ detail]". */
    private static ExtendedCallListener recorder(final LinkedBlockingQueue<String> q) {
        return new ExtendedCallListener() {
            public void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {
                q.add("incoming");
            }

            public void onCallModifying(Call call, String sdp, Message invite) {
                q.add("modifying " + sdp.contains("a=sendonly"));
            }

            public void onCallRinging(Call call, Message resp) {
                q.add("ringing");
            }

            public void onCallAccepted(Call call, String sdp, Message resp) {
                q.add("accepted");
            }

            public void onCallRefused(Call call, String reason, Message resp) {
                q.add("refused " + resp.getStatusLine().getCode());
            }

            public void onCallConfirmed(Call call, String sdp, Message ack) {
                q.add("confirmed");
            }

            public void onCallReInviteAccepted(Call call, String sdp, Message resp) {
                q.add("reinvite accepted");
            }

            public void onCallCancel(Call call, Message cancel) {
                q.add("cancel");
            }

            public void onCallBye(Call call, Message bye) {
                q.add("bye");
            }

            public void onCallClosed(Call call, Message resp) {
                q.add("closed " + resp.getStatusLine().getCode());
            }

            public void onCallTransfer(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer) {
                q.add("transfer " + refer_to.getAddress());
            }

            public void onCallTransferAccepted(ExtendedCall call, Message resp) {
                q.add("transfer accepted");
            }

            public void onCallTransferSuccess(ExtendedCall call, Message notify) {
                q.add("transfer success");
            }

            public void onCallInfo(ExtendedCall call, String method, String body, Message msg) {
                q.add(method + " " + body.replace("\r\n", "|"));
            }
        };
    }

    @Before
    public void setUp() {
        SipStack.default_transport_protocols = new String[] {"udp"};
        pa = new SipProvider("127.0.0.1", 0, false, false, 0, 5060);
        pb = new SipProvider("127.0.0.1", 0, false, false, 0, 5060);
    }

    @After
    public void tearDown() {
        pa.halt();
        pb.halt();
    }

    private static void expect(LinkedBlockingQueue<String> q, String event) throws InterruptedException {
        String e = q.poll(5, TimeUnit.SECONDS);
        assertNotNull("waiting for " + event, e);
        assertEquals(event, e);
    }

    private ExtendedCall callee() {
        ExtendedCall b = new ExtendedCall(pb, "b@127.0.0.1", "b@127.0.0.1:" + pb.getPort(), recorder(eb));
        b.listen();
        return b;
    }

    private ExtendedCall caller() {
        ExtendedCall a = new ExtendedCall(pa, "a@127.0.0.1", "a@127.0.0.1:" + pa.getPort(), recorder(ea));
        a.call("sip:b@127.0.0.1:" + pb.getPort(), SDP);
        return a;
    }

    @Test
    public void cancelAndBusyEndTheCallOnBothSides() throws Exception {
        ExtendedCall b = callee();
        ExtendedCall a = caller();
        expect(eb, "incoming");
        b.ring(null);
        expect(ea, "ringing");
        a.hangup();
        expect(eb, "cancel");
        expect(ea, "refused 487");
        assertTrue(a.isClosed() && b.isClosed());

        b = callee();
        a = caller();
        expect(eb, "incoming");
        b.busy();
        expect(ea, "refused 486");
    }

    @Test
    public void holdDtmfTransferAndBye() throws Exception {
        ExtendedCall b = callee();
        ExtendedCall a = caller();
        expect(eb, "incoming");
        b.accept(SDP);
        expect(ea, "accepted");
        expect(eb, "confirmed");

        a.modify(HOLD);
        expect(eb, "modifying true");
        b.accept(SDP);
        expect(ea, "reinvite accepted");
        expect(eb, "confirmed");

        a.info('5', 250);
        expect(eb, "INFO Signal=5|Duration=250|");

        a.transfer("sip:c@127.0.0.1", null);
        expect(eb, "transfer sip:c@127.0.0.1");
        b.acceptTransfer();
        expect(ea, "transfer accepted");
        b.notify(200, null);
        expect(ea, "transfer success");

        b.hangup();
        expect(ea, "bye");
        expect(eb, "closed 200");
        assertTrue(a.isClosed() && b.isClosed());
    }
}

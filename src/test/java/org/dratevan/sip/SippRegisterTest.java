package org.dratevan.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;
import org.junit.Test;

/** REGISTER with RFC 2617 digest (qop=auth) against sipp's registrar (stubs/sipp/reg.xml). */
public class SippRegisterTest {

    @Test
    public void registersWithDigestOverUdp() throws Exception {
        register("udp", "u1");
    }

    /** TCP: one connection, messages framed by Content-Length, no retransmissions. */
    @Test
    public void registersWithDigestOverTcp() throws Exception {
        register("tcp", "t1");
    }

    private void register(String transport, String sippTransport) throws Exception {
        int port = SippPeer.freePort();
        try (SippPeer sipp = SippPeer.start("reg.xml", port, "-t", sippTransport, "-m", "1", "-key", "user", "alice",
                "-key", "pass", "secret", "-key", "realm", "sipp.test", "-key", "qopparam", ",qop=\"auth\"")) {
            SipStack.default_transport_protocols = new String[] {transport};
            SipProvider sp = new SipProvider("127.0.0.1", 0, false, false, 0, port);
            try {
                final LinkedBlockingQueue<Message> finals = new LinkedBlockingQueue<>();
                TransactionClientListener l = new TransactionClientListener() {
                    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
                    }

                    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
                        finals.add(resp);
                    }

                    public void onTransFailureResponse(TransactionClient tc, Message resp) {
                        finals.add(resp);
                    }

                    public void onTransTimeout(TransactionClient tc) {
                    }
                };
                NameAddress target = new NameAddress("alice@127.0.0.1:" + port);
                Message req = MessageFactory.createRegisterRequest(sp, target, target,
                        new NameAddress("alice@127.0.0.1:" + sp.getPort()), "1.00", null);
                req.setExpiresHeader(new ExpiresHeader(3600));
                new TransactionClient(sp, req, l, 5000).request2();
                Message resp = finals.poll(5, TimeUnit.SECONDS);
                assertNotNull(resp);
                assertEquals(401, resp.getStatusLine().getCode());

                // resend as RegisterAgent does: next CSeq, new branch, credentials for the challenge
                req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
                ViaHeader via = req.getViaHeader();
                via.setBranch(SipProvider.pickBranch());
                req.removeViaHeader();
                req.addViaHeader(via);
                DigestAuthentication digest = new DigestAuthentication("REGISTER",
                        req.getRequestLine().getAddress().toString(), resp.getWwwAuthenticateHeader(),
                        "auth", null, "alice", "secret");
                req.setAuthorizationHeader(digest.getAuthorizationHeader());
                new TransactionClient(sp, req, l, 5000).request2();
                resp = finals.poll(5, TimeUnit.SECONDS);
                assertNotNull(resp);
                assertEquals(200, resp.getStatusLine().getCode());
                assertEquals(3600, resp.getExpiresHeader().getDeltaSeconds());
                assertEquals(0, sipp.waitFor(10));
            } finally {
                sp.halt();
            }
        }
    }
}

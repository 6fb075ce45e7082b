package org.dratevan.sip.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.junit.Test;

public class MessageTest {

    @Test
    public void parsesResponseHeaders() {
        Message m = new Message("SIP/2.0 200 OK\r\n"
                + "v: SIP/2.0/UDP 10.0.0.2:5062;branch=z9hG4bKa;rport=40000;received=203.0.113.5, SIP/2.0/UDP p:5060;branch=z9hG4bKb\r\n"
                + "From: <sip:alice@pbx>;tag=f1\r\n"
                + "t: \"Alice\" <sip:alice@pbx>;tag=t9\r\n"
                + "i: abc@10.0.0.2\r\n"
                + "CSeq: 7 REGISTER\r\n"
                + "m: <sip:alice@10.0.0.2:5062>;expires=3600, <sip:alice@10.0.0.3>;expires=600\r\n"
                + "WWW-Authenticate: Digest realm=\"pbx\", nonce=\"n1\", qop=\"auth,auth-int\"\r\n"
                + "Authentication-Info: nextnonce=\"n2\"\r\n"
                + "Content-Length: 0\r\n\r\n");
        assertTrue(m.isResponse());
        assertEquals(200, m.getStatusLine().getCode());
        assertEquals("OK", m.getStatusLine().getReason());
        ViaHeader via = m.getViaHeader();
        assertEquals(40000, via.getRport());
        assertEquals("203.0.113.5", via.getReceived());
        assertEquals(2, m.getHeaders("Via").size());
        assertEquals("t9", m.getToHeader().getTag());
        assertEquals("Alice", m.getToHeader().getNameAddress().getDisplayName());
        assertEquals("abc@10.0.0.2", m.getCallIdHeader().getCallId());
        assertEquals("REGISTER", m.getTransactionMethod());
        assertEquals(2, m.getContacts().getHeaders().size());
        assertEquals(600, new ContactHeader(m.getContacts().getHeaders().get(1)).getExpires());
        assertEquals("pbx", m.getWwwAuthenticateHeader().getRealmParam());
        assertEquals("auth,auth-int", m.getWwwAuthenticateHeader().getQopOptionsParam());
        assertEquals("n2", m.getAuthenticationInfoHeader().getNextnonceParam());
        assertFalse(m.hasBody());
    }

    @Test
    public void buildsRegisterThatParsesBack() {
        SipStack.default_transport_protocols = new String[] {"udp"};
        SipProvider sp = new SipProvider("127.0.0.1", 0, false, false, 0, 5070);
        try {
            NameAddress target = new NameAddress("alice@pbx.test");
            Message req = MessageFactory.createRegisterRequest(sp, target, target,
                    new NameAddress("alice@127.0.0.1:" + sp.getPort() + ";transport=udp"), "1.00", null);
            req.setExpiresHeader(new ExpiresHeader("3600"));
            req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
            req.setHeader(new Header("X-Test", "1"));

            Message back = new Message(req.toString());
            assertTrue(SipMethods.isRegister(back.getRequestLine().getMethod()));
            assertEquals("sip:pbx.test", back.getRequestLine().getAddress().toString());
            assertEquals(2, back.getCSeqHeader().getSequenceNumber());
            assertTrue(back.getViaHeader().getBranch().startsWith("z9hG4bK"));
            assertTrue(back.getViaHeader().hasRport());
            assertNull(back.getToHeader().getTag());
            assertTrue(back.getFromHeader().getTag() != null);
            ContactHeader ch = back.getContactHeader();
            assertEquals("1.00", ch.getParameter("q"));
            assertEquals("udp", ch.getNameAddress().getAddress().getTransport());
            assertEquals(3600, back.getExpiresHeader().getDeltaSeconds());
            assertEquals(req.getTransactionId(), back.getTransactionId());

            // un-REGISTER of every binding
            Message unreg = MessageFactory.createRegisterRequest(sp, target, target, null, null, null);
            assertTrue(new Message(unreg.toString()).getContactHeader().isStar());
        } finally {
            sp.halt();
        }
    }
}

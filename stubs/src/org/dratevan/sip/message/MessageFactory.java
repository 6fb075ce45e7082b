// Stand-in for the disguised SIP stack's message factory (org.dratevan.sip.message.MessageFactory):
// builds the requests and responses the engine, dialogs and transactions send (RFC 3261 8.1.1).
package org.dratevan.sip.message;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.CSeqHeader;
import org.dratevan.sip.header.CallIdHeader;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.EventHeader;
import org.dratevan.sip.header.FromHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.RequestLine;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.header.ToHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;

public class MessageFactory {

    /** A Via for a new request sent through this provider, with rport and a fresh branch. */
    public static ViaHeader createVia(SipProvider sp) {
        ViaHeader via = new ViaHeader(sp.getDefaultTransport(), sp.getViaAddress(), sp.getPort());
        via.setRport();
        via.setBranch(SipProvider.pickBranch());
        return via;
    }

    /**
     * A request with Via, Max-Forwards, To, From, Call-ID, CSeq, Contact (when given),
     * User-Agent and body. A null callId picks a new one; a null localTag picks a new one.
     */
    public static Message createRequest(SipProvider sp, String method, SipURL requestUri,
            NameAddress to, NameAddress from, NameAddress contact, String callId, long cseq,
            String localTag, String remoteTag, String contentType, String body) {
        Message m = new Message();
        m.setRequestLine(new RequestLine(method, requestUri));
        m.addHeader(createVia(sp));
        m.addHeader(new Header("Max-Forwards", "70"));
        m.addHeader(new ToHeader(to, remoteTag));
        m.addHeader(new FromHeader(from, localTag != null ? localTag : SipProvider.pickTag()));
        m.addHeader(new CallIdHeader(callId != null ? callId : sp.pickCallId()));
        m.addHeader(new CSeqHeader(cseq, method));
        if (contact != null) {
            m.addHeader(new ContactHeader(contact));
        }
        if (SipStack.ua_info != null) {
            m.addHeader(new Header("User-Agent", SipStack.ua_info));
        }
        m.setBody(contentType, body);
        return m;
    }

    public static Message createOptionRequest(SipProvider sp, NameAddress to, NameAddress from) {
        return createRequest(sp, SipMethods.OPTIONS, to.getAddress(), to, from, null, null, 1,
                null, null, null, null);
    }

    /**
     * A REGISTER to the registrar of target (sip:host[:port]). A null contact gives "Contact: *"
     * (remove every binding); qvalue is added as the contact's q parameter and icsi as its
     * +g.3gpp.icsi-ref feature tag when not null.
     */
    public static Message createRegisterRequest(SipProvider sp, NameAddress target, NameAddress from,
            NameAddress contact, String qvalue, String icsi) {
        SipURL t = target.getAddress();
        SipURL registrar = new SipURL(null, t.getHost(), t.getPort());
        Message m = createRequest(sp, SipMethods.REGISTER, registrar, target, from, null, null, 1,
                null, null, null, null);
        ContactHeader ch;
        if (contact == null) {
            ch = new ContactHeader();
        } else {
            ch = new ContactHeader(contact);
            if (qvalue != null && qvalue.length() > 0) {
                ch.setParameter("q", qvalue);
            }
            if (icsi != null && icsi.length() > 0) {
                ch.setParameter("+g.3gpp.icsi-ref", "\"" + icsi + "\"");
            }
        }
        m.addHeader(ch);
        return m;
    }

    /** A SUBSCRIBE for event (with id when not empty), with an optional body. */
    public static Message createSubscribeRequest(SipProvider sp, SipURL recipient, NameAddress to,
            NameAddress from, NameAddress contact, String event, String id, String contentType,
            String body) {
        Message m = createRequest(sp, SipMethods.SUBSCRIBE, recipient, to, from, contact, null, 1,
                null, null, contentType, body);
        m.addHeader(new EventHeader(event, id));
        return m;
    }

    /** A response to req: Via, From, To (with localTag added when To has none), Call-ID, CSeq. */
    public static Message createResponse(Message req, int code, String reason, String localTag) {
        Message m = new Message();
        m.setStatusLine(new StatusLine(code, reason != null ? reason : SipResponses.reasonOf(code)));
        for (Header h : req.getHeaders("Via").getHeaders()) {
            m.addHeader(new Header(h));
        }
        if (req.hasHeader("Record-Route") && code > 100 && code < 300) {
            for (Header h : req.getHeaders("Record-Route").getHeaders()) {
                m.addHeader(new Header(h));
            }
        }
        ToHeader to = req.getToHeader();
        if (to != null) {
            if (to.getTag() == null && localTag != null && code > 100) {
                to.setTag(localTag);
            }
            m.addHeader(to);
        }
        if (req.getFromHeader() != null) {
            m.addHeader(req.getFromHeader());
        }
        if (req.getCallIdHeader() != null) {
            m.addHeader(req.getCallIdHeader());
        }
        if (req.getCSeqHeader() != null) {
            m.addHeader(req.getCSeqHeader());
        }
        if (SipStack.server_info != null) {
            m.addHeader(new Header("Server", SipStack.server_info));
        }
        m.setRemote(req.getRemoteAddress(), req.getRemotePort(), req.getTransport(), req.getConnection());
        return m;
    }

    /** The ACK for a non-2xx final response to an INVITE (same branch, RFC 3261 17.1.1.3). */
    public static Message createNon2xxAck(Message invite, Message resp) {
        Message ack = new Message();
        ack.setRequestLine(new RequestLine(SipMethods.ACK, invite.getRequestLine().getAddress()));
        ack.addHeader(invite.getViaHeader());
        ack.addHeader(new Header("Max-Forwards", "70"));
        for (Header h : invite.getHeaders("Route").getHeaders()) {
            ack.addHeader(new Header(h));
        }
        ack.addHeader(resp.getToHeader());
        ack.addHeader(invite.getFromHeader());
        ack.addHeader(invite.getCallIdHeader());
        ack.addHeader(new CSeqHeader(invite.getCSeqHeader().getSequenceNumber(), SipMethods.ACK));
        return ack;
    }

    /** The CANCEL for a pending INVITE (RFC 3261 9.1). */
    public static Message createCancelRequest(Message invite) {
        Message c = new Message();
        c.setRequestLine(new RequestLine(SipMethods.CANCEL, invite.getRequestLine().getAddress()));
        c.addHeader(invite.getViaHeader());
        c.addHeader(new Header("Max-Forwards", "70"));
        for (Header h : invite.getHeaders("Route").getHeaders()) {
            c.addHeader(new Header(h));
        }
        c.addHeader(invite.getToHeader());
        c.addHeader(invite.getFromHeader());
        c.addHeader(invite.getCallIdHeader());
        c.addHeader(new CSeqHeader(invite.getCSeqHeader().getSequenceNumber(), SipMethods.CANCEL));
        if (SipStack.ua_info != null) {
            c.addHeader(new Header("User-Agent", SipStack.ua_info));
        }
        return c;
    }
}

// Part of the stand-in for the disguised SIP stack: the dialog state shared by InviteDialog and
// SubscriberDialog (RFC 3261 12): Call-ID, tags, local/remote URIs and targets, CSeqs, route set.
package org.dratevan.sip.dialog;

import java.util.Vector;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.FromHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ToHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipProviderListener;
import org.dratevan.sip.provider.TransactionIdentifier;

public abstract class Dialog implements SipProviderListener {

    /** update() side: the message is a response to a request sent here. */
    public static final int UAC = 0;
    /** update() side: the message is a request received here. */
    public static final int UAS = 1;

    protected SipProvider sip_provider;
    protected String call_id;
    protected String local_tag;
    protected String remote_tag;
    protected NameAddress local_name;
    protected NameAddress remote_name;
    protected NameAddress local_contact;
    protected NameAddress remote_contact;
    protected long local_cseq = 0;
    protected final Vector<String> route = new Vector<String>();
    private TransactionIdentifier dialog_id;

    protected Dialog(SipProvider sip_provider) {
        this.sip_provider = sip_provider;
    }

    public String getCallID() {
        return call_id;
    }

    /**
     * Takes the dialog state from a message: side UAC (0) for a response to a request sent here,
     * UAS (1) for a request received here.
     */
    public void update(int side, Message msg) {
        FromHeader from = msg.getFromHeader();
        ToHeader to = msg.getToHeader();
        if (msg.getCallId() != null) {
            call_id = msg.getCallId();
        }
        if (side == UAC) {
            if (from != null) {
                local_name = from.getNameAddress();
                local_tag = from.getTag();
            }
            if (to != null) {
                remote_name = to.getNameAddress();
                if (to.getTag() != null) {
                    remote_tag = to.getTag();
                }
            }
            if (msg.hasHeader("Record-Route") && msg.isResponse()) {
                route.clear();
                for (Header h : msg.getHeaders("Record-Route").getHeaders()) {
                    route.add(0, h.getValue());
                }
            }
            if (msg.getCSeqHeader() != null) {
                local_cseq = Math.max(local_cseq, msg.getCSeqHeader().getSequenceNumber());
            }
        } else {
            if (to != null) {
                local_name = to.getNameAddress();
                if (to.getTag() != null) {
                    local_tag = to.getTag();
                }
            }
            if (from != null) {
                remote_name = from.getNameAddress();
                remote_tag = from.getTag();
            }
            if (msg.hasHeader("Record-Route") && msg.isRequest()) {
                route.clear();
                for (Header h : msg.getHeaders("Record-Route").getHeaders()) {
                    route.add(h.getValue());
                }
            }
        }
        ContactHeader ch = msg.getContactHeader();
        if (ch != null && !ch.isStar()) {
            remote_contact = ch.getNameAddress();
        }
        updateDialogId();
    }

    /** Registers this dialog in the provider under Call-ID + local tag + remote tag. */
    protected void updateDialogId() {
        if (call_id == null || local_tag == null || remote_tag == null) {
            return;
        }
        TransactionIdentifier id = SipProvider.dialogId(call_id, local_tag, remote_tag);
        if (id.equals(dialog_id)) {
            return;
        }
        if (dialog_id != null) {
            sip_provider.removeSipProviderListener(dialog_id, this);
        }
        dialog_id = id;
        sip_provider.addSipProviderListener(dialog_id, this);
    }

    protected void removeDialogId() {
        if (dialog_id != null) {
            sip_provider.removeSipProviderListener(dialog_id, this);
            dialog_id = null;
        }
    }

    /** A new request inside the dialog, with the next local CSeq. */
    protected Message createRequest(String method, String contentType, String body) {
        local_cseq++;
        return createRequest(method, local_cseq, contentType, body);
    }

    protected Message createRequest(String method, long cseq, String contentType, String body) {
        SipURL target = (remote_contact != null) ? remote_contact.getAddress() : remote_name.getAddress();
        Message m = MessageFactory.createRequest(sip_provider, method, target, remote_name, local_name,
                local_contact, call_id, cseq, local_tag, remote_tag, contentType, body);
        for (String r : route) {
            m.addHeader(new Header("Route", r));
        }
        return m;
    }

    /** Sends a response to a request of this dialog, with the local tag. */
    protected Message respond(Message req, int code, String reason, String contentType, String body) {
        Message resp = MessageFactory.createResponse(req, code, reason, local_tag);
        if (local_contact != null && code > 100 && code < 300) {
            resp.setContactHeader(new ContactHeader(local_contact));
        }
        resp.setBody(contentType, body);
        sip_provider.sendMessage(resp);
        return resp;
    }
}

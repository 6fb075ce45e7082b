// Stand-in for the disguised SIP stack's subscriber dialog (org.dratevan.sip.dialog.SubscriberDialog):
// sends SUBSCRIBE requests built by the caller, reports their answers, and takes the NOTIFY requests
// of its event (the provider routes NOTIFY to it), answering them with 200 OK.
package org.dratevan.sip.dialog;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.EventHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;

public class SubscriberDialog extends Dialog implements TransactionClientListener {

    private final String event;
    private final String id;
    private final SubscriberDialogListener listener;
    private TransactionClient subscribe_tc;
    private Message last_subscribe;
    private boolean terminated = false;

    public SubscriberDialog(SipProvider sip_provider, String event, String id,
            SubscriberDialogListener listener) {
        super(sip_provider);
        this.event = event;
        this.id = id;
        this.listener = listener;
    }

    public String getEvent() {
        return event;
    }

    public String getId() {
        return id;
    }

    public boolean isTerminated() {
        return terminated;
    }

    /** Sends a SUBSCRIBE (a refresh when it carries this dialog's Call-ID). */
    public synchronized void subscribe(Message req) {
        if (subscribe_tc != null) {
            subscribe_tc.terminate();
        }
        last_subscribe = req;
        if (call_id == null || !call_id.equals(req.getCallId())) {
            call_id = req.getCallId();
            local_tag = req.getFromHeader().getTag();
            local_name = req.getFromHeader().getNameAddress();
            remote_name = req.getToHeader().getNameAddress();
            remote_tag = req.getToHeader().getTag();
        }
        local_cseq = req.getCSeqHeader().getSequenceNumber();
        // every SUBSCRIBE is a new transaction: a stored message sent again gets a new branch
        ViaHeader via = req.getViaHeader();
        if (via != null) {
            via.setBranch(SipProvider.pickBranch());
            req.removeViaHeader();
            req.addViaHeader(via);
        }
        ExpiresHeader eh = req.getExpiresHeader();
        terminated = (eh != null && eh.getDeltaSeconds() == 0);
        subscribe_tc = new TransactionClient(sip_provider, req, this, 0);
        subscribe_tc.request();
    }

    /**
     * Sends the last SUBSCRIBE again with a new body (next CSeq), keeping the dialog.
     */
    public synchronized void reSubscribe(String contact_url, String content_type, String body) {
        if (last_subscribe == null) {
            return;
        }
        Message req = new Message(last_subscribe);
        req.setCSeqHeader(req.getCSeqHeader().incSequenceNumber());
        if (remote_tag != null) {
            org.dratevan.sip.header.ToHeader to = req.getToHeader();
            to.setTag(remote_tag);
            req.setToHeader(to);
        }
        if (contact_url != null) {
            req.setContactHeader(new ContactHeader(new NameAddress(contact_url)));
        }
        req.setBody(content_type, body);
        subscribe(req);
    }

    /** Stops the pending SUBSCRIBE transaction (no callback). */
    public synchronized void tranTerminate() {
        if (subscribe_tc != null) {
            subscribe_tc.terminate();
        }
    }

    // ---------------- SUBSCRIBE answers ----------------

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        if (resp.getToHeader() != null && resp.getToHeader().getTag() != null) {
            remote_tag = resp.getToHeader().getTag();
        }
        if (resp.hasExpiresHeader() && resp.getExpiresHeader().getDeltaSeconds() == 0) {
            terminated = true;
        }
        int code = resp.getStatusLine().getCode();
        String reason = resp.getStatusLine().getReason();
        if (listener == null) {
            return;
        }
        if ("line-key-control".equals(event)) {
            listener.onDlgSubscriptionSuccessLineCtl(this, code, reason, resp);
        } else {
            listener.onDlgSubscriptionSuccess(this, code, reason, resp);
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        if (listener != null) {
            listener.onDlgSubscriptionFailure(this, resp.getStatusLine().getCode(),
                    resp.getStatusLine().getReason(), resp);
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        if (listener != null) {
            listener.onDlgSubscribeTimeout(this);
        }
    }

    // ---------------- NOTIFY ----------------

    /** Takes a NOTIFY of its own event (or one without an Event header). */
    @Override
    public boolean accepts(Message msg) {
        EventHeader eh = msg.getEventHeader();
        return msg.isNotify() && (eh == null || eh.getEvent().equalsIgnoreCase(event));
    }

    @Override
    public void onReceivedMessage(SipProvider provider, Message msg) {
        if (!msg.isNotify()) {
            return;
        }
        if (!accepts(msg)) {
            return;
        }
        Message resp = MessageFactory.createResponse(msg, 200, null, null);
        sip_provider.sendMessage(resp);
        Header ss = msg.getHeader("Subscription-State");
        String state = (ss != null) ? ss.getValue() : null;
        NameAddress from = msg.getFromHeader() != null ? msg.getFromHeader().getNameAddress() : null;
        NameAddress to = msg.getToHeader() != null ? msg.getToHeader().getNameAddress() : null;
        NameAddress contact = msg.getContactHeader() != null ? msg.getContactHeader().getNameAddress() : null;
        if (listener != null) {
            listener.onDlgNotify(this, from, to, contact, msg.getBodyType(), state, msg.getBody(), msg);
        }
        if (state != null && state.trim().toLowerCase().startsWith("terminated")) {
            terminated = true;
            if (listener != null) {
                listener.onDlgSubscriptionTerminated(this);
            }
        }
    }
}

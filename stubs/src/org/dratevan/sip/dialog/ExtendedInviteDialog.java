// Stand-in for the disguised SIP stack's extended INVITE dialog
// (org.dratevan.sip.dialog.ExtendedInviteDialog): InviteDialog plus REFER (RFC 3515) out and in,
// NOTIFY of the transfer's progress, INFO (DTMF) and the other in-dialog requests, and digest
// credentials for challenged requests.
package org.dratevan.sip.dialog;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.header.EventHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.SipMethods;
import org.dratevan.sip.message.SipResponses;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.transaction.TransactionClient;

public class ExtendedInviteDialog extends InviteDialog {

    private final ExtendedInviteDialogListener xlistener;
    /** The last REFER received (answered by acceptRefer / refuseRefer when they get null). */
    private Message last_refer;

    public ExtendedInviteDialog(SipProvider sip_provider, ExtendedInviteDialogListener listener) {
        super(sip_provider, listener);
        this.xlistener = listener;
    }

    /** With credentials used when the server answers 401/407 (username null: the From user). */
    public ExtendedInviteDialog(SipProvider sip_provider, String username, String realm, String passwd,
            ExtendedInviteDialogListener listener) {
        this(sip_provider, listener);
        this.username = username;
        this.realm = realm;
        this.passwd = passwd;
    }

    /**
     * Sends REFER (transfer).
     *
     * @param referred_by the Referred-By address (null: none), e.g. the local contact
     * @param refer_to    the transfer target (may carry ?Replaces=...)
     */
    public void refer(String referred_by, NameAddress refer_to) {
        Message req = createRequest(SipMethods.REFER, null, null);
        req.addHeader(new Header("Refer-To", refer_to.toString()));
        if (referred_by != null) {
            req.addHeader(new Header("Referred-By", new NameAddress(referred_by).toString()));
        }
        request(req);
    }

    /** Answers a REFER with 202 Accepted (refer null: the last REFER received). */
    public void acceptRefer(Message refer) {
        Message r = (refer != null) ? refer : last_refer;
        if (r != null) {
            respond(r, 202, null, null, null);
        }
    }

    /** Answers a REFER with 603 Decline (refer null: the last REFER received). */
    public void refuseRefer(Message refer) {
        Message r = (refer != null) ? refer : last_refer;
        if (r != null) {
            respond(r, 603, null, null, null);
        }
    }

    /** Sends one DTMF digit as INFO (application/dtmf-relay). */
    public void info(char signal, int duration) {
        request(SipMethods.INFO, "application/dtmf-relay",
                "Signal=" + signal + "\r\nDuration=" + duration + "\r\n");
    }

    @Override
    protected void onOtherRequest(Message msg) {
        String method = msg.getMethod();
        if (msg.isRefer()) {
            last_refer = msg;
            NameAddress refer_to = msg.getReferTo();
            if (refer_to == null) {
                respond(msg, 400, null, null, null);
                return;
            }
            if (xlistener != null) {
                xlistener.onDlgRefer(this, refer_to, msg.getReferredBy(), msg);
            }
        } else if (msg.isNotify()) {
            respond(msg, 200, null, null, null);
            EventHeader eh = msg.getEventHeader();
            if (xlistener != null) {
                xlistener.onDlgNotify(this, eh != null ? eh.getEvent() : null, msg.getBody(), msg);
            }
        } else if (SipMethods.isInfo(method) || "MESSAGE".equalsIgnoreCase(method)
                || "UPDATE".equalsIgnoreCase(method) || msg.isOptions()) {
            respond(msg, 200, null, null, null);
            if (xlistener != null) {
                xlistener.onDlgAltRequest(this, method, msg.getBody(), msg);
            }
        } else {
            super.onOtherRequest(msg);
        }
    }

    @Override
    protected void onOtherResponse(TransactionClient tc, Message resp) {
        String method = tc.getTransactionMethod();
        int code = (resp != null) ? resp.getStatusLine().getCode() : 408;
        String reason = (resp != null) ? resp.getStatusLine().getReason() : SipResponses.reasonOf(408);
        if (xlistener == null) {
            return;
        }
        if (SipMethods.isRefer(method)) {
            xlistener.onDlgReferResponse(this, code, reason, resp);
        } else {
            xlistener.onDlgAltResponse(this, method, code, reason, resp != null ? resp.getBody() : null, resp);
        }
    }
}

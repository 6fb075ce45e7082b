// Stand-in for the disguised SIP stack's INVITE dialog (org.dratevan.sip.dialog.InviteDialog):
// one call leg, either side. Outgoing: invite / inviteWithoutOffer, ACK for 2xx, cancel. Incoming:
// listen, ring, accept (2xx sent again until the ACK, T1 doubling to T2, 64*T1 at most), refuse.
// In the call: reInvite, bye, answers to BYE, re-INVITE and CANCEL; digest authentication of
// INVITE/BYE/re-INVITE when credentials are given (ExtendedInviteDialog).
package org.dratevan.sip.dialog;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.authentication.DigestAuthentication;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.PXExtensionNameHeader;
import org.dratevan.sip.header.PXGuiRequestHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.header.XLinekeyHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.message.SipMethods;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;
import org.dratevan.sip.provider.TransactionIdentifier;
import org.dratevan.sip.transaction.TransactionClient;
import org.dratevan.sip.transaction.TransactionClientListener;

public class InviteDialog extends Dialog implements TransactionClientListener {

    public static final int D_INIT = 0;
    public static final int D_WAITING = 1;
    public static final int D_INVITING = 2;
    public static final int D_INVITED = 3;
    public static final int D_ACCEPTED = 4;
    public static final int D_CALL = 5;
    public static final int D_REINVITING = 6;
    public static final int D_REINVITED = 7;
    public static final int D_BYEING = 8;
    public static final int D_CLOSE = 9;

    protected InviteDialogListener listener;
    protected int status = D_INIT;
    /** The INVITE (or re-INVITE) being handled: sent or received. */
    protected Message invite_req;
    protected TransactionClient invite_tc;
    protected TransactionIdentifier server_tid;
    /** Last response sent to the INVITE being handled (sent again on a retransmitted INVITE). */
    private Message last_invite_resp;
    private Message last_ack;
    private ScheduledFuture<?> resp_timer;
    private ScheduledFuture<?> resp_timeout;
    private long resp_interval;
    private boolean listening = false;
    /** cancel() was called: a 2xx that crosses the CANCEL is ACKed and ended with BYE. */
    private boolean cancelled = false;

    /** Credentials for 401/407 answers (set by ExtendedInviteDialog; null: none). */
    protected String username;
    protected String realm;
    protected String passwd;
    private int auth_attempts = 0;

    public InviteDialog(SipProvider sip_provider, InviteDialogListener listener) {
        super(sip_provider);
        this.listener = listener;
    }

    public int getStatus() {
        return status;
    }

    public boolean isConfirmed() {
        return status >= D_ACCEPTED && status < D_CLOSE;
    }

    public boolean isSession() {
        return status == D_CALL || status == D_REINVITING || status == D_REINVITED;
    }

    // ---------------- UAC ----------------

    /**
     * Sends an INVITE.
     *
     * @param callee   target URI or name-addr ("sip:200@pbx", "200@pbx")
     * @param caller   local From address
     * @param contact  local Contact
     * @param sdp      SDP offer (null: no offer)
     * @param cmd_cseq when not null, sent as the X-Nyc-Linekey-ctl (line key) header value
     * @param body     when not null, sent as the P-X-GuiRequest header value
     * @param extraName when not null, sent as the P-X-ExtensionName header value
     */
    public void invite(String callee, String caller, String contact, String sdp, String cmd_cseq,
            String body, String extraName) {
        remote_name = new NameAddress(callee);
        local_name = new NameAddress(caller);
        local_contact = (contact != null) ? new NameAddress(contact) : local_name;
        local_tag = SipProvider.pickTag();
        call_id = sip_provider.pickCallId();
        local_cseq = 1;
        Message req = MessageFactory.createRequest(sip_provider, SipMethods.INVITE,
                remote_name.getAddress(), remote_name, local_name, local_contact, call_id, local_cseq,
                local_tag, null, sdp != null ? "application/sdp" : null, sdp);
        req.addHeader(new Header("Allow", "INVITE, ACK, CANCEL, BYE, OPTIONS, INFO, REFER, NOTIFY, UPDATE"));
        if (cmd_cseq != null) {
            req.addHeader(new XLinekeyHeader(cmd_cseq));
        }
        if (body != null) {
            req.addHeader(new PXGuiRequestHeader(body));
        }
        if (extraName != null) {
            req.addHeader(new PXExtensionNameHeader(extraName));
        }
        invite(req);
    }

    /** Sends an INVITE with no SDP offer (the offer then comes in the 2xx, the answer in the ACK). */
    public void inviteWithoutOffer(String callee, String caller, String contact, String cmd_cseq,
            String body) {
        invite(callee, caller, contact, null, cmd_cseq, body, null);
    }

    /** Sends a ready INVITE request. */
    public void invite(Message req) {
        invite_req = req;
        if (call_id == null) {
            update(UAC, req);
            local_contact = req.getContactHeader() != null ? req.getContactHeader().getNameAddress() : local_name;
        }
        status = D_INVITING;
        invite_tc = new TransactionClient(sip_provider, req, this, 0);
        invite_tc.request();
    }

    /** Cancels the pending outgoing INVITE; the INVITE then ends with 487. */
    public void cancel() {
        if (status != D_INVITING || invite_req == null) {
            return;
        }
        cancelled = true;
        new TransactionClient(sip_provider, MessageFactory.createCancelRequest(invite_req), this, 0).request();
    }

    /** Sends a re-INVITE with a new offer (e.g. a=sendonly for hold). */
    public void reInvite(String contact, String sdp) {
        if (!isSession()) {
            return;
        }
        if (contact != null) {
            local_contact = new NameAddress(contact);
        }
        Message req = createRequest(SipMethods.INVITE, sdp != null ? "application/sdp" : null, sdp);
        invite_req = req;
        status = D_REINVITING;
        invite_tc = new TransactionClient(sip_provider, req, this, 0);
        invite_tc.request();
    }

    /** Hangs up a confirmed call with BYE; returns the BYE sent (null when not in a call). */
    public Message bye() {
        if (!isConfirmed() && status != D_ACCEPTED) {
            return null;
        }
        stopResponseTimers();
        status = D_BYEING;
        Message bye = createRequest(SipMethods.BYE, null, null);
        new TransactionClient(sip_provider, bye, this, 0).request();
        return bye;
    }

    /** Sends another request in the dialog (INFO, MESSAGE, UPDATE, NOTIFY, REFER, ...). */
    public TransactionClient request(String method, String contentType, String body) {
        Message req = createRequest(method, contentType, body);
        return request(req);
    }

    public TransactionClient request(Message req) {
        TransactionClient tc = new TransactionClient(sip_provider, req, this, 0);
        tc.request();
        return tc;
    }

    // ---------------- UAS ----------------

    /** Waits for a new incoming INVITE on this provider. */
    public void listen() {
        status = D_WAITING;
        listening = true;
        sip_provider.addSipProviderListener(new TransactionIdentifier(SipMethods.INVITE), this);
    }

    /** While listening, takes a new INVITE; a dialog already in use lets the next listener have it. */
    @Override
    public boolean accepts(Message msg) {
        return !msg.isInvite() || status == D_WAITING;
    }

    private void stopListening() {
        if (listening) {
            listening = false;
            sip_provider.removeSipProviderListener(new TransactionIdentifier(SipMethods.INVITE), this);
        }
    }

    /** Sends a provisional or final response to the INVITE being handled. */
    public void respond(int code, String reason, String contact, String sdp) {
        if (invite_req == null || (status != D_INVITED && status != D_REINVITED)) {
            return;
        }
        if (contact != null) {
            local_contact = new NameAddress(contact);
        }
        last_invite_resp = respond(invite_req, code, reason, sdp != null ? "application/sdp" : null, sdp);
        if (code >= 200 && code < 300) {
            status = D_ACCEPTED;
            startResponseTimers();
        } else if (code >= 300) {
            if (status == D_REINVITED) {
                status = D_CALL;
            } else {
                close();
            }
        }
    }

    /** Accepts the INVITE or re-INVITE with 200 OK and the SDP answer (or offer). */
    public void accept(String contact, String sdp) {
        respond(200, null, contact, sdp);
    }

    /** Refuses the INVITE (e.g. 486 Busy Here, 603 Decline) or the re-INVITE (e.g. 488). */
    public void refuse(int code, String reason) {
        respond(code, reason, null, null);
    }

    private void startResponseTimers() {
        stopResponseTimers();
        resp_interval = SipStack.retransmission_timeout;
        scheduleResponse();
        resp_timeout = SipProvider.getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                onAckTimeout();
            }
        }, 64 * SipStack.retransmission_timeout, TimeUnit.MILLISECONDS);
    }

    private void scheduleResponse() {
        if (sip_provider.isReliable()) {
            return;
        }
        resp_timer = SipProvider.getTimer().schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (InviteDialog.this) {
                    if (status != D_ACCEPTED || last_invite_resp == null) {
                        return;
                    }
                    sip_provider.sendMessage(last_invite_resp);
                    resp_interval = Math.min(2 * resp_interval, SipStack.max_retransmission_timeout);
                    scheduleResponse();
                }
            }
        }, resp_interval, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopResponseTimers() {
        if (resp_timer != null) {
            resp_timer.cancel(false);
            resp_timer = null;
        }
        if (resp_timeout != null) {
            resp_timeout.cancel(false);
            resp_timeout = null;
        }
    }

    private void onAckTimeout() {
        if (status != D_ACCEPTED) {
            return;
        }
        stopResponseTimers();
        if (listener != null) {
            listener.onDlgTimeout(this);
        }
        status = D_CALL;
        bye();
    }

    /** Ends the dialog: stops timers and leaves the provider; false when already ended. */
    private boolean terminate() {
        synchronized (this) {
            if (status == D_CLOSE) {
                return false;
            }
            status = D_CLOSE;
        }
        stopResponseTimers();
        stopListening();
        removeDialogId();
        if (server_tid != null) {
            sip_provider.removeSipProviderListener(server_tid, this);
        }
        return true;
    }

    /** Ends the dialog (also stops listening) and tells the listener once (onDlgClose). */
    public void close() {
        if (terminate() && listener != null) {
            listener.onDlgClose(this);
        }
    }

    /** Ends the dialog, then reports the event that ended it and onDlgClose. */
    private void closeAfter(Runnable report) {
        if (!terminate()) {
            return;
        }
        if (listener != null) {
            report.run();
            listener.onDlgClose(this);
        }
    }

    // ---------------- received requests and late 2xx ----------------

    @Override
    public void onReceivedMessage(SipProvider provider, Message msg) {
        if (msg.isResponse()) {
            // a 2xx to our INVITE sent again after the transaction ended: ACK it again
            if (msg.getStatusLine().getCode() < 300 && SipMethods.isInvite(msg.getTransactionMethod())
                    && last_ack != null) {
                sip_provider.sendMessage(last_ack);
            }
            return;
        }
        if (msg.isInvite()) {
            onInvite(msg);
        } else if (msg.isAck()) {
            onAck(msg);
        } else if (msg.isCancel()) {
            onCancel(msg);
        } else if (msg.isBye()) {
            respond(msg, 200, null, null, null);
            closeAfter(() -> listener.onDlgBye(this, msg));
        } else {
            onOtherRequest(msg);
        }
    }

    private void onInvite(Message msg) {
        TransactionIdentifier tid = msg.getTransactionId();
        if (tid.equals(server_tid)) {
            // retransmission
            if (last_invite_resp != null) {
                sip_provider.sendMessage(last_invite_resp);
            }
            return;
        }
        if (status == D_WAITING) {
            stopListening();
            invite_req = msg;
            local_tag = SipProvider.pickTag();
            update(UAS, msg);
            server_tid = tid;
            sip_provider.addSipProviderListener(server_tid, this);
            status = D_INVITED;
            last_invite_resp = respond(msg, 100, null, null, null);
            if (listener != null) {
                listener.onDlgInvite(this, local_name, remote_name, msg.getBody(), msg);
            }
        } else if (status == D_CALL) {
            update(UAS, msg);
            if (server_tid != null) {
                sip_provider.removeSipProviderListener(server_tid, this);
            }
            server_tid = tid;
            sip_provider.addSipProviderListener(server_tid, this);
            invite_req = msg;
            status = D_REINVITED;
            if (listener != null) {
                listener.onDlgReInvite(this, msg.getBody(), msg);
            }
        } else if (status == D_REINVITING || status == D_REINVITED) {
            respond(msg, 491, null, null, null);
        } else if (!listening) {
            respond(msg, 486, null, null, null);
        }
    }

    private void onAck(Message msg) {
        if (status != D_ACCEPTED) {
            return;
        }
        stopResponseTimers();
        status = D_CALL;
        if (listener != null) {
            listener.onDlgAck(this, msg.getBody(), msg);
        }
    }

    private void onCancel(Message msg) {
        if (status != D_INVITED) {
            respond(msg, 481, null, null, null);
            return;
        }
        respond(msg, 200, null, null, null);
        last_invite_resp = respond(invite_req, 487, null, null, null);
        closeAfter(() -> listener.onDlgCancel(this, msg));
    }

    /** INFO, REFER, NOTIFY, ...: answered by ExtendedInviteDialog; refused here. */
    protected void onOtherRequest(Message msg) {
        respond(msg, msg.isOptions() ? 200 : 405, null, null, null);
    }

    // ---------------- client transaction events ----------------

    private boolean isInviteTc(TransactionClient tc) {
        return tc == invite_tc;
    }

    @Override
    public void onTransProvisionalResponse(TransactionClient tc, Message resp) {
        if (!isInviteTc(tc) || status != D_INVITING) {
            return;
        }
        if (resp.getToHeader() != null && resp.getToHeader().getTag() != null) {
            update(UAC, resp);
        }
        if (listener != null) {
            listener.onDlgInviteProvisionalResponse(this, resp.getStatusLine().getCode(),
                    resp.getStatusLine().getReason(), resp.getBody(), resp);
        }
    }

    @Override
    public void onTransSuccessResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusLine().getCode();
        String reason = resp.getStatusLine().getReason();
        String method = tc.getTransactionMethod();
        if (isInviteTc(tc)) {
            boolean re = (status == D_REINVITING);
            update(UAC, resp);
            last_ack = createRequest(SipMethods.ACK, invite_req.getCSeqHeader().getSequenceNumber(), null, null);
            sip_provider.sendMessage(last_ack);
            status = D_CALL;
            auth_attempts = 0;
            if (cancelled && !re) {
                bye();
                return;
            }
            if (listener != null) {
                if (re) {
                    listener.onDlgReInviteSuccessResponse(this, code, reason, resp.getBody(), resp);
                } else {
                    listener.onDlgInviteSuccessResponse(this, code, reason, resp.getBody(), resp);
                }
            }
        } else if (SipMethods.isBye(method)) {
            closeAfter(() -> listener.onDlgByeSuccessResponse(this, code, reason, resp));
        } else if (!SipMethods.isCancel(method)) {
            onOtherResponse(tc, resp);
        }
    }

    @Override
    public void onTransFailureResponse(TransactionClient tc, Message resp) {
        int code = resp.getStatusLine().getCode();
        String reason = resp.getStatusLine().getReason();
        String method = tc.getTransactionMethod();
        if ((code == 401 || code == 407) && !SipMethods.isCancel(method) && retryWithCredentials(tc, resp)) {
            return;
        }
        if (isInviteTc(tc)) {
            if (status == D_REINVITING) {
                status = D_CALL;
                if (listener != null) {
                    listener.onDlgReInviteFailureResponse(this, code, reason, resp);
                }
            } else {
                closeAfter(() -> listener.onDlgInviteFailureResponse(this, code, reason, resp));
            }
        } else if (SipMethods.isBye(method)) {
            closeAfter(() -> listener.onDlgByeFailureResponse(this, code, reason, resp));
        } else if (!SipMethods.isCancel(method)) {
            onOtherResponse(tc, resp);
        }
    }

    @Override
    public void onTransTimeout(TransactionClient tc) {
        String method = tc.getTransactionMethod();
        if (isInviteTc(tc)) {
            if (status == D_REINVITING) {
                status = D_CALL;
                if (listener != null) {
                    listener.onDlgReInviteTimeout(this);
                }
            } else {
                closeAfter(() -> listener.onDlgTimeout(this));
            }
        } else if (SipMethods.isBye(method)) {
            close();
        } else if (!SipMethods.isCancel(method)) {
            onOtherResponse(tc, null);
        }
    }

    /** Answer (or timeout, resp null) of a request sent with request(...). */
    protected void onOtherResponse(TransactionClient tc, Message resp) {
    }

    /**
     * Sends the request again with Authorization / Proxy-Authorization for a 401 / 407, when
     * credentials were given (at most 3 times in a row).
     */
    private boolean retryWithCredentials(TransactionClient tc, Message resp) {
        if (passwd == null || auth_attempts >= 3) {
            return false;
        }
        boolean proxy = resp.getStatusLine().getCode() == 407;
        WwwAuthenticateHeader challenge = proxy ? resp.getProxyAuthenticateHeader() : resp.getWwwAuthenticateHeader();
        if (challenge == null) {
            return false;
        }
        auth_attempts++;
        Message req = new Message(tc.getRequestMessage());
        req.setRemote(null, 0, null, null);
        local_cseq++;
        req.setCSeqHeader(new org.dratevan.sip.header.CSeqHeader(local_cseq, req.getTransactionMethod()));
        ViaHeader via = req.getViaHeader();
        via.setBranch(SipProvider.pickBranch());
        req.removeViaHeader();
        req.addViaHeader(via);
        String qop = challenge.getQopOptionsParam() != null ? "auth" : null;
        String user = (username != null) ? username : local_name.getAddress().getUserName();
        DigestAuthentication digest = new DigestAuthentication(req.getTransactionMethod(),
                req.getRequestLine().getAddress().toString(), challenge, qop, req.getBody(), user, passwd);
        if (proxy) {
            req.setProxyAuthorizationHeader(digest.getProxyAuthorizationHeader());
        } else {
            req.setAuthorizationHeader(digest.getAuthorizationHeader());
        }
        TransactionClient ntc = new TransactionClient(sip_provider, req, this, 0);
        if (isInviteTc(tc)) {
            invite_req = req;
            invite_tc = ntc;
        }
        ntc.request();
        return true;
    }
}

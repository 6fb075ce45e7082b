// Stand-in for the disguised SIP stack's extended call (org.dratevan.sip.call.ExtendedCall): a Call
// over an ExtendedInviteDialog, adding transfer (REFER), DTMF by INFO and digest credentials.
//
// API note for the user agent (jp.dranorel.sipua.UserAgent):
//   Outgoing: c = new ExtendedCall(sip_provider, from_url, contact_url, listener)   (or with
//     username, realm, passwd before the listener, to answer 401/407 to INVITE/BYE/re-INVITE);
//     c.call(target, null, null, sdp, null, null, null)  [cmd_cseq -> X-Nyc-Linekey-ctl header,
//     body -> P-X-GuiRequest header, extraName -> P-X-ExtensionName header; null: not sent;
//     null sdp: INVITE without offer]. Events: onCallRinging(call, resp) on 18x,
//     onCallAccepted(call, sdp, resp) on 2xx (ACK already sent), onCallRefused(call, reason, resp)
//     on 4xx-6xx (487 after cancel), onCallRedirection(call, reason, contacts, resp) on 3xx,
//     onCallTimeout(call). c.cancel() while ringing.
//   Incoming: c = new ExtendedCall(...); c.listen() -> onCallIncoming(call, callee, caller, sdp,
//     invite) (100 sent); then c.ring(null) (180), c.accept(sdp) (200, re-sent until the ACK ->
//     onCallConfirmed(call, sdp, ack)), c.busy() (486), c.refuse() (603), c.refuse(code, reason).
//     onCallCancel(call, cancel) when the caller gives up. Listen again with a new call.
//   In the call: c.modify(sdp) re-INVITE (hold: a=sendonly / resume: a=sendrecv) ->
//     onCallReInviteAccepted / onCallReInviteRefused / onCallReInviteTimeout; a re-INVITE from the
//     peer -> onCallModifying(call, sdp, invite), answer c.accept(sdp) or c.refuse(488, null); its
//     ACK -> onCallConfirmed again.
//     c.info(digit, ms) sends DTMF as INFO application/dtmf-relay. c.bye() or c.hangup() (CANCEL /
//     603 / BYE by state): onCallClosing(call, bye) when the BYE goes out, onCallClosed(call, resp)
//     on its answer; the peer's BYE -> onCallBye(call, bye).
//   Transfer: c.transfer(refer_to, null) sends REFER -> onCallTransferAccepted / Refused, then
//     NOTIFY -> onCallTransferSuccess / Failure. A REFER from the peer -> onCallTransfer(call,
//     refer_to, referred_by, refer); answer c.acceptTransfer() (202) / c.refuseTransfer() (603);
//     report with c.notify(code, reason).
//   State: c.isOnCall(), c.isClosed(), c.getDialog().getStatus() (InviteDialog.D_*), fields
//     local_sdp / remote_sdp (strings; parse with org.dratevan.sdp.SessionDescriptor).
//   All callbacks run on the provider's receive thread or the SIP timer thread.
package org.dratevan.sip.call;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.dialog.ExtendedInviteDialog;
import org.dratevan.sip.dialog.ExtendedInviteDialogListener;
import org.dratevan.sip.dialog.InviteDialog;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

public class ExtendedCall extends Call implements ExtendedInviteDialogListener {

    protected ExtendedCallListener xlistener;
    /** The last REFER received. */
    protected Message refer;
    protected String username;
    protected String realm;
    protected String passwd;

    public ExtendedCall(SipProvider sip_provider, String from_url, String contact_url,
            ExtendedCallListener listener) {
        super(sip_provider, from_url, contact_url, listener);
        this.xlistener = listener;
    }

    @Override
    protected InviteDialog createDialog() {
        if (passwd != null) {
            return new ExtendedInviteDialog(sip_provider, username, realm, passwd, this);
        }
        return new ExtendedInviteDialog(sip_provider, this);
    }

    /** Asks the peer to call refer_to (REFER; transferTarget is not used here). */
    public void transfer(String refer_to, String transferTarget) {
        if (dialog instanceof ExtendedInviteDialog) {
            ((ExtendedInviteDialog) dialog).refer(contact_url, new NameAddress(refer_to));
        }
    }

    /** 202 Accepted to the last REFER. */
    public void acceptTransfer() {
        if (dialog instanceof ExtendedInviteDialog) {
            ((ExtendedInviteDialog) dialog).acceptRefer(refer);
        }
    }

    /** 603 Decline to the last REFER. */
    public void refuseTransfer() {
        if (dialog instanceof ExtendedInviteDialog) {
            ((ExtendedInviteDialog) dialog).refuseRefer(refer);
        }
    }

    /** Sends one DTMF digit by INFO. */
    public void info(char signal, int duration) {
        if (dialog instanceof ExtendedInviteDialog) {
            ((ExtendedInviteDialog) dialog).info(signal, duration);
        }
    }

    // ---------------- ExtendedInviteDialogListener ----------------

    @Override
    public void onDlgRefer(InviteDialog d, NameAddress refer_to, NameAddress referred_by, Message msg) {
        refer = msg;
        if (xlistener != null) {
            xlistener.onCallTransfer(this, refer_to, referred_by, msg);
        }
    }

    @Override
    public void onDlgReferResponse(InviteDialog d, int code, String reason, Message msg) {
        if (xlistener == null) {
            return;
        }
        if (code >= 200 && code < 300) {
            xlistener.onCallTransferAccepted(this, msg);
        } else if (code >= 300) {
            xlistener.onCallTransferRefused(this, reason, msg);
        }
    }

    @Override
    public void onDlgNotify(InviteDialog d, String event, String sipfrag, Message msg) {
        if (xlistener == null || event == null || !event.startsWith("refer") || sipfrag == null) {
            return;
        }
        String line = sipfrag.trim();
        int eol = line.indexOf('\n');
        if (eol >= 0) {
            line = line.substring(0, eol).trim();
        }
        String[] p = line.split(" ", 3);
        if (p.length < 2) {
            return;
        }
        int code;
        try {
            code = Integer.parseInt(p[1]);
        } catch (NumberFormatException e) {
            return;
        }
        if (code >= 200 && code < 300) {
            xlistener.onCallTransferSuccess(this, msg);
        } else if (code >= 300) {
            xlistener.onCallTransferFailure(this, p.length > 2 ? p[2] : "", msg);
        }
    }

    @Override
    public void onDlgAltRequest(InviteDialog d, String method, String body, Message msg) {
        if (xlistener != null) {
            xlistener.onCallInfo(this, method, body, msg);
        }
    }
}

// Stand-in for the disguised SIP stack's call (org.dratevan.sip.call.Call): one call over an
// InviteDialog, keeping the local and remote SDP and reporting to a CallListener.
package org.dratevan.sip.call;

import java.util.Vector;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.dialog.InviteDialog;
import org.dratevan.sip.dialog.InviteDialogListener;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

public class Call implements InviteDialogListener {

    public SipProvider sip_provider;
    public InviteDialog dialog;
    /** Local address (From of our INVITE). */
    public String from_url;
    /** Local Contact. */
    public String contact_url;
    public String local_sdp;
    public String remote_sdp;
    protected CallListener listener;

    public Call(SipProvider sip_provider, String from_url, String contact_url, CallListener listener) {
        this.sip_provider = sip_provider;
        this.from_url = from_url;
        this.contact_url = contact_url;
        this.listener = listener;
    }

    protected InviteDialog createDialog() {
        return new InviteDialog(sip_provider, this);
    }

    /** Waits for an incoming call. */
    public void listen() {
        dialog = createDialog();
        dialog.listen();
    }

    /**
     * Calls target_url. Null local_url / contact_url / sdp fall back to from_url / contact_url /
     * local_sdp; with no SDP the INVITE carries no offer. cmd_cseq, body and extraName: see
     * InviteDialog.invite.
     */
    public void call(String target_url, String local_url, String contact_url, String sdp,
            String cmd_cseq, String body, String extraName) {
        dialog = createDialog();
        if (local_url == null) {
            local_url = from_url;
        }
        if (contact_url == null) {
            contact_url = this.contact_url;
        }
        if (sdp != null) {
            local_sdp = sdp;
        }
        if (local_sdp != null) {
            dialog.invite(target_url, local_url, contact_url, local_sdp, cmd_cseq, body, extraName);
        } else {
            dialog.inviteWithoutOffer(target_url, local_url, contact_url, cmd_cseq, body);
        }
    }

    /** 180 Ringing to the incoming INVITE (with early-media SDP when sdp is not null). */
    public void ring(String sdp) {
        if (dialog != null) {
            dialog.respond(180, null, contact_url, sdp);
        }
    }

    /** 200 OK to the incoming INVITE or re-INVITE, with sdp (null: the stored local SDP). */
    public void accept(String sdp) {
        if (sdp != null) {
            local_sdp = sdp;
        }
        if (dialog != null) {
            dialog.accept(contact_url, local_sdp);
        }
    }

    /** Refuses the incoming INVITE (or re-INVITE) with code, e.g. 486, 603, 488. */
    public void refuse(int code, String reason) {
        if (dialog != null) {
            dialog.refuse(code, reason);
        }
    }

    /** BYE. */
    public void bye() {
        if (dialog == null) {
            return;
        }
        Message bye = dialog.bye();
        if (bye != null && listener != null) {
            listener.onCallClosing(this, bye);
        }
    }

    /** Ends the call whatever its state: stops listening, CANCEL, 603, or BYE. */
    public void hangup() {
        if (dialog == null) {
            return;
        }
        switch (dialog.getStatus()) {
            case InviteDialog.D_INVITING:
                dialog.cancel();
                break;
            case InviteDialog.D_INVITED:
                dialog.refuse(603, null);
                break;
            case InviteDialog.D_WAITING:
                dialog.close();
                break;
            case InviteDialog.D_INIT:
            case InviteDialog.D_CLOSE:
            case InviteDialog.D_BYEING:
                break;
            default:
                bye();
                break;
        }
    }

    /** Sends a re-INVITE with sdp (e.g. a=sendonly to hold, a=sendrecv to resume). */
    public void modify(String sdp) {
        if (sdp != null) {
            local_sdp = sdp;
        }
        if (dialog != null) {
            dialog.reInvite(contact_url, local_sdp);
        }
    }

    public void printLog(String str, int level) {
        if (sip_provider != null && sip_provider.getLog() != null) {
            sip_provider.getLog().println("Call: " + str, level);
        }
    }

    private static boolean has(String s) {
        return s != null && s.length() > 0;
    }

    // ---------------- InviteDialogListener ----------------

    @Override
    public void onDlgInvite(InviteDialog d, NameAddress callee, NameAddress caller, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (listener != null) {
            listener.onCallIncoming(this, callee, caller, sdp, msg);
        }
    }

    @Override
    public void onDlgReInvite(InviteDialog d, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (listener != null) {
            listener.onCallModifying(this, sdp, msg);
        }
    }

    @Override
    public void onDlgInviteProvisionalResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (code >= 180 && listener != null) {
            listener.onCallRinging(this, msg);
        }
    }

    @Override
    public void onDlgInviteSuccessResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (listener != null) {
            listener.onCallAccepted(this, sdp, msg);
        }
    }

    @Override
    public void onDlgInviteFailureResponse(InviteDialog d, int code, String reason, Message msg) {
        if (listener == null) {
            return;
        }
        if (code >= 300 && code < 400) {
            Vector<String> contacts = new Vector<String>();
            for (Header h : msg.getContacts().getHeaders()) {
                contacts.add(h.getValue());
            }
            listener.onCallRedirection(this, reason, contacts, msg);
        } else {
            listener.onCallRefused(this, reason, msg);
        }
    }

    @Override
    public void onDlgTimeout(InviteDialog d) {
        if (listener != null) {
            listener.onCallTimeout(this);
        }
    }

    @Override
    public void onDlgReInviteSuccessResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (listener != null) {
            listener.onCallReInviteAccepted(this, sdp, msg);
        }
    }

    @Override
    public void onDlgReInviteFailureResponse(InviteDialog d, int code, String reason, Message msg) {
        if (listener != null) {
            listener.onCallReInviteRefused(this, reason, msg);
        }
    }

    @Override
    public void onDlgReInviteTimeout(InviteDialog d) {
        if (listener != null) {
            listener.onCallReInviteTimeout(this);
        }
    }

    @Override
    public void onDlgAck(InviteDialog d, String sdp, Message msg) {
        if (has(sdp)) {
            remote_sdp = sdp;
        }
        if (listener != null) {
            listener.onCallConfirmed(this, sdp, msg);
        }
    }

    @Override
    public void onDlgCancel(InviteDialog d, Message msg) {
        if (listener != null) {
            listener.onCallCancel(this, msg);
        }
    }

    @Override
    public void onDlgBye(InviteDialog d, Message msg) {
        if (listener != null) {
            listener.onCallBye(this, msg);
        }
    }

    @Override
    public void onDlgByeSuccessResponse(InviteDialog d, int code, String reason, Message msg) {
        if (listener != null) {
            listener.onCallClosed(this, msg);
        }
    }

    @Override
    public void onDlgByeFailureResponse(InviteDialog d, int code, String reason, Message msg) {
        if (listener != null) {
            listener.onCallClosed(this, msg);
        }
    }
}

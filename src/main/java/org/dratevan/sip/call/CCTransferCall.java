package org.dratevan.sip.call;

import android.text.TextUtils;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.dialog.ExtendedInviteDialog;
import org.dratevan.sip.dialog.ExtendedInviteDialogListener;
import org.dratevan.sip.dialog.InviteDialog;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.provider.SipProvider;

/**
 * Call that can send, accept and refuse transfers through an ExtendedInviteDialog, optionally with
 * credentials for authentication.
 */
public class CCTransferCall extends ExtendedCall implements ExtendedInviteDialogListener {

    ExtendedCallListener xcall_listener;
    /**
     * REFER message field of this class. acceptTransfer() and refuseTransfer() answer the
     * inherited one as it stands.
     */
    Message refer;
    String username;
    String realm;
    String passwd;
    String next_nonce;
    String qop;

    /**
     * Creates a new CC_Transfer_Call. The 'call' is not started.
     *
     * @param sip_provider the SIP provider.
     * @param local_url
     * @param contact_url
     * @param listener the call listener.
     */
    public CCTransferCall(SipProvider sip_provider, String local_url, String contact_url,
            ExtendedCallListener listener) {
        super(sip_provider, local_url, contact_url, listener);
        xcall_listener = listener;
        refer = null;
        username = null;
        realm = null;
        passwd = null;
        next_nonce = null;
        qop = null;
    }

    /**
     * Creates a new CC_Transfer_Call with authentication credentials. The 'call' is not started.
     *
     * @param sip_provider the SIP provider.
     * @param from_url
     * @param contact_url
     * @param username the username (when different from #username# part of #from_url#).
     * @param realm the realm (used to generate the response).
     * @param passwd the passwd (used to generate the response).
     * @param listener the call listener.
     */
    public CCTransferCall(SipProvider sip_provider, String from_url, String contact_url,
            String username, String realm, String passwd, ExtendedCallListener listener) {
        super(sip_provider, from_url, contact_url, listener);
        xcall_listener = listener;
        refer = null;
        this.username = username;
        this.realm = realm;
        this.passwd = passwd;
        next_nonce = null;
        qop = null;
    }

    @Override
    public void call(String target_url, String local_url, String contact_url, String sdp,
            String cmd_cseq, String body, String extraName) {
        printLog("calling " + target_url, 3);
        // A non-null username selects the dialog that carries credentials, used to generate the
        // response. realm and passwd are passed as given.
        if (username != null) {
            dialog = new ExtendedInviteDialog(sip_provider, username, realm, passwd, this);
        } else {
            dialog = new ExtendedInviteDialog(sip_provider, this);
        }
        // Null arguments fall back to the values given at construction.
        if (local_url == null) {
            local_url = from_url;
        }
        if (contact_url == null) {
            contact_url = this.contact_url;
        }
        // A null sdp keeps any local SDP already stored.
        if (sdp != null) {
            local_sdp = sdp;
        }
        // With no local SDP, the INVITE carries no offer, and extraName is not passed along.
        if (local_sdp != null) {
            dialog.invite(target_url, local_url, contact_url, local_sdp, cmd_cseq, body, extraName);
        } else {
            dialog.inviteWithoutOffer(target_url, local_url, contact_url, cmd_cseq, body);
        }
    }

    @Override
    public void transfer(String refer_to, String transferTarget) {
        // Adds a Replaces header to the Refer-To URI. Example: "sip:b@h" with target "x" gives
        // "sip:b@h?Replaces=x". An empty or null target sends a plain transfer.
        if (!TextUtils.isEmpty(transferTarget)) {
            refer_to = refer_to + "?" + "Replaces=" + transferTarget;
        }
        ((ExtendedInviteDialog) dialog).refer(this.contact_url, new NameAddress(refer_to));
    }

    /**
     * Depends on dialog having been created by call() and on refer holding the REFER to answer.
     */
    @Override
    public void acceptTransfer() {
        ((ExtendedInviteDialog) dialog).acceptRefer(super.refer);
    }

    @Override
    public void refuseTransfer() {
        ((ExtendedInviteDialog) dialog).refuseRefer(super.refer);
    }

    /**
     * ********* Methods implementing the ExtendedInviteDialogListener interface **********
     */

    @Override
    public void onDlgInviteSuccessResponse(InviteDialog dialog, int code, String reason, String body,
                                    Message resp) {
        // A null or empty body keeps the previous remote SDP. The listener is notified only after
        // the dialog has been updated.
        if ((body != null) && (body.length() != 0)) {
            remote_sdp = body;
        }
        dialog.update(0, resp);
        if (xcall_listener != null) {
            xcall_listener.onCallAccepted(this, body, resp);
        }
    }

}

// Part of the stand-in for the disguised SIP stack: the events of an INVITE dialog. Every method has
// an empty default, so a listener implements only what it uses.
package org.dratevan.sip.dialog;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface InviteDialogListener {
    /** A new INVITE arrived on a listening dialog (100 Trying already sent). sdp may be null. */
    default void onDlgInvite(InviteDialog d, NameAddress callee, NameAddress caller, String sdp, Message msg) {}

    /** A re-INVITE arrived; answer with accept(contact, sdp) or refuse(code, reason). */
    default void onDlgReInvite(InviteDialog d, String sdp, Message msg) {}

    default void onDlgInviteProvisionalResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {}

    /** The INVITE was accepted (ACK already sent). */
    default void onDlgInviteSuccessResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {}

    /** The INVITE was refused, redirected or cancelled (487). */
    default void onDlgInviteFailureResponse(InviteDialog d, int code, String reason, Message msg) {}

    /** No answer to the INVITE, or no ACK to our 2xx. */
    default void onDlgTimeout(InviteDialog d) {}

    default void onDlgReInviteSuccessResponse(InviteDialog d, int code, String reason, String sdp, Message msg) {}

    default void onDlgReInviteFailureResponse(InviteDialog d, int code, String reason, Message msg) {}

    default void onDlgReInviteTimeout(InviteDialog d) {}

    /** The ACK to our 2xx arrived; sdp is its body (delayed offer) or null. */
    default void onDlgAck(InviteDialog d, String sdp, Message msg) {}

    /** The caller cancelled the pending INVITE (200 to CANCEL and 487 already sent). */
    default void onDlgCancel(InviteDialog d, Message msg) {}

    /** The peer hung up (200 to BYE already sent). */
    default void onDlgBye(InviteDialog d, Message msg) {}

    default void onDlgByeSuccessResponse(InviteDialog d, int code, String reason, Message msg) {}

    default void onDlgByeFailureResponse(InviteDialog d, int code, String reason, Message msg) {}

    /** The dialog ended (after BYE, CANCEL, a refusal or a failure). */
    default void onDlgClose(InviteDialog d) {}
}

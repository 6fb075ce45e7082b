// Part of the stand-in for the disguised SIP stack: INVITE dialog events plus REFER, NOTIFY and
// other in-dialog requests (INFO, MESSAGE, UPDATE, OPTIONS).
package org.dratevan.sip.dialog;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface ExtendedInviteDialogListener extends InviteDialogListener {
    /** A REFER arrived; answer with acceptRefer / refuseRefer. */
    default void onDlgRefer(InviteDialog d, NameAddress refer_to, NameAddress referred_by, Message msg) {}

    /** Answer to our REFER (code 408 and msg null on timeout). */
    default void onDlgReferResponse(InviteDialog d, int code, String reason, Message msg) {}

    /** A NOTIFY in the dialog (200 sent); for Event: refer, sipfrag is the body "SIP/2.0 200 OK". */
    default void onDlgNotify(InviteDialog d, String event, String sipfrag, Message msg) {}

    /** INFO, MESSAGE, UPDATE or OPTIONS in the dialog (200 sent). */
    default void onDlgAltRequest(InviteDialog d, String method, String body, Message msg) {}

    /** Answer to a request sent with request(...) / info(...) (code 408 and msg null on timeout). */
    default void onDlgAltResponse(InviteDialog d, String method, int code, String reason, String body, Message msg) {}
}

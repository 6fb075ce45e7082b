// Part of the stand-in for the disguised SIP stack: CallListener plus transfer (REFER) and
// in-call request (INFO, MESSAGE, ...) events. Every method has an empty default.
package org.dratevan.sip.call;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface ExtendedCallListener extends CallListener {
    /** The peer asks us to transfer (REFER); answer with acceptTransfer / refuseTransfer. */
    default void onCallTransfer(ExtendedCall call, NameAddress refer_to, NameAddress refered_by, Message refer) {}

    /** Our REFER was accepted (2xx). */
    default void onCallTransferAccepted(ExtendedCall call, Message resp) {}

    /** Our REFER was refused (or timed out: resp null). */
    default void onCallTransferRefused(ExtendedCall call, String reason, Message resp) {}

    /** A NOTIFY said the transferred call succeeded (sipfrag 2xx). */
    default void onCallTransferSuccess(ExtendedCall call, Message notify) {}

    /** A NOTIFY said the transferred call failed (sipfrag 3xx-6xx). */
    default void onCallTransferFailure(ExtendedCall call, String reason, Message notify) {}

    /** INFO / MESSAGE / UPDATE / OPTIONS received in the call (200 sent). */
    default void onCallInfo(ExtendedCall call, String method, String body, Message msg) {}
}

// Part of the stand-in for the disguised SIP stack: the events of a Call. Every method has an empty
// default, so a listener implements only what it uses.
package org.dratevan.sip.call;

import java.util.Vector;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface CallListener {
    /** A new incoming call (100 Trying sent); answer with ring / accept / refuse / busy. */
    default void onCallIncoming(Call call, NameAddress callee, NameAddress caller, String sdp, Message invite) {}

    /** The peer sent a re-INVITE (e.g. hold); answer with accept(sdp) or refuse(488, null). */
    default void onCallModifying(Call call, String sdp, Message invite) {}

    /** 18x to our INVITE (resp.getStatusLine().getCode() tells 180 from 183). */
    default void onCallRinging(Call call, Message resp) {}

    /** 2xx to our INVITE (ACK sent). sdp is the answer (or the offer after inviteWithoutOffer). */
    default void onCallAccepted(Call call, String sdp, Message resp) {}

    /** 4xx-6xx to our INVITE, including 487 after cancel(). */
    default void onCallRefused(Call call, String reason, Message resp) {}

    /** 3xx to our INVITE; contact_list holds its Contact values. */
    default void onCallRedirection(Call call, String reason, Vector<String> contact_list, Message resp) {}

    /** The ACK to our 2xx arrived: the incoming call is up. */
    default void onCallConfirmed(Call call, String sdp, Message ack) {}

    /** No answer to our INVITE, or no ACK to our 2xx. */
    default void onCallTimeout(Call call) {}

    default void onCallReInviteAccepted(Call call, String sdp, Message resp) {}

    default void onCallReInviteRefused(Call call, String reason, Message resp) {}

    default void onCallReInviteTimeout(Call call) {}

    /** The caller cancelled before we answered (487 sent). */
    default void onCallCancel(Call call, Message cancel) {}

    /** The peer hung up (200 sent). */
    default void onCallBye(Call call, Message bye) {}

    /** We hung up: bye is the BYE just sent. */
    default void onCallClosing(Call call, Message bye) {}

    /** Our BYE was answered. */
    default void onCallClosed(Call call, Message resp) {}
}

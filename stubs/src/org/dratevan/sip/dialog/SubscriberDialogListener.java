// Part of the stand-in for the disguised SIP stack: the events of a SUBSCRIBE dialog (RFC 6665).
package org.dratevan.sip.dialog;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.message.Message;

public interface SubscriberDialogListener {
    /** 2xx to a SUBSCRIBE of any event but "line-key-control". */
    void onDlgSubscriptionSuccess(SubscriberDialog sd, int code, String reason, Message resp);

    /** 2xx to a SUBSCRIBE of the "line-key-control" event. */
    void onDlgSubscriptionSuccessLineCtl(SubscriberDialog sd, int code, String reason, Message resp);

    /** 3xx-6xx to a SUBSCRIBE. */
    void onDlgSubscriptionFailure(SubscriberDialog sd, int code, String reason, Message resp);

    /** No answer to a SUBSCRIBE. */
    void onDlgSubscribeTimeout(SubscriberDialog sd);

    /** A NOTIFY said Subscription-State: terminated. */
    void onDlgSubscriptionTerminated(SubscriberDialog sd);

    /**
     * A NOTIFY for this subscription (200 already sent).
     *
     * @param from         the notifier (From)
     * @param to           the subscriber (To)
     * @param contact      the notifier's Contact (null if none)
     * @param content_type the body type (null if none)
     * @param content      the Subscription-State value (null if none)
     * @param body         the body (null if none)
     */
    void onDlgNotify(SubscriberDialog sd, NameAddress from, NameAddress to, NameAddress contact,
            String content_type, String content, String body, Message notify);
}

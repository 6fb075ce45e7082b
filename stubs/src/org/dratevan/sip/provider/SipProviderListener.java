// Part of the stand-in for the disguised SIP stack: receives the messages SipProvider routes to it.
package org.dratevan.sip.provider;

import org.dratevan.sip.message.Message;

public interface SipProviderListener {
    /** Called on the provider's receive thread. */
    void onReceivedMessage(SipProvider sip_provider, Message message);

    /**
     * For a request routed by method (or ANY) when several listeners wait on that key: the newest
     * listener that accepts it gets it, the others don't.
     */
    default boolean accepts(Message message) {
        return true;
    }
}

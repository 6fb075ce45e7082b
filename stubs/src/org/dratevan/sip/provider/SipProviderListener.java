// Part of the stand-in for the disguised SIP stack: receives the messages SipProvider routes to it.
package org.dratevan.sip.provider;

import org.dratevan.sip.message.Message;

public interface SipProviderListener {
    /** Called on the provider's receive thread. */
    void onReceivedMessage(SipProvider sip_provider, Message message);
}

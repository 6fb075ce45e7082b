// Part of the stand-in for the disguised SIP stack: the Call-ID header.
package org.dratevan.sip.header;

public class CallIdHeader extends Header {
    public CallIdHeader(String callId) {
        super("Call-ID", callId);
    }

    public CallIdHeader(Header header) {
        super(header);
    }

    public String getCallId() {
        return value.trim();
    }
}

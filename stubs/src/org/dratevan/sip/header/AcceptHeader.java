// Part of the stand-in for the disguised SIP stack: the Accept header.
package org.dratevan.sip.header;

public class AcceptHeader extends Header {
    public AcceptHeader(String value) {
        super("Accept", value);
    }
}

// Part of the stand-in for the disguised SIP stack: every header of one name in a message.
package org.dratevan.sip.header;

import java.util.Vector;

public class MultipleHeader {
    private final Vector<Header> headers;

    public MultipleHeader(String name, Vector<Header> headers) {
        this.headers = headers;
    }

    public Vector<Header> getHeaders() {
        return headers;
    }
}

// Part of the stand-in for the disguised SIP stack: every header of one name in a message.
package org.dratevan.sip.header;

import java.util.Vector;

public class MultipleHeader {
    private final String name;
    private final Vector<Header> headers;

    public MultipleHeader(String name, Vector<Header> headers) {
        this.name = name;
        this.headers = headers;
    }

    public String getName() {
        return name;
    }

    public Vector<Header> getHeaders() {
        return headers;
    }

    public boolean isEmpty() {
        return headers.isEmpty();
    }

    public int size() {
        return headers.size();
    }
}

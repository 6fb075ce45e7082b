// Part of the stand-in for the disguised SIP stack: the From header.
package org.dratevan.sip.header;

import org.dratevan.sip.address.NameAddress;

public class FromHeader extends EndPointHeader {
    public FromHeader(NameAddress address, String tag) {
        super("From", address, tag);
    }

    public FromHeader(Header header) {
        super(header);
    }
}

// Part of the stand-in for the disguised SIP stack: the To header.
package org.dratevan.sip.header;

import org.dratevan.sip.address.NameAddress;

public class ToHeader extends EndPointHeader {
    public ToHeader(NameAddress address, String tag) {
        super("To", address, tag);
    }

    public ToHeader(Header header) {
        super(header);
    }
}

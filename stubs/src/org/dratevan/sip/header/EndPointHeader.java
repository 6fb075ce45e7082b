// Part of the stand-in for the disguised SIP stack: the To/From form, a name-addr with a tag.
package org.dratevan.sip.header;

import org.dratevan.sip.address.NameAddress;

/** A To or From header. */
public class EndPointHeader extends ParametricHeader {

    public EndPointHeader(String name, NameAddress address, String tag) {
        super(name, address.toString());
        if (tag != null) {
            setParameter("tag", tag);
        }
    }

    public EndPointHeader(Header header) {
        super(header);
    }

    public NameAddress getNameAddress() {
        return new NameAddress(getMain());
    }

    public String getTag() {
        return getParameter("tag");
    }

    public void setTag(String tag) {
        setParameter("tag", tag);
    }
}

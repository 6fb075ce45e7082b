// Part of the stand-in for the disguised SIP stack: the Contact header ("*" when empty).
package org.dratevan.sip.header;

import org.dratevan.sip.address.NameAddress;

public class ContactHeader extends ParametricHeader {

    /** "Contact: *", used to remove every binding. */
    public ContactHeader() {
        super("Contact", "*");
    }

    public ContactHeader(NameAddress address) {
        super("Contact", address.toString());
    }

    public ContactHeader(Header header) {
        super(header);
    }

    public boolean isStar() {
        return "*".equals(value.trim());
    }

    public NameAddress getNameAddress() {
        return new NameAddress(getMain());
    }

    /** The expires parameter in seconds, or -1 when absent. */
    public int getExpires() {
        String e = getParameter("expires");
        if (e == null) {
            return -1;
        }
        try {
            return Integer.parseInt(e.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}

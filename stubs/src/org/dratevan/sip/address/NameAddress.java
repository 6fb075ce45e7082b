// Stand-in for the disguised SIP stack's name-addr (org.dratevan.sip.address.NameAddress):
// ["Display Name"] <sip:uri>, or a bare URI.
package org.dratevan.sip.address;

/** A SIP URI with an optional display name. */
public class NameAddress {

    private String name;
    private SipURL url;

    /** Parses "Name <sip:u@h>", "<sip:u@h>", "sip:u@h" or "u@h". */
    public NameAddress(String str) {
        String s = str.trim();
        int lt = s.indexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            String n = s.substring(0, lt).trim();
            if (n.startsWith("\"") && n.endsWith("\"") && n.length() >= 2) {
                n = n.substring(1, n.length() - 1);
            }
            name = (n.length() == 0) ? null : n;
            url = new SipURL(s.substring(lt + 1, gt));
        } else {
            url = new SipURL(s);
        }
    }

    public SipURL getAddress() {
        return url;
    }

    @Override
    public String toString() {
        return (name != null ? "\"" + name + "\" " : "") + "<" + url + ">";
    }
}

// Part of the stand-in for the disguised SIP stack: the Authentication-Info header (nextnonce).
package org.dratevan.sip.header;

public class AuthenticationInfoHeader extends AuthenticationHeader {
    public AuthenticationInfoHeader(Header header) {
        super(header);
    }

    public String getNextnonceParam() {
        return getParameter("nextnonce");
    }
}

// Part of the stand-in for the disguised SIP stack: the WWW-Authenticate challenge.
package org.dratevan.sip.header;

public class WwwAuthenticateHeader extends AuthenticationHeader {
    public WwwAuthenticateHeader(Header header) {
        super(header);
    }

    /** The qop options offered, e.g. "auth,auth-int"; null when none. */
    public String getQopOptionsParam() {
        return getParameter("qop");
    }
}

// Part of the stand-in for the disguised SIP stack: the Proxy-Authenticate challenge.
package org.dratevan.sip.header;

public class ProxyAuthenticateHeader extends WwwAuthenticateHeader {
    public ProxyAuthenticateHeader(Header header) {
        super(header);
    }
}

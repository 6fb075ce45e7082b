// Part of the stand-in for the disguised SIP stack: the Proxy-Authorization header.
package org.dratevan.sip.header;

public class ProxyAuthorizationHeader extends AuthorizationHeader {
    public ProxyAuthorizationHeader(String value) {
        super("Proxy-Authorization", value);
    }
}

// Part of the stand-in for the disguised SIP stack: the Authorization header (RFC 2617 credentials).
package org.dratevan.sip.header;

public class AuthorizationHeader extends AuthenticationHeader {

    /** Starts a header from its scheme, e.g. "Digest"; the add*Param calls fill it. */
    public AuthorizationHeader(String value) {
        super("Authorization", value);
    }

    protected AuthorizationHeader(String name, String value) {
        super(name, value);
    }

    public void addUsernameParam(String v) {
        addParameter("username", v, true);
    }

    public void addRealmParam(String v) {
        addParameter("realm", v, true);
    }

    public void addNonceParam(String v) {
        addParameter("nonce", v, true);
    }

    public void addUriParam(String v) {
        addParameter("uri", v, true);
    }

    public void addAlgorithParam(String v) {
        addParameter("algorithm", v, false);
    }

    /** qop is sent unquoted (RFC 2617 3.2.2); null adds nothing. */
    public void addQopParam(String v) {
        addParameter("qop", v, false);
    }

    public void addNcParam(String v) {
        addParameter("nc", v, false);
    }

    public void addCnonceParam(String v) {
        addParameter("cnonce", v, true);
    }

    public void addOpaqueParam(String v) {
        addParameter("opaque", v, true);
    }

    public void addResponseParam(String v) {
        addParameter("response", v, true);
    }
}

// Stand-in for the disguised SIP stack's digest authentication
// (org.dratevan.sip.authentication.DigestAuthentication): RFC 2617 MD5 responses, with and without
// qop=auth, and the Authorization / Proxy-Authorization headers that carry them.
package org.dratevan.sip.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.ProxyAuthorizationHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;

public class DigestAuthentication {

    private final String method;
    private final String uri;
    private final String body;
    private final String username;
    private final String passwd;
    private final String realm;
    private final String nonce;
    private final String opaque;
    private final String algorithm;
    private String qop;
    private String cnonce;
    private String nc;

    /**
     * Computes the response for the credentials already in ah (username, realm, nonce, uri, and
     * qop with cnonce/nc). When ah names a qop but carries no cnonce, a cnonce and nc=00000001
     * are added to ah, since the response depends on them.
     */
    public DigestAuthentication(String method, AuthorizationHeader ah, String body, String passwd) {
        this.method = method;
        this.body = body;
        this.passwd = passwd;
        this.username = ah.getUsernameParam();
        this.realm = ah.getRealmParam();
        this.nonce = ah.getNonceParam();
        this.uri = ah.getUriParam();
        this.opaque = ah.getOpaqueParam();
        this.algorithm = ah.getAlgorithmParam();
        this.qop = ah.getQopParam();
        this.cnonce = ah.getCnonceParam();
        this.nc = ah.getNcParam();
        if (qop != null && cnonce == null) {
            cnonce = newCnonce();
            nc = "00000001";
            ah.addNcParam(nc);
            ah.addCnonceParam(cnonce);
        }
    }

    /**
     * Answers a challenge (WWW-Authenticate or Proxy-Authenticate). qop is "auth" to answer with
     * qop=auth (a new cnonce, nc=00000001) or null for the RFC 2069 form.
     */
    public DigestAuthentication(String method, String uri, WwwAuthenticateHeader challenge,
            String qop, String body, String username, String passwd) {
        this.method = method;
        this.uri = uri;
        this.body = body;
        this.username = username;
        this.passwd = passwd;
        this.realm = challenge.getRealmParam();
        this.nonce = challenge.getNonceParam();
        this.opaque = challenge.getOpaqueParam();
        this.algorithm = challenge.getAlgorithmParam();
        this.qop = qop;
        if (qop != null) {
            cnonce = newCnonce();
            nc = "00000001";
        }
    }

    private static String newCnonce() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        return hex(b);
    }

    /** The request-digest (32 hex digits). */
    public String getResponse() {
        String a1 = username + ":" + realm + ":" + passwd;
        String ha1 = md5(a1);
        if (algorithm != null && algorithm.equalsIgnoreCase("MD5-sess")) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String a2 = method + ":" + uri;
        if ("auth-int".equalsIgnoreCase(qop)) {
            a2 = a2 + ":" + md5(body == null ? "" : body);
        }
        String ha2 = md5(a2);
        if (qop != null) {
            return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
        }
        return md5(ha1 + ":" + nonce + ":" + ha2);
    }

    private void fill(AuthorizationHeader ah) {
        ah.addUsernameParam(username);
        ah.addRealmParam(realm);
        ah.addNonceParam(nonce);
        ah.addUriParam(uri);
        ah.addAlgorithParam(algorithm != null ? algorithm : "MD5");
        if (qop != null) {
            ah.addQopParam(qop);
            ah.addNcParam(nc);
            ah.addCnonceParam(cnonce);
        }
        ah.addResponseParam(getResponse());
        ah.addOpaqueParam(opaque);
    }

    public AuthorizationHeader getAuthorizationHeader() {
        AuthorizationHeader ah = new AuthorizationHeader("Digest");
        fill(ah);
        return ah;
    }

    public ProxyAuthorizationHeader getProxyAuthorizationHeader() {
        ProxyAuthorizationHeader ah = new ProxyAuthorizationHeader("Digest");
        fill(ah);
        return ah;
    }

    static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}

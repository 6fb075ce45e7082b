// Part of the stand-in for the disguised SIP stack: the digest header form
// ("Digest a="x", b=y, ..."), common to the WWW/Proxy-Authenticate, (Proxy-)Authorization and
// Authentication-Info headers.
package org.dratevan.sip.header;

/** A header holding an auth scheme and comma-separated parameters. */
public class AuthenticationHeader extends Header {

    public AuthenticationHeader(String name, String value) {
        super(name, value);
    }

    public AuthenticationHeader(Header header) {
        super(header);
    }

    public String getAuthScheme() {
        String v = value.trim();
        int sp = v.indexOf(' ');
        String first = (sp < 0) ? v : v.substring(0, sp);
        return first.contains("=") ? "" : first;
    }

    /** The unquoted value of a parameter, or null. */
    public String getParameter(String pname) {
        String v = value.trim();
        String scheme = getAuthScheme();
        int i = scheme.length();
        while (i < v.length()) {
            int comma = indexOutside(v, ',', i);
            String p = (comma < 0) ? v.substring(i) : v.substring(i, comma);
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(pname)) {
                return unquote(p.substring(eq + 1));
            }
            if (comma < 0) {
                break;
            }
            i = comma + 1;
        }
        return null;
    }

    /** Appends a parameter; quoted when asked. A null value adds nothing. */
    public void addParameter(String pname, String pvalue, boolean quoted) {
        if (pvalue == null) {
            return;
        }
        String p = pname + "=" + (quoted ? "\"" + pvalue + "\"" : pvalue);
        String v = value.trim();
        boolean onlyScheme = v.length() == 0 || (!v.contains("=") && !v.contains(" "));
        value = onlyScheme ? (v.length() == 0 ? p : v + " " + p) : v + ", " + p;
    }

    public String getRealmParam() {
        return getParameter("realm");
    }

    public String getNonceParam() {
        return getParameter("nonce");
    }

    public String getOpaqueParam() {
        return getParameter("opaque");
    }

    public String getAlgorithmParam() {
        return getParameter("algorithm");
    }

    public String getQopParam() {
        return getParameter("qop");
    }

    public String getUsernameParam() {
        return getParameter("username");
    }

    public String getUriParam() {
        return getParameter("uri");
    }

    public String getCnonceParam() {
        return getParameter("cnonce");
    }

    public String getNcParam() {
        return getParameter("nc");
    }
}

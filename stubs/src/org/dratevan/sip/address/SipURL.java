// Stand-in for the disguised SIP stack's SIP URI (org.dratevan.sip.address.SipURL):
// sip:[user@]host[:port][;params][?headers], parsed and rebuilt.
package org.dratevan.sip.address;

/** A sip: or sips: URI. A string without a scheme is read as a sip: URI. */
public class SipURL {

    private String scheme = "sip";
    private String user;
    private String host;
    private int port = -1;
    /** ";a=b;c" part, without the leading ';' (may be empty). */
    private String params = "";
    /** "?..." part, without the '?' (may be empty). */
    private String headers = "";

    public SipURL(String url) {
        String s = url.trim();
        if (s.startsWith("<") && s.endsWith(">")) {
            s = s.substring(1, s.length() - 1);
        }
        int colon = s.indexOf(':');
        if (s.regionMatches(true, 0, "sips:", 0, 5)) {
            scheme = "sips";
            s = s.substring(5);
        } else if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        } else if (s.regionMatches(true, 0, "tel:", 0, 4) && colon == 3) {
            scheme = "tel";
            s = s.substring(4);
        }
        int q = s.indexOf('?');
        if (q >= 0) {
            headers = s.substring(q + 1);
            s = s.substring(0, q);
        }
        int at = s.lastIndexOf('@');
        int semi = s.indexOf(';', at + 1);
        if (semi >= 0) {
            params = s.substring(semi + 1);
            s = s.substring(0, semi);
        }
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int pc = s.lastIndexOf(':');
        if (pc >= 0 && s.indexOf(']') < pc) {
            try {
                port = Integer.parseInt(s.substring(pc + 1).trim());
                s = s.substring(0, pc);
            } catch (NumberFormatException e) {
                // keep the text as host
            }
        }
        host = s;
    }

    public SipURL(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    public String getUserName() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean hasPort() {
        return port > 0;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (user != null) {
            sb.append(user).append('@');
        }
        sb.append(host);
        if (port > 0) {
            sb.append(':').append(port);
        }
        if (params.length() > 0) {
            sb.append(';').append(params);
        }
        if (headers.length() > 0) {
            sb.append('?').append(headers);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SipURL && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}

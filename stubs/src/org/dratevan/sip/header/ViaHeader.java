// Part of the stand-in for the disguised SIP stack: the Via header
// ("SIP/2.0/UDP host:port;branch=..;rport=..;received=..").
package org.dratevan.sip.header;

public class ViaHeader extends ParametricHeader {

    public ViaHeader(String transport, String host, int port) {
        super("Via", "SIP/2.0/" + transport.toUpperCase() + " " + host + (port > 0 ? ":" + port : ""));
    }

    public ViaHeader(Header header) {
        super(header);
    }

    private String getSentBy() {
        String m = getMain();
        int sp = m.indexOf(' ');
        return (sp < 0) ? "" : m.substring(sp + 1).trim();
    }

    public String getHost() {
        String s = getSentBy();
        int c = s.lastIndexOf(':');
        return (c < 0) ? s : s.substring(0, c);
    }

    public int getPort() {
        String s = getSentBy();
        int c = s.lastIndexOf(':');
        try {
            return (c < 0) ? -1 : Integer.parseInt(s.substring(c + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getBranch() {
        return getParameter("branch");
    }

    public void setBranch(String branch) {
        setParameter("branch", branch);
    }

    public String getReceived() {
        return getParameter("received");
    }

    public boolean hasReceived() {
        return getReceived() != null;
    }

    /** The rport value, or 0 when absent or empty (as SipProvider.getRPort() with none known). */
    public int getRport() {
        String r = getParameter("rport");
        if (r == null || r.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(r.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Adds an empty rport parameter (RFC 3581 request). */
    public void setRport() {
        setParameter("rport", null);
    }
}

// Stand-in for the disguised SDP library's connection line (org.dratevan.sdp.ConnectionField):
// "c=IN IP4 <address>".
package org.dratevan.sdp;

public class ConnectionField {
    private final String value;

    public ConnectionField(String value) {
        this.value = value.trim();
    }

    public String getAddress() {
        String[] p = value.split("\\s+");
        String a = p.length > 2 ? p[2] : "";
        int slash = a.indexOf('/');
        return slash < 0 ? a : a.substring(0, slash);
    }

    @Override
    public String toString() {
        return "c=" + value + "\r\n";
    }
}

// Stand-in for the disguised SIP stack's generic header (org.dratevan.sip.header.Header): a name and
// a raw value; the typed headers read their parts from the value.
package org.dratevan.sip.header;

/** A SIP header: "Name: value". */
public class Header {

    protected String name;
    protected String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = (value == null) ? "" : value.trim();
    }

    public Header(Header header) {
        this.name = header.name;
        this.value = header.value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The header line with its CRLF. */
    @Override
    public String toString() {
        return name + ": " + value + "\r\n";
    }

    // ---- helpers shared by the typed headers ----

    /** Index of c in s at or after from, outside quotes and angle brackets; -1 if none. */
    static int indexOutside(String s, char c, int from) {
        boolean quoted = false;
        int angle = 0;
        for (int i = from; i < s.length(); i++) {
            char x = s.charAt(i);
            if (x == '"' && (i == 0 || s.charAt(i - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && x == '<') {
                angle++;
            } else if (!quoted && x == '>') {
                angle--;
            } else if (!quoted && angle <= 0 && x == c) {
                return i;
            }
        }
        return -1;
    }

    static String unquote(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}

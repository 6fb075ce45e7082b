// Part of the stand-in for the disguised SIP stack: a header whose value is "main;p1=v1;p2".
package org.dratevan.sip.header;

/** A header with ';'-separated parameters after its main part. */
public class ParametricHeader extends Header {

    public ParametricHeader(String name, String value) {
        super(name, value);
    }

    public ParametricHeader(Header header) {
        super(header);
    }

    /** The value before the first parameter. */
    protected String getMain() {
        int i = indexOutside(value, ';', 0);
        return ((i < 0) ? value : value.substring(0, i)).trim();
    }

    public String getParameter(String pname) {
        int i = indexOutside(value, ';', 0);
        while (i >= 0) {
            int next = indexOutside(value, ';', i + 1);
            String p = (next < 0) ? value.substring(i + 1) : value.substring(i + 1, next);
            int eq = p.indexOf('=');
            String n = ((eq < 0) ? p : p.substring(0, eq)).trim();
            if (n.equalsIgnoreCase(pname)) {
                return (eq < 0) ? "" : unquote(p.substring(eq + 1));
            }
            i = next;
        }
        return null;
    }

    public void removeParameter(String pname) {
        StringBuilder sb = new StringBuilder(getMain());
        int i = indexOutside(value, ';', 0);
        while (i >= 0) {
            int next = indexOutside(value, ';', i + 1);
            String p = (next < 0) ? value.substring(i + 1) : value.substring(i + 1, next);
            int eq = p.indexOf('=');
            String n = ((eq < 0) ? p : p.substring(0, eq)).trim();
            if (!n.equalsIgnoreCase(pname)) {
                sb.append(';').append(p.trim());
            }
            i = next;
        }
        value = sb.toString();
    }

    /** Sets (replaces) a parameter; a null pvalue gives a flag parameter. */
    public void setParameter(String pname, String pvalue) {
        removeParameter(pname);
        value = value + ";" + pname + (pvalue != null ? "=" + pvalue : "");
    }
}

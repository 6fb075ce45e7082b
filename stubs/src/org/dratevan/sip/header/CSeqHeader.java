// Part of the stand-in for the disguised SIP stack: the CSeq header ("101 INVITE").
package org.dratevan.sip.header;

public class CSeqHeader extends Header {

    public CSeqHeader(long sequence, String method) {
        super("CSeq", sequence + " " + method);
    }

    public CSeqHeader(Header header) {
        super(header);
    }

    public long getSequenceNumber() {
        String v = value.trim();
        int sp = v.indexOf(' ');
        try {
            return Long.parseLong((sp < 0 ? v : v.substring(0, sp)).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getMethod() {
        String v = value.trim();
        int sp = v.indexOf(' ');
        return (sp < 0) ? "" : v.substring(sp + 1).trim();
    }

    public void setSequenceNumber(long n) {
        value = n + " " + getMethod();
    }

    /** Adds one to the number and returns this header. */
    public CSeqHeader incSequenceNumber() {
        setSequenceNumber(getSequenceNumber() + 1);
        return this;
    }
}

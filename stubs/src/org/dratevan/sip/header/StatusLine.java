// Part of the stand-in for the disguised SIP stack: a response's first line.
package org.dratevan.sip.header;

/** "SIP/2.0 code reason". */
public class StatusLine {
    private final int code;
    private final String reason;

    public StatusLine(int code, String reason) {
        this.code = code;
        this.reason = (reason == null) ? "" : reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "SIP/2.0 " + code + " " + reason + "\r\n";
    }
}

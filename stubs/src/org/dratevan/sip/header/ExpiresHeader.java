// Part of the stand-in for the disguised SIP stack: the Expires header (delta seconds).
package org.dratevan.sip.header;

public class ExpiresHeader extends Header {
    public ExpiresHeader(int seconds) {
        super("Expires", String.valueOf(seconds));
    }

    public ExpiresHeader(String seconds) {
        super("Expires", seconds);
    }

    public ExpiresHeader(Header header) {
        super(header);
    }

    /** The delta seconds; -1 when the value is not a number. */
    public int getDeltaSeconds() {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

// Stand-in for the disguised SIP stack's Base64 helper (org.dratevan.tools.Base64), over
// java.util.Base64.
package org.dratevan.tools;

/** Base64 encoding and decoding (RFC 4648, with padding). */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}

// Stand-in for the disguised SDP library's attribute line (org.dratevan.sdp.AttributeField):
// "a=name[:value]". getValue() is the whole text after "a=", e.g. "rtpmap:0 PCMU/8000".
package org.dratevan.sdp;

public class AttributeField {
    private final String value;

    public AttributeField(String value) {
        this.value = value.trim();
    }

    /** The whole field value, "name" or "name:value". */
    public String getValue() {
        return value;
    }

    public String getAttributeName() {
        int c = value.indexOf(':');
        return c < 0 ? value : value.substring(0, c);
    }

    @Override
    public String toString() {
        return "a=" + value + "\r\n";
    }
}

/*
 * Wraps the SIP Organization header and exposes its raw value string through getInfo and setInfo,
 * with no parsing.
 */
package org.dratevan.sip.header;

public class OrganizationHeader extends Header {
    public OrganizationHeader(String value) {
        super("Organization", value);
    }

    public OrganizationHeader(Header header) {
        super(header);
    }

    public String getInfo() {
        return this.value;
    }

    public void setInfo(String newInfo) {
        this.value = newInfo;
    }
}

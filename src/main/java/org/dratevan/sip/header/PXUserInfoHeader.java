/*
 * Wraps the P-X-UserInfo header and exposes its raw value string through getInfo and setInfo, with
 * no parsing.
 */
package org.dratevan.sip.header;

/** P-X-UserInfo */
public class PXUserInfoHeader extends Header {

    public PXUserInfoHeader(String value) {
        super("P-X-UserInfo", value);
    }

    public PXUserInfoHeader(Header header) {
        super(header);
    }

    public String getInfo() {
        return this.value;
    }

    public void setInfo(String newInfo) {
        this.value = newInfo;
    }
}

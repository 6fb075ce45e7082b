/*
 * Wraps the fixed-name line-key control header and exposes its raw value string through getInfo
 * and setInfo, unparsed.
 */
package org.dratevan.sip.header;

public class XLinekeyHeader extends Header {
    public XLinekeyHeader(String value) {
        super("X-Nyc-Linekey-ctl", value);
    }

    public XLinekeyHeader(Header header) {
        super(header);
    }

    public String getInfo() {
        return this.value;
    }

    public void setInfo(String newInfo) {
        this.value = newInfo;
    }
}

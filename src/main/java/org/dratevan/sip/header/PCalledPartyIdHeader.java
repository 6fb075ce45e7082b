/*
 * Holds a P-Called-Party-ID header whose inherited value string is read or replaced whole, with no
 * parsing or validation.
 */
package org.dratevan.sip.header;

/** P-Called-Party-ID System Header */
public class PCalledPartyIdHeader extends Header {

    public PCalledPartyIdHeader(String value) {
        // The header name is fixed here, so only the value comes from the caller.
        super("P-Called-Party-ID", value);
    }

    public PCalledPartyIdHeader(Header header) {
        super(header);
    }

    /**
     * 获取P-Called-Party-ID中的信息内容
     */
    public String getInfo() {
        return this.value;
    }

    /**
     * 设置 P-Called-Party-ID内容
     */
    public void setInfo(String newInfo) {
        this.value = newInfo;
    }
}

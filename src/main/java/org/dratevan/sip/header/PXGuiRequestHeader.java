/*
 * Wraps the P-X-GuiRequest header and exposes its raw value string through getInfo and setInfo,
 * with no parsing.
 */
package org.dratevan.sip.header;

public class PXGuiRequestHeader extends Header {
    public PXGuiRequestHeader(String value) {
        super("P-X-GuiRequest", value);
    }

    public PXGuiRequestHeader(Header header) {
        super(header);
    }

    public String getInfo() {
        return this.value;
    }

    public void setInfo(String newInfo) {
        this.value = newInfo;
    }
}

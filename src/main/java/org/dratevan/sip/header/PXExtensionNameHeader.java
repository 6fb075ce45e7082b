/*
 * Holds a P-X-ExtensionName header and exposes its inherited value string, unchanged, as the
 * extension name.
 */
package org.dratevan.sip.header;

/** P-X-ExtensionName */
public class PXExtensionNameHeader extends Header {

    public PXExtensionNameHeader(String value) {
        super("P-X-ExtensionName", value);
    }

    public PXExtensionNameHeader(Header header) {
        super(header);
    }

    /**
     * to get the extension name
     */
    public String getExtensionName() {
        return this.value;
    }

    public void setExtensinoName(String extension) {
        // The value is replaced directly, and a null argument is stored as given because nothing
        // checks it.
        this.value = extension;
    }
}

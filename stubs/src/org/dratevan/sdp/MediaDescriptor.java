// Stand-in for the disguised SDP library's media section (org.dratevan.sdp.MediaDescriptor):
// an m= line with its own c= and a= lines.
package org.dratevan.sdp;

import java.util.Vector;

public class MediaDescriptor {
    private MediaField media;
    private ConnectionField connection;
    private final Vector<AttributeField> attributes = new Vector<AttributeField>();

    public MediaDescriptor(MediaField media, ConnectionField connection) {
        this.media = media;
        this.connection = connection;
    }

    public MediaField getMedia() {
        return media;
    }

    public void setConnection(ConnectionField c) {
        connection = c;
    }

    /** The a= lines with this name (e.g. "rtpmap"), in order. */
    public Vector<AttributeField> getAttributes(String name) {
        Vector<AttributeField> v = new Vector<AttributeField>();
        for (AttributeField a : attributes) {
            if (a.getAttributeName().equalsIgnoreCase(name)) {
                v.add(a);
            }
        }
        return v;
    }

    public MediaDescriptor addAttribute(AttributeField a) {
        attributes.add(a);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(media.toString());
        if (connection != null) {
            sb.append(connection);
        }
        for (AttributeField a : attributes) {
            sb.append(a);
        }
        return sb.toString();
    }
}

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

    public MediaDescriptor(MediaField media, ConnectionField connection, Vector<AttributeField> attrs) {
        this(media, connection);
        if (attrs != null) {
            attributes.addAll(attrs);
        }
    }

    public MediaField getMedia() {
        return media;
    }

    public void setMedia(MediaField media) {
        this.media = media;
    }

    /** The section's c= line, or null (then the session's applies). */
    public ConnectionField getConnection() {
        return connection;
    }

    public void setConnection(ConnectionField c) {
        connection = c;
    }

    public Vector<AttributeField> getAttributes() {
        return new Vector<AttributeField>(attributes);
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

    public AttributeField getAttribute(String name) {
        for (AttributeField a : attributes) {
            if (a.getAttributeName().equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    public MediaDescriptor addAttribute(AttributeField a) {
        attributes.add(a);
        return this;
    }

    public void removeAttributes(String name) {
        for (int i = attributes.size() - 1; i >= 0; i--) {
            if (attributes.get(i).getAttributeName().equalsIgnoreCase(name)) {
                attributes.remove(i);
            }
        }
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

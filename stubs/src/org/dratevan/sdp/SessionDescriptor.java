// Stand-in for the disguised SDP library's session description (org.dratevan.sdp.SessionDescriptor):
// parses and builds RFC 4566 SDP (v=, o=, s=, c=, t=, session a= lines, and m= sections).
package org.dratevan.sdp;

import java.util.Vector;

public class SessionDescriptor {
    private String version = "0";
    private String origin;
    private String session = "-";
    private ConnectionField connection;
    private String time = "0 0";
    private final Vector<AttributeField> attributes = new Vector<AttributeField>();
    private final Vector<MediaDescriptor> media = new Vector<MediaDescriptor>();

    /** Parses an SDP body. */
    public SessionDescriptor(String sdp) {
        MediaDescriptor current = null;
        for (String line : sdp.split("\r?\n")) {
            line = line.trim();
            if (line.length() < 2 || line.charAt(1) != '=') {
                continue;
            }
            char type = line.charAt(0);
            String v = line.substring(2);
            switch (type) {
                case 'v':
                    version = v;
                    break;
                case 'o':
                    origin = v;
                    break;
                case 's':
                    session = v;
                    break;
                case 't':
                    time = v;
                    break;
                case 'c':
                    if (current == null) {
                        connection = new ConnectionField(v);
                    } else {
                        current.setConnection(new ConnectionField(v));
                    }
                    break;
                case 'm':
                    current = new MediaDescriptor(new MediaField(v), null);
                    media.add(current);
                    break;
                case 'a':
                    if (current == null) {
                        attributes.add(new AttributeField(v));
                    } else {
                        current.addAttribute(new AttributeField(v));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public ConnectionField getConnection() {
        return connection;
    }

    /** The first section of this media type ("audio", "video"), or null. */
    public MediaDescriptor getMediaDescriptor(String mediaType) {
        for (MediaDescriptor md : media) {
            if (md.getMedia().getMedia().equalsIgnoreCase(mediaType)) {
                return md;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=").append(version).append("\r\n");
        if (origin != null) {
            sb.append("o=").append(origin).append("\r\n");
        }
        sb.append("s=").append(session).append("\r\n");
        if (connection != null) {
            sb.append(connection);
        }
        sb.append("t=").append(time).append("\r\n");
        for (AttributeField a : attributes) {
            sb.append(a);
        }
        for (MediaDescriptor md : media) {
            sb.append(md);
        }
        return sb.toString();
    }
}

// Stand-in for the disguised SDP library's media line (org.dratevan.sdp.MediaField):
// "m=<media> <port> <transport> <fmt> ...".
package org.dratevan.sdp;

import java.util.Vector;

public class MediaField {
    private final String media;
    private final int port;
    private final String transport;
    private final Vector<String> formats;

    public MediaField(String value) {
        String[] p = value.trim().split("\\s+");
        media = p.length > 0 ? p[0] : "";
        int pt = 0;
        if (p.length > 1) {
            String ps = p[1];
            int slash = ps.indexOf('/');
            try {
                pt = Integer.parseInt(slash < 0 ? ps : ps.substring(0, slash));
            } catch (NumberFormatException e) {
                pt = 0;
            }
        }
        port = pt;
        transport = p.length > 2 ? p[2] : "";
        formats = new Vector<String>();
        for (int i = 3; i < p.length; i++) {
            formats.add(p[i]);
        }
    }

    public String getMedia() {
        return media;
    }

    public String getTransport() {
        return transport;
    }

    /** The payload formats in offer order. */
    public Vector<String> getFormatList() {
        return new Vector<String>(formats);
    }

    public String getValue() {
        StringBuilder sb = new StringBuilder(media).append(' ').append(port).append(' ').append(transport);
        for (String f : formats) {
            sb.append(' ').append(f);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "m=" + getValue() + "\r\n";
    }
}

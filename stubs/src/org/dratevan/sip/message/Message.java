// Stand-in for the disguised SIP stack's SIP message (org.dratevan.sip.message.Message): parses and
// builds RFC 3261 requests and responses (first line, ordered headers, body). A text that is not a
// SIP message (e.g. the "\r\n" keep-alive token) is kept as it is and sent raw.
package org.dratevan.sip.message;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.AuthenticationInfoHeader;
import org.dratevan.sip.header.AuthorizationHeader;
import org.dratevan.sip.header.CSeqHeader;
import org.dratevan.sip.header.CallIdHeader;
import org.dratevan.sip.header.ContactHeader;
import org.dratevan.sip.header.EventHeader;
import org.dratevan.sip.header.ExpiresHeader;
import org.dratevan.sip.header.FromHeader;
import org.dratevan.sip.header.Header;
import org.dratevan.sip.header.MultipleHeader;
import org.dratevan.sip.header.ProxyAuthenticateHeader;
import org.dratevan.sip.header.RequestLine;
import org.dratevan.sip.header.StatusLine;
import org.dratevan.sip.header.ToHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.header.WwwAuthenticateHeader;
import org.dratevan.sip.provider.TransactionIdentifier;

/** A SIP request or response. */
public class Message {

    private RequestLine requestLine;
    private StatusLine statusLine;
    private final Vector<Header> headers = new Vector<Header>();
    private String body;
    /** Set when the text was not a SIP message; sent as is. */
    private String raw;

    /** Where a received message came from (null for a message built here). */
    private String remoteAddress;
    private int remotePort;
    private String transport;
    /** The stream a message arrived on (TCP/TLS), so responses can go back on it. */
    private Object connection;

    public Message() {
    }

    /** Parses a SIP message from its text. */
    public Message(String text) {
        parse(text);
    }

    /** A deep copy. */
    public Message(Message m) {
        requestLine = m.requestLine;
        statusLine = m.statusLine;
        for (Header h : m.headers) {
            headers.add(new Header(h));
        }
        body = m.body;
        raw = m.raw;
        remoteAddress = m.remoteAddress;
        remotePort = m.remotePort;
        transport = m.transport;
        connection = m.connection;
    }

    private static final String[][] COMPACT = {
            {"i", "Call-ID"}, {"m", "Contact"}, {"f", "From"}, {"t", "To"}, {"v", "Via"},
            {"l", "Content-Length"}, {"c", "Content-Type"}, {"e", "Content-Encoding"},
            {"k", "Supported"}, {"o", "Event"}, {"r", "Refer-To"}, {"b", "Referred-By"},
            {"s", "Subject"}, {"u", "Allow-Events"}};

    private static final String[] LIST_HEADERS = {"Via", "Contact", "Route", "Record-Route"};

    private void parse(String text) {
        if (text == null) {
            raw = "";
            return;
        }
        int sep = text.indexOf("\r\n\r\n");
        int sepLen = 4;
        if (sep < 0) {
            sep = text.indexOf("\n\n");
            sepLen = 2;
        }
        String head = (sep < 0) ? text : text.substring(0, sep);
        String[] lines = head.split("\r?\n");
        String first = lines.length > 0 ? lines[0].trim() : "";
        if (first.startsWith("SIP/2.0 ")) {
            String rest = first.substring(8).trim();
            int sp = rest.indexOf(' ');
            try {
                int code = Integer.parseInt(sp < 0 ? rest : rest.substring(0, sp));
                statusLine = new StatusLine(code, sp < 0 ? "" : rest.substring(sp + 1).trim());
            } catch (NumberFormatException e) {
                raw = text;
                return;
            }
        } else if (first.endsWith(" SIP/2.0")) {
            String[] p = first.split(" +");
            if (p.length < 3) {
                raw = text;
                return;
            }
            requestLine = new RequestLine(p[0], new SipURL(p[1]));
        } else {
            raw = text;
            return;
        }
        // unfold continuation lines
        Vector<String> hl = new Vector<String>();
        for (int i = 1; i < lines.length; i++) {
            String l = lines[i];
            if ((l.startsWith(" ") || l.startsWith("\t")) && !hl.isEmpty()) {
                hl.set(hl.size() - 1, hl.lastElement() + " " + l.trim());
            } else if (l.length() > 0) {
                hl.add(l);
            }
        }
        for (String l : hl) {
            int colon = l.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = l.substring(0, colon).trim();
            String value = l.substring(colon + 1).trim();
            for (String[] c : COMPACT) {
                if (c[0].equalsIgnoreCase(name)) {
                    name = c[1];
                }
            }
            boolean list = false;
            for (String n : LIST_HEADERS) {
                if (n.equalsIgnoreCase(name)) {
                    name = n;
                    list = true;
                }
            }
            if (list && !value.equals("*")) {
                for (String v : splitList(value)) {
                    headers.add(new Header(name, v));
                }
            } else {
                headers.add(new Header(name, value));
            }
        }
        if (sep >= 0) {
            String b = text.substring(sep + sepLen);
            Header cl = getHeader("Content-Length");
            if (cl != null) {
                try {
                    int len = Integer.parseInt(cl.getValue().trim());
                    byte[] bytes = b.getBytes(StandardCharsets.UTF_8);
                    if (len < bytes.length) {
                        b = new String(bytes, 0, len, StandardCharsets.UTF_8);
                    }
                } catch (NumberFormatException e) {
                    // keep the whole rest
                }
            }
            body = (b.length() == 0) ? null : b;
        }
    }

    /** Splits a comma-separated header value outside quotes and angle brackets. */
    private static Vector<String> splitList(String value) {
        Vector<String> out = new Vector<String>();
        boolean quoted = false;
        int angle = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char x = value.charAt(i);
            if (x == '"') {
                quoted = !quoted;
            } else if (!quoted && x == '<') {
                angle++;
            } else if (!quoted && x == '>') {
                angle--;
            } else if (!quoted && angle == 0 && x == ',') {
                out.add(value.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(value.substring(start).trim());
        return out;
    }

    // ---------------- first line ----------------

    public boolean isRequest() {
        return requestLine != null;
    }

    public boolean isResponse() {
        return statusLine != null;
    }

    /** True for a text that is not a SIP message (e.g. a CRLF keep-alive). */
    public boolean isRaw() {
        return raw != null;
    }

    public RequestLine getRequestLine() {
        return requestLine;
    }

    public void setRequestLine(RequestLine rl) {
        requestLine = rl;
        statusLine = null;
        raw = null;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }

    public void setStatusLine(StatusLine sl) {
        statusLine = sl;
        requestLine = null;
        raw = null;
    }

    public String getMethod() {
        return requestLine != null ? requestLine.getMethod() : null;
    }

    private boolean isMethod(String m) {
        return requestLine != null && requestLine.getMethod().equalsIgnoreCase(m);
    }

    public boolean isInvite() {
        return isMethod(SipMethods.INVITE);
    }

    public boolean isAck() {
        return isMethod(SipMethods.ACK);
    }

    public boolean isCancel() {
        return isMethod(SipMethods.CANCEL);
    }

    public boolean isBye() {
        return isMethod(SipMethods.BYE);
    }

    public boolean isRefer() {
        return isMethod(SipMethods.REFER);
    }

    public boolean isNotify() {
        return isMethod(SipMethods.NOTIFY);
    }

    public boolean isOptions() {
        return isMethod(SipMethods.OPTIONS);
    }

    /** The method in CSeq (for a response, the method it answers). */
    public String getTransactionMethod() {
        CSeqHeader cs = getCSeqHeader();
        return cs != null ? cs.getMethod() : getMethod();
    }

    // ---------------- generic headers ----------------

    public Header getHeader(String name) {
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                return h;
            }
        }
        return null;
    }

    public boolean hasHeader(String name) {
        return getHeader(name) != null;
    }

    public MultipleHeader getHeaders(String name) {
        Vector<Header> v = new Vector<Header>();
        for (Header h : headers) {
            if (h.getName().equalsIgnoreCase(name)) {
                v.add(h);
            }
        }
        return new MultipleHeader(name, v);
    }

    /** Replaces every header of this name with h (added at the end when there was none). */
    public void setHeader(Header h) {
        int pos = -1;
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(h.getName())) {
                headers.remove(i);
                pos = i;
            }
        }
        if (pos < 0 || pos > headers.size()) {
            headers.add(h);
        } else {
            headers.add(pos, h);
        }
    }

    /** Adds a header at the top of its kind (top=true) or at the end. */
    public void addHeader(Header h, boolean top) {
        if (top) {
            for (int i = 0; i < headers.size(); i++) {
                if (headers.get(i).getName().equalsIgnoreCase(h.getName())) {
                    headers.add(i, h);
                    return;
                }
            }
        }
        headers.add(h);
    }

    public void addHeader(Header h) {
        addHeader(h, false);
    }

    public void removeHeader(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.remove(i);
                return;
            }
        }
    }

    public void removeAllHeaders(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i).getName().equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    // ---------------- typed headers ----------------

    public ViaHeader getViaHeader() {
        Header h = getHeader("Via");
        return h == null ? null : new ViaHeader(h);
    }

    /** Adds a Via at the top. */
    public void addViaHeader(ViaHeader vh) {
        if (headers.isEmpty() || getHeader("Via") != null) {
            addHeader(vh, true);
        } else {
            headers.add(0, vh);
        }
    }

    /** Removes the top Via. */
    public void removeViaHeader() {
        removeHeader("Via");
    }

    public ToHeader getToHeader() {
        Header h = getHeader("To");
        return h == null ? null : new ToHeader(h);
    }

    public void setToHeader(ToHeader h) {
        setHeader(h);
    }

    public FromHeader getFromHeader() {
        Header h = getHeader("From");
        return h == null ? null : new FromHeader(h);
    }

    public CallIdHeader getCallIdHeader() {
        Header h = getHeader("Call-ID");
        return h == null ? null : new CallIdHeader(h);
    }

    public void setCallIdHeader(CallIdHeader h) {
        setHeader(h);
    }

    public CSeqHeader getCSeqHeader() {
        Header h = getHeader("CSeq");
        return h == null ? null : new CSeqHeader(h);
    }

    public void setCSeqHeader(CSeqHeader h) {
        setHeader(h);
    }

    public boolean hasContactHeader() {
        return hasHeader("Contact");
    }

    public ContactHeader getContactHeader() {
        Header h = getHeader("Contact");
        return h == null ? null : new ContactHeader(h);
    }

    public void setContactHeader(ContactHeader h) {
        setHeader(h);
    }

    public MultipleHeader getContacts() {
        return getHeaders("Contact");
    }

    public boolean hasExpiresHeader() {
        return hasHeader("Expires");
    }

    public ExpiresHeader getExpiresHeader() {
        Header h = getHeader("Expires");
        return h == null ? null : new ExpiresHeader(h);
    }

    public void setExpiresHeader(ExpiresHeader h) {
        setHeader(h);
    }

    public void setAuthorizationHeader(AuthorizationHeader h) {
        setHeader(h);
    }

    public void setProxyAuthorizationHeader(AuthorizationHeader h) {
        setHeader(h);
    }

    public boolean hasWwwAuthenticateHeader() {
        return hasHeader("WWW-Authenticate");
    }

    public WwwAuthenticateHeader getWwwAuthenticateHeader() {
        Header h = getHeader("WWW-Authenticate");
        return h == null ? null : new WwwAuthenticateHeader(h);
    }

    public boolean hasProxyAuthenticateHeader() {
        return hasHeader("Proxy-Authenticate");
    }

    public ProxyAuthenticateHeader getProxyAuthenticateHeader() {
        Header h = getHeader("Proxy-Authenticate");
        return h == null ? null : new ProxyAuthenticateHeader(h);
    }

    public boolean hasAuthenticationInfoHeader() {
        return hasHeader("Authentication-Info");
    }

    public AuthenticationInfoHeader getAuthenticationInfoHeader() {
        Header h = getHeader("Authentication-Info");
        return h == null ? null : new AuthenticationInfoHeader(h);
    }

    public EventHeader getEventHeader() {
        Header h = getHeader("Event");
        return h == null ? null : new EventHeader(h);
    }

    /** The Refer-To address of a REFER, or null. */
    public NameAddress getReferTo() {
        Header h = getHeader("Refer-To");
        return h == null ? null : new NameAddress(h.getValue());
    }

    public NameAddress getReferredBy() {
        Header h = getHeader("Referred-By");
        return h == null ? null : new NameAddress(h.getValue());
    }

    // ---------------- body ----------------

    public String getBody() {
        return body;
    }

    /** The Content-Type value without parameters, or null. */
    public String getBodyType() {
        Header h = getHeader("Content-Type");
        if (h == null) {
            return null;
        }
        String v = h.getValue();
        int semi = v.indexOf(';');
        return (semi < 0 ? v : v.substring(0, semi)).trim();
    }

    /** Sets the body and its Content-Type; a null or empty body removes both. */
    public void setBody(String contentType, String body) {
        if (body == null || body.length() == 0) {
            this.body = null;
            removeAllHeaders("Content-Type");
            return;
        }
        this.body = body;
        if (contentType != null) {
            setHeader(new Header("Content-Type", contentType));
        }
    }

    // ---------------- identifiers and transport info ----------------

    /** The transaction this message belongs to (top Via branch, CSeq, Call-ID, From tag). */
    public TransactionIdentifier getTransactionId() {
        ViaHeader via = getViaHeader();
        CSeqHeader cs = getCSeqHeader();
        CallIdHeader ci = getCallIdHeader();
        FromHeader fh = getFromHeader();
        return new TransactionIdentifier(via != null ? via.getBranch() : null,
                cs != null ? cs.getSequenceNumber() : 0, getTransactionMethod(),
                ci != null ? ci.getCallId() : null, fh != null ? fh.getTag() : null);
    }

    public String getCallId() {
        CallIdHeader ci = getCallIdHeader();
        return ci == null ? null : ci.getCallId();
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getTransport() {
        return transport;
    }

    public Object getConnection() {
        return connection;
    }

    public void setRemote(String address, int port, String transport, Object connection) {
        this.remoteAddress = address;
        this.remotePort = port;
        this.transport = transport;
        this.connection = connection;
    }

    /** The message text, with a Content-Length computed from the body. */
    @Override
    public String toString() {
        if (raw != null) {
            return raw;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(requestLine != null ? requestLine.toString()
                : (statusLine != null ? statusLine.toString() : ""));
        for (Header h : headers) {
            if (!h.getName().equalsIgnoreCase("Content-Length")) {
                sb.append(h.toString());
            }
        }
        int len = (body == null) ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
        sb.append("Content-Length: ").append(len).append("\r\n\r\n");
        if (body != null) {
            sb.append(body);
        }
        return sb.toString();
    }
}

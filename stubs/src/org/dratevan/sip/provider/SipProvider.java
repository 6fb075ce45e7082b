// Stand-in for the disguised SIP stack's transport layer (org.dratevan.sip.provider.SipProvider):
// sends and receives SIP messages over UDP, TCP or TLS (SSLSocket) sockets and routes received
// messages to the listeners registered for a transaction, a dialog, a method or ANY.
package org.dratevan.sip.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.dratevan.net.SocketAddress;
import org.dratevan.sip.address.SipURL;
import org.dratevan.sip.header.FromHeader;
import org.dratevan.sip.header.ToHeader;
import org.dratevan.sip.header.ViaHeader;
import org.dratevan.sip.message.Message;
import org.dratevan.sip.message.MessageFactory;
import org.dratevan.sip.message.SipMethods;
import org.dratevan.tools.Log;

/** One SIP endpoint: a local port with its transport, and the routing of received messages. */
public class SipProvider {

    /** Key for a listener that takes every request nobody else takes. */
    public static final TransactionIdentifier ANY = new TransactionIdentifier("ANY");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Timer thread shared by transactions and dialogs. */
    private static ScheduledExecutorService timer;

    private final String via_addr;
    private int host_port;
    private final boolean use_stun;
    private final int sip_nat_type;
    private final int target_port;
    /** "udp" or "tcp". */
    private final String transport;
    private boolean tls;

    private SocketAddress outbound_proxy;
    private String outbound_realm;
    private String received_addr;
    private int rport = 0;

    private DatagramSocket udp;
    private ServerSocket tcpServer;
    private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
    private final Map<Identifier, List<SipProviderListener>> listeners =
            new LinkedHashMap<Identifier, List<SipProviderListener>>();
    private volatile boolean running;
    private final Log log = new Log("SipProvider");

    /**
     * @param via_addr address put in Via and Contact
     * @param host_port local port (0: any free port)
     * @param useStun whether the address came from STUN
     * @param saveBusy not used here (busy calls are answered by the user agent)
     * @param sipNatType SIP NAT setting (0: off)
     * @param sipPort the server's port (0: SipStack.default_port)
     */
    public SipProvider(String via_addr, int host_port, boolean useStun, boolean saveBusy,
            int sipNatType, int sipPort) {
        this.via_addr = via_addr;
        this.host_port = host_port;
        this.use_stun = useStun;
        this.sip_nat_type = sipNatType;
        this.target_port = sipPort > 0 ? sipPort : SipStack.default_port;
        String proto = (SipStack.default_transport_protocols != null
                && SipStack.default_transport_protocols.length > 0)
                ? SipStack.default_transport_protocols[0].toLowerCase() : "udp";
        if (proto.equals("tls")) {
            proto = "tcp";
            tls = true;
        }
        this.transport = proto;
        if (proto.equals("tcp") && target_port == 5061) {
            tls = true;
        }
        startTransport();
    }

    // ---------------- identity ----------------

    public static String pickBranch() {
        return "z9hG4bK" + randomHex(10);
    }

    public static String pickTag() {
        return randomHex(10);
    }

    public String pickCallId() {
        return randomHex(16) + "@" + via_addr;
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Key of a dialog: Call-ID and the local and remote tags. */
    public static TransactionIdentifier dialogId(String callId, String localTag, String remoteTag) {
        return new TransactionIdentifier("dialog-" + callId + "-" + localTag + "-" + remoteTag);
    }

    public static synchronized ScheduledExecutorService getTimer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "SipTimer");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return timer;
    }

    public Log getLog() {
        return log;
    }

    public String getViaAddress() {
        return via_addr;
    }

    /** The local port. */
    public int getPort() {
        return host_port;
    }

    /** The server's port. */
    public int getTargetPort() {
        return target_port;
    }

    public int getRPort() {
        return rport;
    }

    public boolean hasReceivedAddress() {
        return received_addr != null && received_addr.length() > 0;
    }

    public String getReceivedAddress() {
        return received_addr;
    }

    public void setReceivedAddress(String addr) {
        received_addr = addr;
    }

    public boolean isUseStun() {
        return use_stun;
    }

    public boolean isUseSipNat() {
        return sip_nat_type != 0;
    }

    /** "udp", "tcp" or "tls". */
    public String getDefaultTransport() {
        return tls ? "tls" : transport;
    }

    /** True for TCP and TLS (no retransmissions). */
    public boolean isReliable() {
        return transport.equals("tcp");
    }

    /** Sends every request to this address; a realm (TLS) names the server for the handshake. */
    public void setOutboundProxy(SocketAddress proxy, String realm) {
        outbound_proxy = proxy;
        outbound_realm = realm;
        if (realm != null && transport.equals("tcp")) {
            tls = true;
        }
    }

    public boolean hasOutboundProxy() {
        return outbound_proxy != null;
    }

    // ---------------- listeners ----------------

    public void addSipProviderListener(Identifier id, SipProviderListener listener) {
        synchronized (listeners) {
            List<SipProviderListener> l = listeners.get(id);
            if (l == null) {
                l = new ArrayList<SipProviderListener>();
                listeners.put(id, l);
            }
            if (!l.contains(listener)) {
                l.add(listener);
            }
        }
    }

    /** Removes every listener registered under this key. */
    public void removeSipProviderListener(Identifier id) {
        synchronized (listeners) {
            listeners.remove(id);
        }
    }

    /** Removes one listener registered under this key. */
    public void removeSipProviderListener(Identifier id, SipProviderListener listener) {
        synchronized (listeners) {
            List<SipProviderListener> l = listeners.get(id);
            if (l != null) {
                l.remove(listener);
                if (l.isEmpty()) {
                    listeners.remove(id);
                }
            }
        }
    }

    /** Gives a request to the newest listener on this key that accepts it. */
    private boolean deliverToOne(Identifier id, Message msg) {
        List<SipProviderListener> copy;
        synchronized (listeners) {
            List<SipProviderListener> l = listeners.get(id);
            if (l == null || l.isEmpty()) {
                return false;
            }
            copy = new ArrayList<SipProviderListener>(l);
        }
        for (int i = copy.size() - 1; i >= 0; i--) {
            SipProviderListener sl = copy.get(i);
            if (sl.accepts(msg)) {
                try {
                    sl.onReceivedMessage(this, msg);
                } catch (RuntimeException e) {
                    log.println("listener failed: " + e, 1);
                }
                return true;
            }
        }
        return false;
    }

    private boolean deliver(Identifier id, Message msg) {
        List<SipProviderListener> copy;
        synchronized (listeners) {
            List<SipProviderListener> l = listeners.get(id);
            if (l == null || l.isEmpty()) {
                return false;
            }
            copy = new ArrayList<SipProviderListener>(l);
        }
        for (SipProviderListener sl : copy) {
            try {
                sl.onReceivedMessage(this, msg);
            } catch (RuntimeException e) {
                log.println("listener failed: " + e, 1);
            }
        }
        return true;
    }

    // ---------------- transport ----------------

    private synchronized void startTransport() {
        running = true;
        try {
            if (transport.equals("udp")) {
                udp = new DatagramSocket(host_port);
                host_port = udp.getLocalPort();
                final DatagramSocket sock = udp;
                Thread t = new Thread("SipUdp:" + host_port) {
                    @Override
                    public void run() {
                        udpLoop(sock);
                    }
                };
                t.setDaemon(true);
                t.start();
            } else {
                tcpServer = new ServerSocket();
                tcpServer.setReuseAddress(true);
                tcpServer.bind(new InetSocketAddress(host_port));
                host_port = tcpServer.getLocalPort();
                final ServerSocket ss = tcpServer;
                Thread t = new Thread("SipTcpAccept:" + host_port) {
                    @Override
                    public void run() {
                        while (running && !ss.isClosed()) {
                            try {
                                Socket s = ss.accept();
                                addConnection(s);
                            } catch (IOException e) {
                                return;
                            }
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            log.println("cannot open port " + host_port + ": " + e, 1);
        }
    }

    private void udpLoop(DatagramSocket sock) {
        byte[] buf = new byte[65535];
        while (running && !sock.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                sock.receive(p);
            } catch (IOException e) {
                return;
            }
            String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8);
            if (text.trim().length() == 0) {
                continue;
            }
            Message msg = new Message(text);
            msg.setRemote(p.getAddress().getHostAddress(), p.getPort(), "udp", null);
            processReceived(msg);
        }
    }

    /** Closes and reopens the sockets on the same local port. */
    public void restartTransport() {
        closeSockets();
        startTransport();
    }

    /** Stops the provider: closes every socket and drops every listener. */
    public void halt() {
        running = false;
        closeSockets();
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /** Closes the TCP/TLS connections (the listening sockets stay). */
    public void haltConnections() {
        List<Connection> list;
        synchronized (connections) {
            list = new ArrayList<Connection>(connections.values());
            connections.clear();
        }
        for (Connection c : list) {
            c.close();
        }
    }

    private synchronized void closeSockets() {
        if (udp != null) {
            udp.close();
            udp = null;
        }
        if (tcpServer != null) {
            try {
                tcpServer.close();
            } catch (IOException e) {
                // closing anyway
            }
            tcpServer = null;
        }
        haltConnections();
    }

    /** A TCP or TLS stream carrying SIP messages framed by Content-Length. */
    private class Connection {
        final Socket socket;
        final String key;
        final OutputStream out;

        Connection(Socket s) throws IOException {
            socket = s;
            key = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            out = s.getOutputStream();
        }

        synchronized void write(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                while (running && !socket.isClosed()) {
                    String head = readHead(in);
                    if (head == null) {
                        break;
                    }
                    if (head.trim().length() == 0) {
                        continue;
                    }
                    int len = contentLength(head);
                    byte[] body = new byte[len];
                    int off = 0;
                    while (off < len) {
                        int n = in.read(body, off, len - off);
                        if (n < 0) {
                            throw new IOException("closed");
                        }
                        off += n;
                    }
                    Message msg = new Message(head + new String(body, StandardCharsets.UTF_8));
                    msg.setRemote(socket.getInetAddress().getHostAddress(), socket.getPort(),
                            getDefaultTransport(), this);
                    processReceived(msg);
                }
            } catch (IOException e) {
                // connection ended
            }
            synchronized (connections) {
                if (connections.get(key) == this) {
                    connections.remove(key);
                }
            }
            close();
        }
    }

    /** Reads up to and including the blank line; a lone CRLF (keep-alive) gives "". */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int prev3 = -1, prev2 = -1, prev1 = -1;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            if (b.size() == 0 && (c == '\r' || c == '\n')) {
                if (c == '\n') {
                    return "";
                }
                continue;
            }
            b.write(c);
            if (prev3 == '\r' && prev2 == '\n' && prev1 == '\r' && c == '\n') {
                return new String(b.toByteArray(), StandardCharsets.UTF_8);
            }
            prev3 = prev2;
            prev2 = prev1;
            prev1 = c;
        }
    }

    private static int contentLength(String head) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                String n = line.substring(0, colon).trim();
                if (n.equalsIgnoreCase("Content-Length") || n.equals("l")) {
                    try {
                        return Integer.parseInt(line.substring(colon + 1).trim());
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }

    private Connection addConnection(Socket s) throws IOException {
        final Connection c = new Connection(s);
        synchronized (connections) {
            Connection old = connections.put(c.key, c);
            if (old != null && old != c) {
                old.close();
            }
        }
        Thread t = new Thread("SipTcp:" + c.key) {
            @Override
            public void run() {
                c.readLoop();
            }
        };
        t.setDaemon(true);
        t.start();
        return c;
    }

    private Connection getConnection(String host, int port) throws IOException {
        InetAddress addr = InetAddress.getByName(host);
        String key = addr.getHostAddress() + ":" + port;
        synchronized (connections) {
            Connection c = connections.get(key);
            if (c != null && !c.socket.isClosed()) {
                return c;
            }
        }
        Socket s;
        if (tls) {
            Socket plain = new Socket();
            plain.connect(new InetSocketAddress(addr, port), 10000);
            String name = (outbound_realm != null) ? outbound_realm : host;
            SSLSocketFactory factory;
            try {
                // the JVM's current default context (a run may have installed one trusting the stub)
                factory = SSLContext.getDefault().getSocketFactory();
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            s = factory.createSocket(plain, name, port, true);
        } else {
            s = new Socket();
            s.connect(new InetSocketAddress(addr, port), 10000);
        }
        return addConnection(s);
    }

    /** Sends raw text to host:port over this provider's transport. */
    private boolean send(String text, String host, int port, Object conn) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try {
            if (transport.equals("udp")) {
                DatagramSocket sock = udp;
                if (sock == null) {
                    return false;
                }
                sock.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
            } else {
                Connection c = (conn instanceof Connection && !((Connection) conn).socket.isClosed())
                        ? (Connection) conn : getConnection(host, port);
                c.write(data);
            }
            log.println("sent to " + host + ":" + port + "\n" + text, 3);
            return true;
        } catch (IOException e) {
            log.println("send to " + host + ":" + port + " failed: " + e, 1);
            return false;
        }
    }

    /**
     * Sends a message: a request (or a keep-alive token) to the outbound proxy, or to its first
     * Route or its Request-URI, a response back where its request came from (or to its top Via).
     */
    public boolean sendMessage(Message msg) {
        String text = msg.toString();
        if (msg.isResponse()) {
            if (msg.getRemoteAddress() != null) {
                return send(text, msg.getRemoteAddress(), msg.getRemotePort(), msg.getConnection());
            }
            ViaHeader via = msg.getViaHeader();
            if (via == null) {
                return false;
            }
            String host = via.hasReceived() ? via.getReceived() : via.getHost();
            int port = via.getRport() > 0 ? via.getRport() : (via.getPort() > 0 ? via.getPort() : SipStack.default_port);
            return send(text, host, port, null);
        }
        if (outbound_proxy != null) {
            return send(text, outbound_proxy.getAddress().toString(), outbound_proxy.getPort(), null);
        }
        if (msg.isRequest()) {
            // loose routing: the first Route, else the Request-URI
            org.dratevan.sip.header.Header route = msg.getHeader("Route");
            SipURL uri = (route != null) ? new org.dratevan.sip.address.NameAddress(route.getValue()).getAddress()
                    : msg.getRequestLine().getAddress();
            return send(text, uri.getHost(), uri.hasPort() ? uri.getPort() : target_port, null);
        }
        return false;
    }

    // ---------------- routing of received messages ----------------

    private void processReceived(Message msg) {
        if (msg.isRaw()) {
            return;
        }
        log.println("received from " + msg.getRemoteAddress() + ":" + msg.getRemotePort() + "\n" + msg, 3);
        FromHeader from = msg.getFromHeader();
        ToHeader to = msg.getToHeader();
        String fromTag = from != null ? from.getTag() : null;
        String toTag = to != null ? to.getTag() : null;
        String callId = msg.getCallId();
        if (msg.isResponse()) {
            ViaHeader via = msg.getViaHeader();
            if (via != null && SipMethods.isRegister(msg.getTransactionMethod())) {
                if (via.hasReceived()) {
                    received_addr = via.getReceived();
                }
                if (via.getRport() > 0) {
                    rport = via.getRport();
                }
            }
            if (!deliver(msg.getTransactionId(), msg)) {
                deliver(dialogId(callId, fromTag, toTag), msg);
            }
            return;
        }
        if (deliver(msg.getTransactionId(), msg)) {
            return;
        }
        if (msg.isCancel()) {
            Message inv = new Message(msg);
            inv.setRequestLine(new org.dratevan.sip.header.RequestLine(SipMethods.INVITE,
                    msg.getRequestLine().getAddress()));
            inv.setCSeqHeader(new org.dratevan.sip.header.CSeqHeader(
                    msg.getCSeqHeader().getSequenceNumber(), SipMethods.INVITE));
            if (deliver(inv.getTransactionId(), msg)) {
                return;
            }
        }
        if (toTag != null && deliver(dialogId(callId, toTag, fromTag), msg)) {
            return;
        }
        if (deliverToOne(new TransactionIdentifier(msg.getMethod()), msg)) {
            return;
        }
        if (deliverToOne(ANY, msg)) {
            return;
        }
        // nobody takes it
        if (msg.isAck()) {
            return;
        }
        int code;
        if (msg.isOptions()) {
            code = 200;
        } else if (toTag != null || msg.isCancel() || msg.isNotify()) {
            code = 481;
        } else if (msg.isInvite()) {
            code = 480;
        } else {
            code = 405;
        }
        sendMessage(MessageFactory.createResponse(msg, code, null, null));
    }
}

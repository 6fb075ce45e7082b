// Stand-in for the disguised SIP stack's socket address (org.dratevan.net.SocketAddress): an
// IpAddress and a port.
package org.dratevan.net;

/** An IP address and port. */
public class SocketAddress {

    private final IpAddress address;
    private final int port;

    public SocketAddress(IpAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    public IpAddress getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return address + ":" + port;
    }
}

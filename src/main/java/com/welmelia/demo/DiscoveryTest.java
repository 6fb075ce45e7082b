/*
 * Runs one STUN binding exchange over UDP to learn which public address and port a local address
 * is mapped to, and records the outcome in a DiscoveryInfo. test() resets the per-run state,
 * creates a fresh DiscoveryInfo and calls connectToStun. It then closes the socket on every exit
 * path. connectToStun retries only on receive timeouts, doubling the timeout each time, while the
 * static failedCount, shared by all instances, limits how often IpAddress.setNeedRetry(true) is
 * raised between successes.
 */
package com.welmelia.demo;

import android.util.Log;

import de.javawi.jstun.attribute.ChangeRequest;
import de.javawi.jstun.attribute.ChangedAddress;
import de.javawi.jstun.attribute.ErrorCode;
import de.javawi.jstun.attribute.MappedAddress;
import de.javawi.jstun.attribute.MessageAttributeInterface;
import de.javawi.jstun.header.MessageHeader;
import de.javawi.jstun.header.MessageHeaderInterface;

import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

import jp.dranorel.LogUtils;

import org.dratevan.net.IpAddress;

public class DiscoveryTest {
    private static final String TAG = "DiscoveryTest";
    /**
     * Static, so it is shared by every instance. It is reset to 0 after a complete response and
     * counts up to 5 on timeouts or unreachable-network errors, so setNeedRetry(true) is called at
     * most five times between successes.
     */
    private static int failedCount = 0;
    private ChangedAddress ca;
    private DiscoveryInfo di;
    private InetAddress iaddress;
    private MappedAddress ma = null;
    private boolean nodeNatted = true;
    private int port;
    private DatagramSocket socketTest1;
    private String stunServer;
    /**
     * Receive timeout for the first attempt, in milliseconds; connectToStun doubles its own copy
     * after each timeout.
     */
    private int timeoutInitValue = 500;

    public DiscoveryTest(InetAddress iaddress, String stunServer, int port) {
        this.socketTest1 = null;
        this.ca = null;
        this.di = null;
        this.iaddress = iaddress;
        this.stunServer = stunServer;
        this.port = port;
        this.ca = null;
        this.socketTest1 = null;
        this.di = null;
    }

    /**
     * Holds the result of the latest test() call, or null before the first one.
     */
    public DiscoveryInfo getDiscoveryInfo() {
        return this.di;
    }

    /**
     * Returns null when connectToStun reports failure. It returns the DiscoveryInfo on success,
     * and also when an exception escapes, in which case the info holds only what was set before
     * the failure.
     */
    public DiscoveryInfo test(boolean validate) {
        this.ma = null;
        this.ca = null;
        this.nodeNatted = true;
        this.socketTest1 = null;
        // A new DiscoveryInfo per run keeps ports, addresses or errors from an earlier run out of
        // this result.
        this.di = new DiscoveryInfo(this.iaddress);
        try {
            try {
                if (!connectToStun(validate)) {
                    if (this.socketTest1 != null && !this.socketTest1.isClosed()) {
                        this.socketTest1.close();
                    }
                    return null;
                }
                if (this.socketTest1 != null && !this.socketTest1.isClosed()) {
                    this.socketTest1.close();
                }
                return this.di;
            } catch (Throwable th) {
                if (this.socketTest1 != null && !this.socketTest1.isClosed()) {
                    this.socketTest1.close();
                }
                throw th;
            }
        } catch (Exception e) {
            LogUtils.put("SIP", "Error occured while connectToStun(" + validate + "): " + e);
            if (this.socketTest1 != null && !this.socketTest1.isClosed()) {
                this.socketTest1.close();
            }
            return this.di;
        }
    }

    /**
     * Each loop pass opens a new socket. With validate set, it binds to iaddress on an ephemeral
     * port (0); otherwise it binds to any local address.
     */
    private boolean connectToStun(boolean validate) {
        MessageHeader receiveMH;
        int timeout = this.timeoutInitValue;
        int timeWaited = 0;
        while (true) {
            try {
                this.socketTest1 = validate ? new DatagramSocket(new InetSocketAddress(this.iaddress, 0)) : new DatagramSocket();
                this.socketTest1.setReuseAddress(true);
                this.socketTest1.connect(InetAddress.getByName(this.stunServer), this.port);
                // Recorded on every pass because each new socket may get a different local port.
                this.di.setTestPort(this.socketTest1.getLocalPort());
                this.socketTest1.setSoTimeout(timeout);
                MessageHeader sendMH = new MessageHeader(MessageHeaderInterface.MessageHeaderType.BindingRequest);
                sendMH.generateTransactionID();
                sendMH.addMessageAttribute(new ChangeRequest());
                byte[] data = sendMH.getBytes();
                DatagramPacket send = new DatagramPacket(data, data.length);
                this.socketTest1.send(send);
                receiveMH = new MessageHeader();
                // Datagrams whose transaction ID differs from the request are discarded. Any
                // receive may time out and jump to the SocketTimeoutException handler. Datagrams
                // longer than the 200-byte buffer are truncated.
                while (!receiveMH.equalTransactionID(sendMH)) {
                    DatagramPacket rec = new DatagramPacket(new byte[200], 200);
                    this.socketTest1.receive(rec);
                    receiveMH = MessageHeader.parseHeader(rec.getData());
                    receiveMH.parseAttributes(rec.getData());
                }
                this.ma = (MappedAddress) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
                this.ca = (ChangedAddress) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ChangedAddress);
                ErrorCode ec = (ErrorCode) receiveMH.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.ErrorCode);
                // An ErrorCode attribute ends the attempt even if address attributes are also
                // present.
                if (ec != null) {
                    this.di.setError(ec.getResponseCode(), ec.getReason());
                    return false;
                }
                if (this.ma != null && this.ca != null) {
                    this.di.setPublicIP(this.ma.getAddress().getInetAddress());
                    this.di.setPublicPort(this.ma.getPort());
                    // When the mapped address and port equal the socket's own, no translation took
                    // place, so the node is recorded as having open access.
                    if (this.ma.getPort() == this.socketTest1.getLocalPort() && this.ma.getAddress().getInetAddress().equals(this.socketTest1.getLocalAddress())) {
                        this.nodeNatted = false;
                        this.di.setOpenAccess();
                    }
                    LogUtils.put("SIP", "%%%%%%%%% DiscoveryInfo updated.: public=" + this.di.getPublicIP() + ", local=" + this.di.getLocalIP());
                    failedCount = 0;
                    return true;
                }
                this.di.setError(700, "The server is sending an incomplete response (Mapped Address and Changed Address message attributes are missing). The client should not retry.");
                return false;
            } catch (SocketTimeoutException ste) {
                LogUtils.put("SIP", "Can't connect to STUN server[timeout=" + timeout + "](from " + (this.socketTest1.getLocalAddress() == null ? "(NULL)" : this.socketTest1.getLocalAddress().getHostAddress() + ":" + this.socketTest1.getLocalPort()) + "): " + Log.getStackTraceString(ste));
                // Retry with a doubled timeout until 3500 ms have been spent waiting in total
                timeWaited += timeout;
                // Example: timeouts of 500, 1000 and 2000 ms give totals of 500, 1500 and 3500.
                // The third timeout reaches the limit, so at most three requests are sent.
                if (timeWaited >= 3500) {
                    this.di.setBlockedUDP();
                    if (failedCount < 5) {
                        failedCount++;
                        IpAddress.setNeedRetry(true);
                    }
                    return false;
                }
                // The old socket is closed before the next pass opens a new one with the doubled
                // timeout.
                this.socketTest1.close();
                timeout *= 2;
            } catch (IOException ioe) {
                LogUtils.put("SIP", "DiscoverTest err(IOException): " + ioe);
                // String.valueOf turns a null message into "null", so the contains checks below
                // cannot throw.
                String msg = String.valueOf(ioe.getMessage());
                // Only these network errors raise the retry flag; other IOExceptions fail without
                // it.
                if (msg.contains("ENETUNREACH") || msg.contains("EPERM") || (ioe instanceof ConnectException)) {
                    if (failedCount < 5) {
                        failedCount++;
                        IpAddress.setNeedRetry(true);
                    }
                }
                return false;
            } catch (Exception e) {
                LogUtils.put("SIP", "DiscoverTest err(other): " + e);
                e.printStackTrace();
                return false;
            }
        }
    }
}

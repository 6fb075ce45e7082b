// Stand-in for the disguised SIP stack's IP address holder (org.dratevan.net.IpAddress): wraps an
// InetAddress and keeps the process-wide local/STUN addresses the engine reads, found from the
// machine's network interfaces.
package org.dratevan.net;

import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;

import com.welmelia.demo.DiscoveryInfo;
import com.welmelia.demo.DiscoveryTest;

import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

/** An IP address, and the addresses this device is reached at. */
public class IpAddress {

    /** The local address used in Via and Contact. */
    public static String localIpAddress = "127.0.0.1";
    /** The public address seen through STUN; the local address while no STUN answer is known. */
    public static String stunIpAddress = "127.0.0.1";
    public static boolean isPrivateAddress = true;
    public static boolean isStunPrivateAddress = true;
    /** Ports learned through STUN (0: none). */
    public static int natPort = 0;
    public static int localPort = 0;

    private static boolean needRetry = false;

    private final InetAddress inetAddress;

    public IpAddress(InetAddress address) {
        inetAddress = address;
    }

    public static IpAddress getByName(String host) throws UnknownHostException {
        return new IpAddress(InetAddress.getByName(host));
    }

    @Override
    public String toString() {
        return inetAddress.getHostAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).inetAddress.equals(inetAddress);
    }

    @Override
    public int hashCode() {
        return inetAddress.hashCode();
    }

    public static String getLocalAddr() {
        return localIpAddress;
    }

    public static String getStunAddr() {
        return stunIpAddress;
    }

    public static String getValues() {
        return "local=" + localIpAddress + "(private=" + isPrivateAddress + "), stun=" + stunIpAddress
                + "(private=" + isStunPrivateAddress + "), natPort=" + natPort + ", localPort=" + localPort;
    }

    public static boolean isNeedRetry() {
        return needRetry;
    }

    public static void setNeedRetry(boolean retry) {
        needRetry = retry;
    }

    /** True for 10/8, 172.16/12, 192.168/16, 127/8 and 169.254/16 (and unparsable text). */
    public static boolean isPrivateIPv4Address(String address) {
        String[] p = (address == null) ? new String[0] : address.split("\\.");
        if (p.length != 4) {
            return true;
        }
        try {
            int a = Integer.parseInt(p[0]);
            int b = Integer.parseInt(p[1]);
            return a == 10 || a == 127 || (a == 172 && b >= 16 && b <= 31) || (a == 192 && b == 168)
                    || (a == 169 && b == 254);
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Finds the local address from the network interfaces (the first IPv4 address that is not a
     * loopback one). With useStun, a STUN discovery from that address against the server the
     * settings name gives the STUN address and ports; without an answer the STUN address follows
     * the local one. Returns true on error (no usable address found).
     */
    public static synchronized boolean setLocalIpAddress(boolean wifi, boolean useStun, boolean changed) {
        String found = null;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        found = a.getHostAddress();
                        break;
                    }
                }
                if (found != null) {
                    break;
                }
            }
        } catch (Exception e) {
            found = null;
        }
        if (found == null) {
            localIpAddress = "127.0.0.1";
            stunIpAddress = "127.0.0.1";
            isPrivateAddress = isStunPrivateAddress = true;
            return true;
        }
        localIpAddress = found;
        isPrivateAddress = isPrivateIPv4Address(found);
        stunIpAddress = found;
        natPort = 0;
        localPort = 0;
        if (useStun) {
            discoverStun(found);
        }
        isStunPrivateAddress = isPrivateIPv4Address(stunIpAddress);
        return false;
    }

    /** Takes the mapped address and port from the STUN server the settings name, if it answers. */
    private static void discoverStun(String local) {
        String server = MotSettings.Phone.getStunIpAddr();
        if (server == null || server.isEmpty()) {
            server = MotSettings.Phone.getStunServer();
        }
        try {
            DiscoveryInfo di = new DiscoveryTest(InetAddress.getByName(local), server,
                    MotSettings.Phone.getStunServerPort()).test(true);
            if (di != null && !di.isError() && di.getPublicIP() != null) {
                stunIpAddress = di.getPublicIP().getHostAddress();
                natPort = di.getPublicPort();
                localPort = di.getTestPort();
            }
        } catch (Exception e) {
            // no answer: the STUN address stays the local one
        }
    }

    /** Runs setLocalIpAddress on a worker thread and reports on the main thread. */
    public static void setLocalIpAddressInitAsync(final boolean wifi, final boolean useStun,
            final ResultListener<Boolean> listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("IpAddress.init") {
            @Override
            public void run() {
                final boolean error = setLocalIpAddress(wifi, useStun, false);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (error) {
                            listener.onResultsFail(new Exception("no local IPv4 address"));
                        } else {
                            listener.onResultsSucceded(Boolean.TRUE);
                        }
                    }
                });
            }
        }.start();
    }
}

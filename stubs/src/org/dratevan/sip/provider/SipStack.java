// Stand-in for the disguised SIP stack's global settings (org.dratevan.sip.provider.SipStack).
package org.dratevan.sip.provider;

/** Stack-wide settings; times in milliseconds. */
public class SipStack {

    public static int debug_level = 0;
    /** Default SIP port. */
    public static int default_port = 5060;
    /** Transports, first is used: "udp" or "tcp". */
    public static String[] default_transport_protocols = {"udp"};
    /** Server header value (null: none). */
    public static String server_info = null;
    /** User-Agent header value (null: none). */
    public static String ua_info = null;
    /** T1: first retransmission interval. */
    public static long retransmission_timeout = 500L;
    /** T2: longest retransmission interval for non-INVITE requests and 2xx answers. */
    public static long max_retransmission_timeout = 4000L;
    /** 64*T1: time after which a transaction without a final response times out. */
    public static long transaction_timeout = 32000L;
    /** Default registration period in seconds. */
    public static int default_expires = 3600;

    private static boolean initialized = false;

    /** Resets the settings to their defaults; the file argument is not read (no config files). */
    public static void init(String file) {
        if (!initialized) {
            initialized = true;
        }
    }
}

package jp.dranorel.sipua.ui;

/**
 * Marks outgoing mobile-network calls that the app starts itself.
 */
public class Caller {

    /**
     * elapsedRealtime of the last mobile-network call the app started itself (SIP.callPSTN), so
     * that call is not taken over as a SIP call again. 0 until one is started.
     */
    public static long noexclude;
}

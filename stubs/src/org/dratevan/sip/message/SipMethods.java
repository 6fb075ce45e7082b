// Stand-in for the disguised SIP stack's method names (org.dratevan.sip.message.SipMethods).
package org.dratevan.sip.message;

public class SipMethods {
    public static final String INVITE = "INVITE";
    public static final String ACK = "ACK";
    public static final String CANCEL = "CANCEL";
    public static final String BYE = "BYE";
    public static final String INFO = "INFO";
    public static final String OPTIONS = "OPTIONS";
    public static final String REGISTER = "REGISTER";
    public static final String SUBSCRIBE = "SUBSCRIBE";
    public static final String NOTIFY = "NOTIFY";
    public static final String REFER = "REFER";

    public static boolean isInvite(String m) {
        return INVITE.equalsIgnoreCase(m);
    }

    public static boolean isAck(String m) {
        return ACK.equalsIgnoreCase(m);
    }

    public static boolean isCancel(String m) {
        return CANCEL.equalsIgnoreCase(m);
    }

    public static boolean isBye(String m) {
        return BYE.equalsIgnoreCase(m);
    }

    public static boolean isOptions(String m) {
        return OPTIONS.equalsIgnoreCase(m);
    }

    public static boolean isRegister(String m) {
        return REGISTER.equalsIgnoreCase(m);
    }

    public static boolean isRefer(String m) {
        return REFER.equalsIgnoreCase(m);
    }

    public static boolean isInfo(String m) {
        return INFO.equalsIgnoreCase(m);
    }
}

// Stand-in for the disguised SIP stack's logger (org.dratevan.tools.Log): writes lines to the
// Android log when SipStack.debug_level allows it.
package org.dratevan.tools;

import org.dratevan.sip.provider.SipStack;

/** A small level-filtered logger. */
public class Log {

    private final String tag;

    public Log(String tag) {
        this.tag = tag;
    }

    /** Writes the line when level is at most SipStack.debug_level. */
    public void println(String message, int level) {
        if (level <= SipStack.debug_level) {
            android.util.Log.d(tag, message);
        }
    }
}

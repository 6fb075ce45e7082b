/*
 * Represents a Reason header and pulls the answerer's number out of a cause=200 value, returning
 * null otherwise.
 */
package org.dratevan.sip.header;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reason: SIP;cause=200;text="&lt;number&gt;@&lt;host&gt;" */
public class ReasonHeader extends Header {
    public ReasonHeader(String value) {
        super("Reason", value);
    }

    public ReasonHeader(Header header) {
        super(header);
    }

    public String getAnswererNum() {
        if (TextUtils.isEmpty(this.value)) {
            return null;
        }
        //使用正则表达式获取应答方的号码
        Pattern pattern = Pattern.compile(
                "^SIP\\s*;cause=200\\s*;text=\"(.*)@(.*)\"");
        Matcher matcher = pattern.matcher(this.value);
        // Only values that start with SIP and carry cause=200 match, and any other value falls
        // through to null.
        if (matcher.find()) {
            // Group 1 is greedy, so it splits at the last @; for example, text="a@b@c" yields a@b.
            return matcher.group(1);
        }
        return null;
    }
}

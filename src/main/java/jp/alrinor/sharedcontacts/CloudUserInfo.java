/*
 * Holds the outcome of a login check, built either directly from a validity flag and message or by
 * pull-parsing an XML reply. Each start tag other than "return" has its text passed to setData,
 * which fills the matching field. Validity comes from a "result" element whose text is "0". It is
 * then withdrawn if the manage code, domain or virtual value is missing. getErrorMsg exposes the
 * message only while the info is invalid.
 */
package jp.alrinor.sharedcontacts;

import android.text.TextUtils;
import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class CloudUserInfo {

    private static final String TAG_RESULT = "result";
    private static final String TAG_MESSAGE = "errmsg";
    private static final String TAG_MANAGE_CODE = "staffcd";
    static final String TAG_DOMAIN = "domain";
    static final String TAG_VIRTUAL = "virtual";
    /**
     * The TAG_CLIENT_* names are also used by CloudUtility as form parameter names in requests,
     * not only as reply tags.
     */
    public static final String TAG_CLIENT_CODE = "ContClientCd";
    public static final String TAG_CLIENT_ID = "uid";
    public static final String TAG_CLIENT_PW = "pw";
    static final String TAG_CLIENT_LOGINCHK_CODE = "cid";

    private boolean isValid = false;
    private String errMsg;
    private String manageCode;
    private String domain;
    private String virtual;

    public CloudUserInfo(boolean isValid, String errMsg) {
        this.isValid = isValid;
	this.errMsg = errMsg;
    }

    public CloudUserInfo(InputStream in) {
	XmlPullParser parser = Xml.newPullParser();
	try {
	    parser.setInput(in, CloudUtility.CHARCODE);
	    int evtType = parser.getEventType();
	    while (evtType != XmlPullParser.END_DOCUMENT) {
		String name = null;
		switch (evtType) {
		case XmlPullParser.START_DOCUMENT:
		    break;
		case XmlPullParser.START_TAG:
		    name = parser.getName();
		    // The "return" element is skipped because it wraps other elements, and nextText throws
		    // on an element that has child tags.
		    if (!name.equals("return"))
			setData(name, parser.nextText());
		    break;
		case XmlPullParser.END_TAG:
		    break;
		}
		evtType = parser.next();
	    }
	} catch (Exception e) {
	    // Any parse or I/O failure marks the info invalid and uses the exception text as the error
	    // message.
	    e.printStackTrace();
	    isValid = false;
	    errMsg = e.toString();
	}

	// check valid data
	if (isValid()) {
	    // A reply with result "0" but no staffcd, domain or virtual is still treated as invalid;
	    // errMsg is then whatever errmsg held, possibly null.
	    if (TextUtils.isEmpty(manageCode) ||
		TextUtils.isEmpty(domain) ||
		TextUtils.isEmpty(virtual)) {
		isValid = false;
	    }
	}
    }

    private void setData(String tag, String value) {
	if (TAG_RESULT.equals(tag)) {
	    isValid = value.equalsIgnoreCase("0"); // 0: success
	} else if (TAG_MESSAGE.equals(tag)) {
	    errMsg = value;
	} else if (TAG_MANAGE_CODE.equals(tag)) {
	    manageCode = value;
	} else if (TAG_DOMAIN.equals(tag)) {
	    domain = value;
	} else if (TAG_VIRTUAL.equals(tag)) {
	    virtual = value;
	}
    }

    public boolean isValid() {
        return isValid;
    }

    public String getErrorMsg() {
        return isValid ? null : errMsg;
    }

    public String getDomain() {
	return domain;
    }

    public String getVirtual() {
	return virtual;
    }

}

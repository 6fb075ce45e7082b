/*
 * Talks to a cloud phonebook service using form-encoded HTTP POSTs with XML replies. loginCheck
 * posts the stored account credentials to a fixed host and saves the returned data-server domain
 * and virtual code in settings. The sync, register and delete calls then address scripts under
 * that virtual code on that domain. sendPostRequest returns null on any failure, and each caller
 * treats a null stream as a failed request. Contact commands parse their replies through
 * parseCmdResponse into an XMLResult and report outcomes to the UI as localized message strings
 * rather than exceptions.
 */
package jp.alrinor.sharedcontacts;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.alrinor.data.SharedContactData;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.provider.MotProvider;

import org.xmlpull.v1.XmlPullParser;

public class CloudUtility {

    private static final String TAG = "MOTC/CloudUtility";

    public static final String CHARCODE = "UTF-8";
    private static final String CLOUD_PATH_LOGINCHECK = "/bizcard/LoginCheck.aspx";

    public static final String CLOUD_PATH_CMDDIR
	= "/outside_api/cloudphonebook/";

    private static final String CLOUD_CMDFILE_ADD_CONTACT
	= "setCloudPhonebookAddAction.aspx";
    private static final String CLOUD_CMDFILE_EDIT_CONTACT
	= "setCloudPhonebookEditAction.aspx";
    private static final String CLOUD_CMDFILE_DELETE_CONTACT
	= "setCloudPhonebookDelAction.aspx";
    public static final String CLOUD_CMDFILE_GETCONTACTS
	= "getCloudPhonebookListAction.aspx";

    public enum SortOrder {
	NAME,
	SHORT_NUM,
	ONETOUCH_NUM;
    }

    /**
     * Returns an invalid info with a message when no account is configured, returns null when the
     * request yields no stream, and otherwise returns the parsed reply, so callers must handle
     * null.
     */
    public static CloudUserInfo loginCheck(final Context ctx) {
	if (!MotSettings.MiveRo.checkConfig()) {
	    final int themeId = GlobalParam.getThemeId();
	    TypedArray ta = ctx.obtainStyledAttributes(themeId, R.styleable.CustomTheme);
	    final String msg = ctx.getString(
		jp.dranorel.R.string.msg_auth_no_account,
		ta.getString(127));
	    ta.recycle();
	    return new CloudUserInfo(false, msg);
	}

	final String cid = MotSettings.MiveRo.getCustomerCode();
	final String uid = MotSettings.MiveRo.getUserId();
	final String pw = MotSettings.MiveRo.getPasswd();

	Map<String,String> params = new HashMap<String,String>();
	params.put(CloudUserInfo.TAG_CLIENT_LOGINCHK_CODE, cid);
	params.put(CloudUserInfo.TAG_CLIENT_ID, uid);
	params.put(CloudUserInfo.TAG_CLIENT_PW, pw);

	CloudUserInfo cloudInfo = null;
	InputStream in = sendPostRequest(jp.mivero.CloudUtility.CLOUD_HOST,
					 CLOUD_PATH_LOGINCHECK,
					 params);
	if (in != null) {
	    cloudInfo = new CloudUserInfo(in);
	    try {
		// The CloudUserInfo constructor reads but does not close the stream, so it is closed here.
		in.close();
	    } catch (IOException e) {
		e.printStackTrace();
	    }

	    // save data
	    if (cloudInfo.isValid()) {
		MotSettings.MiveRo.setDataServerAddr(cloudInfo.getDomain());
		MotSettings.MiveRo.setVirtualCid(cloudInfo.getVirtual());
	    }
	}
	return cloudInfo;
    }

    private static String getDataPath(final String virtualCid,
                                      final String scriptName) {
	// For example, virtual code "v1" and the list script give
	// "/v1/outside_api/cloudphonebook/getCloudPhonebookListAction.aspx".
	return "/" + virtualCid
                    + CloudUtility.CLOUD_PATH_CMDDIR + scriptName;
    }

    public static String syncSharedContacts(final SharedContactUtils.SyncType syncType,
                                            final CloudUserInfo cloudInfo) {
	// Public entry point: sorts by name and sends no CloudPhonebookCd parameter.
	return syncSharedContacts(syncType, cloudInfo, SortOrder.NAME, null);
    }

    private static String syncSharedContacts(final SharedContactUtils.SyncType syncType,
                                            final CloudUserInfo cloudInfo,
					    final SortOrder order,
					    final String cmdPhoneBookCd) {
	LogUtils.put("CONTACT", "syncSharedContacts("+syncType+")...");

	final Context ctx = DranoRelApp.getInstance();
	// Unlike the contact commands, sync takes the domain and virtual code from the passed info, so
	// cloudInfo must be non-null.
	final String virtualCid = cloudInfo.getVirtual();
	final String domain = cloudInfo.getDomain();
	final String uid = MotSettings.MiveRo.getUserId();
	final String pw = MotSettings.MiveRo.getPasswd();

	Map<String,String> params = new HashMap<String,String>();
	params.put(CloudUserInfo.TAG_CLIENT_CODE,
		   MotSettings.MiveRo.getCustomerCode());
	if (cmdPhoneBookCd != null) {
	    params.put("CloudPhonebookCd", cmdPhoneBookCd);
	}
	// The enum position is the value sent: NAME is 0, SHORT_NUM is 1 and ONETOUCH_NUM is 2, so
	// reordering SortOrder changes the request.
	params.put("SortOrder", String.valueOf(order.ordinal()));
	params.put(CloudUserInfo.TAG_CLIENT_ID, uid);
	params.put(CloudUserInfo.TAG_CLIENT_PW, pw);

	// Only AUTO sync sends LastUpdateTime, formatted as yyyy/MM/dd HH:mm:ss in the device's
	// default time zone.
	if (syncType == SharedContactUtils.SyncType.AUTO) {
	    final long lastSyncTime = MotSettings.SharedContact.getLastSyncTime(MotSettings.SharedContact.Type.CLOUD.toString());
	    final Calendar c = Calendar.getInstance();
	    c.setTimeInMillis(lastSyncTime);
	    final String lastSyncStr = DateFormat.format("yyyy/MM/dd HH:mm:ss", c).toString();
	    params.put("LastUpdateTime", lastSyncStr);
	    LogUtils.put("CONTACT", "(AUTO: LastUpdate: "+lastSyncStr+")");
	}

	// The time is taken before the request, so the stored sync time is the moment the query
	// started, not when it finished.
	final long syncStartTime = System.currentTimeMillis();

	final String path = getDataPath(virtualCid, CLOUD_CMDFILE_GETCONTACTS);
	InputStream in = sendPostRequest(domain, path, params);

	int count = 0;
	boolean success = false;
	String message = ctx.getString(jp.dranorel.R.string.msg_failed_to_get_contacts, "");

	// The sync time is saved only after a successful reply has been parsed and stored.
	if (in != null) {
	    // Clearing and refilling the shared contact table happens under the same lock object as
	    // other users of MotProvider.dbHelper.
	    synchronized (MotProvider.dbHelper) {
		// get cloud contact list
		List<SharedContactData> list = new ArrayList<SharedContactData>();
		int countAll = 0;

		try {
		    SharedContactData data = new SharedContactData();
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(in, CHARCODE);
		    int evtType = parser.getEventType();
		    while (evtType != XmlPullParser.END_DOCUMENT) {
			String tag = parser.getName();
			switch (evtType) {
			case XmlPullParser.START_DOCUMENT:
			    break;
			case XmlPullParser.START_TAG:
			    if ("MiveRo".equals(tag)) {
				break;
			    } else if (tag.equals("CloudPhonebook")) {
				// A new entry begins at each CloudPhonebook start tag; field tags seen before the
				// first one go into the initial empty object.
				data = new SharedContactData();
			    } else {
				// nextText reads the element text and moves to its end tag, so field elements
				// never reach the END_TAG case.
				String text = parser.nextText();
				if ("Result".equals(tag)) {
				    success = (text != null && text.equalsIgnoreCase("true"));
				} else if ("ResultCode".equals(tag)) {
				    try {
					// An empty or non-numeric code is caught and logged; numbers outside 0 to 9
					// map to UNKNOWN. For example, "4" maps to SERVICE_STOPPED and clears the
					// local table at once, whatever Result says.
					ResultCode code = ResultCode.fromOrdinal(text == null ? -1 : Integer.parseInt(text));
					switch (code) {
					case SERVICE_STOPPED:
					case ACCOUNT_DELETED:
					case AUTH_FAILED:
					case REGISTERED_ZERO_CONTACTS:
					case EMPTY_SETTINGS:
					    LogUtils.put("CONTACT", "result="+code+": clear ShsaredContactTable");
					    MotDBUtils.deleteAllSharedContact();
					    break;
					}
				    } catch (NumberFormatException e) {
					LogUtils.put("CONTACT", "Invalid ResultCode: "+text);
				    }
				} else if ("Message".equals(tag)) {
				    if (!TextUtils.isEmpty(text)) {
					message = ctx.getString(
					    jp.dranorel.R.string.msg_failed_to_get_contacts,
					    text);
				    }
				} else if ("CloudPhonebookCount".equals(tag)) {
				    if (!TextUtils.isEmpty(text)
					&& TextUtils.isDigitsOnly(text)) {
					countAll = Integer.parseInt(text);
				    }
				} else if (success) {
				    data.set(tag, text);
				}
			    }
			    break;
			case XmlPullParser.END_TAG:
			    if ("CloudPhonebook".equals(tag)) {
				// Entries without any phone number are never stored.
				if (success
				    && data.getPhoneList().size() > 0) {
				    list.add(data);
				}
			    }
			    break;
			}
			evtType = parser.next();
		    }

		    // A successful reply replaces the whole table, including in AUTO mode, and only then
		    // is the sync time saved.
		    if (success) {
			// clear all data
			LogUtils.put("CONTACT", "(success) clear ShsaredContactTable");
			MotDBUtils.deleteAllSharedContact();

			count = MotDBUtils.addCloudContactList(list);
			LogUtils.put("CONTACT", "----- saveContactList result: " + count);

			// update sync time
			MotSettings.SharedContact.setLastSyncTime(
				MotSettings.SharedContact.Type.CLOUD.toString(), syncStartTime);
		    }
		} catch (Exception e) {
		    LogUtils.put("CONTACT", "Cloud syncSharedContact failed: "+e);
		    success = false;
		} finally {
		    try { in.close(); } catch (IOException e) { e.printStackTrace();}
		}

		LogUtils.put("CONTACT", "Cloud syncSharedContacts() done: "
			     +"addCount="+count+"(All contact count: "+countAll+")");

		// The return yields null whenever success is true, so this text reaches the caller only on
		// failure. It then replaces any server Message text.
		if (count <= 0) {
		    message = ctx.getString(jp.dranorel.R.string.msg_no_contact);
		}
	    }
	} else {
	    LogUtils.put("CONTACT",
			 "Cloud syncSharedContacts() : "
			 +"Can't get InputStream[domain="+domain+", path="+path+"]");
	}

	return success ? null : message;
    }

    /**
     * Uses the domain and virtual code saved by loginCheck. A non-empty contact id selects the
     * edit script; otherwise the add script is used. Only the first phone number, short number,
     * one-touch number and phone type are sent.
     */
    public static String registerContact(final Context ctx, final SharedContactData data) {
	final String FAIL_MSG_FORMAT
	    = ctx.getString(jp.dranorel.R.string.msg_failed_to_operate_contact,
			    ctx.getString(jp.dranorel.R.string.cmd_register));
	final String domain = MotSettings.MiveRo.getDataServerAddr();
	final String virtualCid = MotSettings.MiveRo.getVirtualCid();

	Map<String,String> params = new HashMap<String,String>();

	// client info
	params.put(CloudUserInfo.TAG_CLIENT_CODE,
		   MotSettings.MiveRo.getCustomerCode());
	params.put(CloudUserInfo.TAG_CLIENT_ID,
		   MotSettings.MiveRo.getUserId());
	params.put(CloudUserInfo.TAG_CLIENT_PW,
		   MotSettings.MiveRo.getPasswd());

	// contact data
	try {
	    params.put("Name", data.getDisplayName());
	    params.put("NameKana", data.getPhoneticName());
	    params.put("Tel", data.getPhoneNum(0));
	    params.put("ShortNo", data.getShortNum(0));
	    params.put("OnetouchNo", data.getOnetouchNum(0));
	    params.put("InOutType", String.valueOf(data.getPhoneType(0)));
	    params.put("Memo", data.getNote());
	} catch (Exception e) {
	    Log.e(TAG, "registerContact: "+e);
	}

	String path;
	if (!TextUtils.isEmpty(data.getContactId())) {
	    // edit
	    params.put("Cd", data.getContactId());
	    path = getDataPath(virtualCid, CLOUD_CMDFILE_EDIT_CONTACT);
	} else {
	    // add
	    String bizcardCode = data.getBizcardId();

	    // If don't have bizcardCode, set empty
	    bizcardCode = TextUtils.isEmpty(bizcardCode) ? "" : bizcardCode;

	    params.put("ShareBizCardCd", bizcardCode);
	    params.put("EntryType", "1");

	    path = getDataPath(virtualCid, CLOUD_CMDFILE_ADD_CONTACT);
	}

	InputStream in = sendPostRequest(domain, path, params);
	final XMLResult result = parseCmdResponse(in, FAIL_MSG_FORMAT);

	String message = result.getErrMsg();
	if (result.success) {
	    // The id comes from the reply's Cd element and overwrites the contact's id even when
	    // editing; if the reply has no Cd, the id becomes null.
	    data.setContactId(result.get("Cd"));
	    // When the local insert returns 0 or less, message stays null, because getErrMsg returns
	    // null on success.
	    if (MotDBUtils.addCloudContact(data) > 0) {
		message = ctx.getString(jp.dranorel.R.string.msg_register_done);
	    }
	}
	result.clear();

	return message;
    }
    
    /**
     * A null contact returns the failure text. A contact without a bizcard id is deleted by
     * contact id instead. Otherwise the server deletes by ShareBizCardCd, and on success the local
     * rows for that contact are removed.
     */
    public static String deleteBizcardContact(final Context ctx, final SharedContactData data) {
    	final String FAIL_MSG_FORMAT
		= ctx.getString(jp.dranorel.R.string.msg_failed_to_operate_contact,
				ctx.getString(jp.dranorel.R.string.cmd_delete));
		
		// check
		if (data == null) {
		    return FAIL_MSG_FORMAT;
		}else if (TextUtils.isEmpty(data.getBizcardId())){
			return deleteContact(ctx, data);
		}
		
		final String domain = MotSettings.MiveRo.getDataServerAddr();
		final String virtualCid = MotSettings.MiveRo.getVirtualCid();
		// With no saved domain or virtual code, for example before a valid loginCheck, this fails
		// without sending any request.
		if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(virtualCid)) {
		    return FAIL_MSG_FORMAT;
		}
		
		final String path = getDataPath(virtualCid, CLOUD_CMDFILE_DELETE_CONTACT);
		Map<String,String> params = new HashMap<String,String>();
	
		// client info
		params.put(CloudUserInfo.TAG_CLIENT_CODE,
			   MotSettings.MiveRo.getCustomerCode());
		params.put(CloudUserInfo.TAG_CLIENT_ID,
			   MotSettings.MiveRo.getUserId());
		params.put(CloudUserInfo.TAG_CLIENT_PW,
			   MotSettings.MiveRo.getPasswd());
	
		// contact data
		params.put("ShareBizCardCd", data.getBizcardId());
	
		InputStream in = sendPostRequest(domain, path, params);
		XMLResult result = parseCmdResponse(in, FAIL_MSG_FORMAT);

		String message = result.getErrMsg();
		if (result.success) {
		    MotDBUtils.deleteAllSharedContact(data);
		    message = ctx.getString(jp.dranorel.R.string.msg_delete_done);
		}
		result.clear();
	
		return message;
	}

    /**
     * Deletes by contact id (Cd); data must be non-null. The local row is removed only after the
     * server reports success.
     */
    public static String deleteContact(final Context ctx, final SharedContactData data) {
	final String FAIL_MSG_FORMAT
	    = ctx.getString(jp.dranorel.R.string.msg_failed_to_operate_contact,
			    ctx.getString(jp.dranorel.R.string.cmd_delete));

	final String domain = MotSettings.MiveRo.getDataServerAddr();
	final String virtualCid = MotSettings.MiveRo.getVirtualCid();
	if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(virtualCid)) {
	    return FAIL_MSG_FORMAT;
	}

	final String path = getDataPath(virtualCid, CLOUD_CMDFILE_DELETE_CONTACT);
	Map<String,String> params = new HashMap<String,String>();

	// client info
	params.put(CloudUserInfo.TAG_CLIENT_CODE,
		   MotSettings.MiveRo.getCustomerCode());
	params.put(CloudUserInfo.TAG_CLIENT_ID,
		   MotSettings.MiveRo.getUserId());
	params.put(CloudUserInfo.TAG_CLIENT_PW,
		   MotSettings.MiveRo.getPasswd());

	// contact data
	params.put("Cd", data.getContactId());

	InputStream in = sendPostRequest(domain, path, params);
	XMLResult result = parseCmdResponse(in, FAIL_MSG_FORMAT);

	String message = result.getErrMsg();
	if (result.success) {
	    MotDBUtils.deleteSharedContact(data);
	    message = ctx.getString(jp.dranorel.R.string.msg_delete_done);
	}
	result.clear();

	return message;
    }

    /**
     * The caller owns the returned stream and must close it. Any connection or HTTP error is
     * logged and yields null.
     */
    private static InputStream sendPostRequest(final String domain,
					       final String path,
					       Map<String,String> params) {
	String strURL = null;
	{
	    final Uri.Builder builder = new Uri.Builder();
	    builder.scheme(jp.mivero.CloudUtility.CLOUD_DEFAULT_SCHEME);
	    // encodedAuthority inserts the domain as given, so a "host:port" value keeps its port.
	    builder.encodedAuthority(domain);
	    builder.path(path);
	    strURL = builder.build().toString();
	}

	try {
	    final String contentType = "application/x-www-form-urlencoded";
	    return HttpConnUtils.sendPostRequest(strURL,
						 contentType,
						 params).getInputStream();
	} catch (Exception e) {
	    LogUtils.put("SIP", "sendPostRequest failed: "+e);
	}
	return null;
    }

    /**
     * The result starts as a failure carrying errMsgFormat, and a null stream returns it
     * unchanged. The stream is closed in every other case.
     */
    private static XMLResult parseCmdResponse(final InputStream in,
				       final String errMsgFormat) {
        XMLResult result = new XMLResult(errMsgFormat);
	if (in == null) {
	    return result;
	}

	try {
	    XmlPullParser parser = Xml.newPullParser();
	    parser.setInput(in, CHARCODE);
	    for (int evtType = parser.getEventType();
		 evtType != XmlPullParser.END_DOCUMENT;
		 evtType = parser.next()) {
		final String tag = parser.getName();
		switch (evtType) {
		case XmlPullParser.START_TAG:
		    if (!"return".equals(tag)) {
			String text = parser.nextText();
			if ("result".equals(tag)) {
			    result.success = (text != null && text.equalsIgnoreCase("true"));
			} else if ("errmsg".equals(tag)) {
			    if (!TextUtils.isEmpty(text)) {
				// The regex matches a literal backslash followed by n, so server text containing
				// the two characters \n becomes a real line break.
				result.errMsg = text.replaceAll("\\\\n", "\n");
			    }
			} else {
			    result.set(tag, text);
			}
		    }
		    break;
		}
	    }
	} catch (Exception e) {
	    // A parse error keeps whatever was read before it, including a success flag already set by
	    // an earlier result element.
	    Log.e(TAG, "parseXMLResponse: "+e);
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) { e.printStackTrace();}
	    }
	}

	return result;
    }

    /**
     * Holds a command reply: the success flag, a message that getErrMsg hides on success, and
     * every other element's text keyed by tag name.
     */
    private static class XMLResult {
	private Map<String,String> data;
	private boolean success;
	private String errMsg;

	public XMLResult(String errMsg) {
	    data = new HashMap<String,String>();
	    success = false;
	    this.errMsg = errMsg;
	}

	public String getErrMsg() {
	    return success ? null : errMsg;
	}

	public void set(String key, String value) {
	    data.put(key, value);
	}

	public String get(String key) {
	    return data.get(key);
	}

	public void clear() {
	    data.clear();
	}
    }

    /**
     * Each constant's position is the numeric code the server sends, so the order must match the
     * numbers beside them.
     */
    private enum ResultCode {
	SUCCESS,                  // 0
	IN_MAINTENANCE,           // 1
	INTERNAL_SERVER_ERROR,    // 2
	EMPTY_SETTINGS,           // 3
	SERVICE_STOPPED,          // 4
	ACCOUNT_DELETED,          // 5
	AUTH_FAILED,              // 6
	INVALID_LAST_UPDATE,      // 7
	NO_NEWER_DATA,            // 8
	REGISTERED_ZERO_CONTACTS, // 9
	UNKNOWN;

	/**
	 * For example, -1 and 11 both give UNKNOWN, and so does 10, since that is UNKNOWN's own
	 * position.
	 */
	public static ResultCode fromOrdinal(int ordinal) {
	    ResultCode[] values = values();
	    if (ordinal >= 0 && ordinal < values.length) {
		return values[ordinal];
	    }
	    return UNKNOWN;
	}
    }

}

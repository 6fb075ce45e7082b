/*
 * Turns a cloud login reply in XML into a result object. The string and stream constructors feed a
 * pull parser to parseXMLData, which passes each element's text to setData to be stored by tag
 * name. A successful result that lacks staff code, domain or virtual is then marked invalid. Parse
 * failures are logged rather than thrown, so callers must check isValid().
 */
package jp.mivero;

import android.text.TextUtils;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

import org.xmlpull.v1.XmlPullParser;

public class CloudUserInfo {
	/**
	 * Stays false until a result tag with the text 0 is read, so a reply without that tag is
	 * invalid.
	 */
	private boolean isValid;
	private String  clientName;
	private String  domain;
	private String  staffCode;
	private String  virtual;

	private String  errMsg;

	public CloudUserInfo(boolean isValid,String errMsg){
		this.isValid = isValid;
		this.errMsg = errMsg;
	}

	/**
	 * A null xml makes StringReader throw; that is caught and logged, leaving an invalid object.
	 */
	public CloudUserInfo(String xml){
		XmlPullParser parser = Xml.newPullParser();
		try {
	        parser.setInput(new StringReader(xml));
	        parseXMLData(parser);
		}catch (Exception e) {
			LogUtils.put(null, "CloudUserInfo[" + xml + "] parse error: " + e);
		}
	}

	public CloudUserInfo(InputStream stream){
		XmlPullParser parser = Xml.newPullParser();
		try {
	        // The stream is read as UTF-8 and is not closed here, so the caller keeps ownership of
	        // it.
	        parser.setInput(stream, "UTF-8");
	        parseXMLData(parser);
		}catch (Exception e) {
			LogUtils.put(null, "CloudUserInfo parse error: " + e);
		}
	}

	private void parseXMLData(XmlPullParser parser){

        try {
	        for (int eventType = parser.getEventType();
	     		  eventType != XmlPullParser.END_DOCUMENT;
	     		  eventType = parser.next()) {
	             switch (eventType) {
	                 case XmlPullParser.START_TAG:
	                     String name =  parser.getName();
	                     // The return element is skipped because nextText only works on elements
	                     // that hold plain text. Any other element with child elements makes
	                     // nextText throw, which ends the loop with only the fields read so far.
	                     if (! name.equals("return")){
	                    	 setData(name,parser.nextText());
	                     }
	                     break;
	             }
	         }
		} catch (Exception e) {
			e.printStackTrace();
		}

        // a successful result still needs staff code, domain and virtual
        if (isValid()) {
			if (TextUtils.isEmpty(staffCode)
					|| TextUtils.isEmpty(domain)
					|| TextUtils.isEmpty(virtual)) {
				isValid = false;
			}
		}

	}

    private void setData(String tag,String value){

        if (Const.CMD_RESULT.equals(tag)){
         	// Only the text 0 counts as success. If a tag repeats, the last value wins.
         	isValid = value.equalsIgnoreCase("0");
        }else if (Const.ERROR_MSG.equals(tag)){
        	errMsg = value;
         }else if (Const.CLIENT_NAME.equals(tag)){
        	clientName= value;
         }else if (Const.STAFF_CODE.equals(tag)){
        	staffCode = value;
         }else if (Const.DOMAIN.equals(tag)){
        	domain = value;
         }else if (Const.VIRTUAL.equals(tag)){
        	virtual = value;
         }
    }

	public boolean isValid(){
		return isValid;
	}

	public String getErrorMsg(){
		// Returns the app's own failure text from resources rather than the stored errMsg, and
		// null once valid.
		return isValid ? null : DranoRelApp.getInstance().getString(R.string.msg_cloud_auth_failed);
	}

	public String getClientName(){
		return clientName;
	}

	public String getDomain(){
		return domain;
	}

	public String getVirtual(){
		return virtual;
	}

	public String getStaffCode(){
		return staffCode;
	}

}

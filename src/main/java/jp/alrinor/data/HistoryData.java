/*
 * Turns one call-log cursor row into display data. It reads the call type, start time and number,
 * plus the cached name and number-type columns. It then formats a start-time string relative to
 * today and a duration string for incoming and outgoing calls, and picks the row icon and colour
 * from CallHistoryFragment constants. When built with ipcall true it also reads optional IP-call
 * columns, which affect the missed-call icon and isUpdatable. setContactValue chooses the shown
 * name and can be called again later to refresh it. CallType maps CallLog type integers and lists
 * the types for each tab. PhoneContactData reads a contact phone entry from one of three cursor
 * shapes.
 */
package jp.alrinor.data;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.alrinor.callhistory.CallHistoryFragment;
import jp.alrinor.provider.MotDBUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.provider.DBOpenHelper;

public class HistoryData implements Serializable{
    private static final long serialVersionUID = -8050748210232321986L;
    
    private boolean isRejected;
    private boolean isUpdatable;
    private int status;
    public int fgColor;
    public CallType callType;
    public String arrivalNum;
    public String answererNum;
    public String answererDisplay;
    public String arrivalDisplay;
    
    public String startTime;
    public long startTimeL;
    public String phoneNum;
    public String phoneTypeLabel;
    public String dispName;
    public String duration;
    public int photoId = 0;
    public String thumbnailUri = null;
    public int typeIconId;// 每条记录的左侧图标的资源id。
    
    /**
     * Holds a View visibility constant; getIpIconVisibility can override it with GONE.
     */
    private int ipIconVisibility;
    
    boolean isIpCall = false;

    public HistoryData(Context context, Cursor c) {
        this(context, c, false);
    }
        
    /**
     * The cursor must be positioned on a row and must contain the CallLog TYPE, DATE and NUMBER
     * columns plus name, numbertype and numberlabel. Otherwise getColumnIndexOrThrow throws
     * IllegalArgumentException.
     */
    public HistoryData(Context context, Cursor c, boolean ipcall) {
        isRejected = false;
        isUpdatable = true;
        status = 0;

        isIpCall = ipcall;
        // Each IP-call column is read only if present. A missing column keeps the defaults set
        // above: not rejected, updatable, status 0.
        if (isIpCall) {
            int col = c.getColumnIndex("arrival_number");
            if (col >= 0) {
                arrivalNum = c.getString(col);
            }
            col = c.getColumnIndex("answerer_number");
            if (col >= 0) {
                answererNum = c.getString(col);
            }
            
            col = c.getColumnIndex("is_rejected");
            if (col >= 0) {
                // Only the exact value 1 counts as true; 0, 2 or any other value gives false.
                isRejected = c.getInt(col) == 1;
            }

            col = c.getColumnIndex("is_updatable_callerinfo");
            if (col >= 0) {
                isUpdatable = c.getInt(col) == 1;
            }
            
            col = c.getColumnIndex("status");
            if (col >= 0) {
                status = c.getInt(col);
            }
        }
        
        // 通話種別
        callType = CallType.fromValue(
                c.getInt(c.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
        
        // 開始時刻
        startTimeL = c.getLong(c.getColumnIndexOrThrow(CallLog.Calls.DATE));
        // 電話番号
        phoneNum = c.getString(c.getColumnIndexOrThrow(CallLog.Calls.NUMBER));
        
        // The two dates are compared by year first and then by day of year. A call on the same day
        // gets the "today" prefix plus the today pattern. A call on another day of the same year
        // gets the month-day pattern. A call on 31 December, viewed on 1 January, falls back to
        // the pattern that includes the year.
        Calendar today = Calendar.getInstance();
        Calendar postedDate = Calendar.getInstance();
        postedDate.setTimeInMillis(startTimeL);
        StringBuilder sb = new StringBuilder();
        int format;
        if (today.get(Calendar.YEAR) == postedDate.get(Calendar.YEAR)) {
            if (today.get(Calendar.DAY_OF_YEAR) == postedDate.get(Calendar.DAY_OF_YEAR)) {
                format = R.string.history_date_today2;
                sb.append(context.getString(R.string.history_date_today));
            } else {
                format = R.string.posted_time_format;
            }
        } else {
            format = R.string.posted_time_format_ymd;
        }
        // The pattern comes from the chosen string resource, and android DateFormat expands it for
        // startTimeL.
        sb.append(DateFormat.format(context.getString(format), startTimeL));
        startTime = sb.toString();
        
        // CallLog uses 1 for incoming and 2 for outgoing calls, so only these two get a duration.
        // Every other type leaves duration null.
        if (callType == CallType.fromValue(1) || callType == CallType.fromValue(2)) {
        	long lduration = c.getLong(c.getColumnIndex(CallLog.Calls.DURATION));
            // Index 0 holds seconds, 1 minutes and 2 hours. All three are passed to whichever
            // format string is chosen.
            int[] durations = new int[]{0,0,0};
            int d = 0;
            // For example, 3725 s gives 1 h 2 min 5 s with the hour format, exactly 3600 s gives
            // 1 h 0 min 0 s, and 60 s gives 1 min 0 s.
            if (lduration >= 3600) {
                // The cast applies to lduration before the division, so the value is truncated to
                // int first.
                durations[2] = (int)lduration / 3600;
                lduration %= 3600;
                d = R.string.history_duration_format_hour_min_sec;
            }
            if (lduration >= 60) {
                durations[1] = (int)lduration / 60;
                lduration %= 60;
                // This keeps the hour format when it was already chosen, so the minute format is
                // picked only for calls under an hour.
                if (d == 0) {
                    d = R.string.history_duration_format_min_sec;
                }
            }
            
            durations[0] = (int)lduration;
            if (d == 0) {
                d = R.string.history_duration_format_sec;
            }
            duration = context.getString(d, durations[0], durations[1], durations[2]);
        }

        // VOICE_MAIL and UNKNOWN reach the default case, leaving typeIconId and fgColor at their
        // int default of 0.
        switch (this.callType) {
            case OUTGOING : 
                typeIconId = CallHistoryFragment.RESOURCE_ICON_OUTCALL;
                fgColor = CallHistoryFragment.COLOR_FG_HISTORY_OUTCALL;
                break;

            case INCOMING : 
                typeIconId = CallHistoryFragment.RESOURCE_ICON_INCALL;
                fgColor = CallHistoryFragment.COLOR_FG_HISTORY_INCALL;
                break;
            
            case MISSED : 
            case REJECTED : 
            case BLOCKED : 
            case ANSWERED_EXT : 
                // REJECTED and BLOCKED always get the reject icon and ANSWERED_EXT the absence
                // icon. MISSED gets the reject icon only when the IP column is_rejected was 1. All
                // four share the absence colour.
                if (this.callType == CallType.REJECTED || this.callType == CallType.BLOCKED) {
                    typeIconId = CallHistoryFragment.RESOURCE_ICON_REJECT;
                } else {
                    if (this.callType == CallType.ANSWERED_EXT) {
                        typeIconId = CallHistoryFragment.RESOURCE_ICON_ABSENCE;
                    } else {
                        if (isRejected) {
                            typeIconId = CallHistoryFragment.RESOURCE_ICON_REJECT;
                        } else {
                            typeIconId = CallHistoryFragment.RESOURCE_ICON_ABSENCE;
                        }
                    }
                }
                fgColor = CallHistoryFragment.COLOR_FG_HISTORY_ABSENCE;
                break;

            default:
                break;
        }

        ipIconVisibility = (isIpCall) ? View.VISIBLE : View.INVISIBLE;
        
        String name = c.getString(c.getColumnIndexOrThrow("name"));
        int type = c.getInt(c.getColumnIndexOrThrow("numbertype"));
        String typeLabel = c.getString(c.getColumnIndexOrThrow("numberlabel"));
        // A negative numbertype skips the platform label lookup and uses the raw numberlabel text
        // as is.
        setContactValue(name, (type >= 0 ? Phone.getTypeLabel(context.getResources(), type, typeLabel).toString() : typeLabel));
    }

    /**
     * The shown name is picked in this order: a non-empty contact name, then a service name found
     * for the number, then the number itself, then the anonymous string. A number that starts with
     * "-" or equals "anonymous" in any case counts as withheld. For example, phoneNum "-2" with an
     * empty name shows the anonymous string.
     */
    public void setContactValue(final String name, final String phoneTypeLabel) {
        if (!TextUtils.isEmpty(name)) {    // 名前あり
            dispName = name;
        } else if (!TextUtils.isEmpty(phoneNum) &&
                !phoneNum.startsWith("-") &&
                !phoneNum.equalsIgnoreCase("anonymous")) {  // 番号あり
            dispName = PhoneLookupUtils.getServiceDisplayName(phoneNum);
            if (dispName == null) {
                dispName = phoneNum;
            }
        } else {    // 番号非通知や取得不能
            dispName = DranoRelApp.getInstance().getString(R.string.history_anonymous);
        }
        this.phoneTypeLabel = phoneTypeLabel;
    }

    public void setIpCall(boolean isip) {
        isIpCall = isip;
        // This keeps the stored visibility in step with the flag after construction.
        ipIconVisibility = (isIpCall) ? View.VISIBLE : View.INVISIBLE;
    }
    
    public int getIpIconVisibility() {
        // These package types hide the IP icon entirely, whatever the IP flag says.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO) ||
        		PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE) ||
        		PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL)) {
            return View.GONE;
        }
        return ipIconVisibility;
    }
    
    @Override
	public String toString() {
        return "[HistoryData]"
                + " TYPE: " + callType
                + "(isIP? " + isIpCall + ")"
                + " " + phoneNum
                + " - start: " + startTime + "(" + startTimeL + ")";
    }

    public int getPhotoId() {
        return photoId;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    /**
     * This returns, for example, "0312345678[Mobile]" when a type label exists. If the shown name
     * is the anonymous string it returns an empty string; otherwise it returns the bare number.
     */
    public String getPhoneNumInfo() {
        if (!TextUtils.isEmpty(phoneTypeLabel)) {
            return phoneNum + "[" + phoneTypeLabel + "]";
        }
        
        if (DranoRelApp.getInstance().getString(R.string.history_anonymous).equals(dispName)) {
            return "";
        }

        return phoneNum;
    }
    
    public boolean isUpdatable() {
        return this.isUpdatable;
    }

    //=========================================================
    // CallTypes

    public enum CallType {
        /**
         * UNKNOWN is what fromValue returns for any integer that matches no other constant.
         */
        UNKNOWN(0),
        INCOMING(CallLog.Calls.INCOMING_TYPE),
        OUTGOING(CallLog.Calls.OUTGOING_TYPE),
        MISSED(CallLog.Calls.MISSED_TYPE),
        VOICE_MAIL(CallLog.Calls.VOICEMAIL_TYPE),
        REJECTED(CallLog.Calls.REJECTED_TYPE),
        BLOCKED(CallLog.Calls.BLOCKED_TYPE),
        ANSWERED_EXT(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE);
        
        private int val;
        CallType(int val) {
            this.val = val;
        }
        public int getValue() {
            return val;
        }
        /**
         * This is a linear scan over all constants and returns the first whose value matches.
         */
        public static CallType fromValue(int val) {
            for (CallType t : CallType.values()) {
                if (val == t.getValue()) {
                    return t;
                }
            }
            return UNKNOWN;
        }

        /**
         * タブ指定から表示すべき通話種別コードリストを返却します。
         * @param tabIndex タブ
         * @return
         * - 0（全タブ）/ size=6
         * - 1（着信）/ size=1
         * - 2（発信）/ size=1
         * - 3（不在・拒否・ブロック・他端末応答）/ size=4
         */
        public static List<Integer> getCallTypesOnTab(int tabIndex) {
            // A tab index outside 0 to 3 adds nothing and returns an empty list.
            List<Integer> list=new ArrayList<Integer>();
            if (tabIndex == 0 || tabIndex == 1) {
                list.add(CallLog.Calls.INCOMING_TYPE);
            }
            if (tabIndex == 0 || tabIndex == 2) {
                list.add(CallLog.Calls.OUTGOING_TYPE);
            }
            if (tabIndex == 0 || tabIndex == 3) {
                list.add(CallLog.Calls.MISSED_TYPE);
                list.add(CallLog.Calls.REJECTED_TYPE);
                list.add(CallLog.Calls.BLOCKED_TYPE);
                list.add(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE);
            }

            return list;
        }
    };
    
    /**
     * An immutable phone entry for one contact row. The constructor recognises three cursor
     * layouts and leaves the fields a layout lacks as null or 0.
     */
    public static class PhoneContactData {
        public final String dispName;
        public final String phoneNum;
        public final CharSequence phoneLabel;
        public final String lookupKey;
        public final int photoId;
        public final String thumbnailUri;
        private final boolean isSharedContact;
        
        public PhoneContactData(final Cursor c) {
            // The presence of an s_name column selects the first layout. The other two are told
            // apart by MotDBUtils.isSharedContact.
            int col = c.getColumnIndex("s_name");
            if (col >= 0) {
                isSharedContact = true;
                dispName = c.getString(col);
                col = c.getColumnIndexOrThrow("s_telNum");
                phoneNum = c.getString(col);

                col = c.getColumnIndex("i_inoutType");
                if (col >= 0) {
                    CharSequence label = null;
                    final String[] types = DranoRelApp.getInstance().getResources().getStringArray(
                            R.array.contactedit_select_phonetype_names);
                    try {
                        // The stored value is an index into the phone-type name array. A
                        // non-numeric value is logged and leaves the label null.
                        int index = Integer.parseInt(c.getString(col));
                        label = types[index];
                    } catch(NumberFormatException e) {
                        LogUtils.put("CONTACT", "get phoneLabel: error:" + Log.getStackTraceString(e));
                    }
                    phoneLabel = label;
                } else {
                    phoneLabel = null;
                }
                lookupKey = null;
                photoId = 0;
                thumbnailUri = null;
            } else if (isSharedContact = MotDBUtils.isSharedContact(c)) {
                col = c.getColumnIndexOrThrow("display_name");
                dispName = c.getString(col);
                col = c.getColumnIndexOrThrow("phone_number");
                phoneNum = c.getString(col);
                
                // A phone-type label is resolved only when shared contacts are in CLOUD mode;
                // otherwise it stays null.
                if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {
                    col = c.getColumnIndexOrThrow("phone_type");
                    int type = c.getInt(col);
                    phoneLabel = DBOpenHelper.SharedContactPhoneData.getTypeLabel(
                            DranoRelApp.getInstance().getResources(), type);
                } else {
                    phoneLabel = null;
                }
                col = c.getColumnIndexOrThrow("contact_id");
                // For shared contacts the contact_id column takes the place of a lookup key.
                lookupKey = c.getString(col);
                photoId = 0;
                thumbnailUri = null;
            } else {
                col = c.getColumnIndexOrThrow("display_name");
                dispName = c.getString(col);
                col = c.getColumnIndexOrThrow("number");
                phoneNum = c.getString(col);
                col = c.getColumnIndexOrThrow("type");
                int type = c.getInt(col);
                col = c.getColumnIndexOrThrow("label");
                String label = c.getString(col);
                phoneLabel = Phone.getTypeLabel(DranoRelApp.getInstance().getResources(), type, label);
                col = c.getColumnIndexOrThrow("lookup");
                lookupKey = c.getString(col);

                col = c.getColumnIndexOrThrow("photo_id");
                photoId = c.getInt(col);
                col = c.getColumnIndex("photo_thumb_uri");
                // The thumbnail column is optional in this layout, so a missing column yields
                // null.
                thumbnailUri = (col < 0) ? null : c.getString(col);
            }
        }
        
        @Override
        public String toString() {
            return "PhoneContactData"
                    + "[" + phoneNum + ": " + dispName + "(label: " + phoneLabel + ")" + " isShared? " + isSharedContact + "]";
        }
    };

}

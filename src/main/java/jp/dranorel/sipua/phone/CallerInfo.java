/*
 * Builds the caller details shown and logged for a call: name, number, phone label, ringtone,
 * voicemail flag and contact id, tagged with the source it came from and whether a later lookup
 * may replace it. Instances come from the explicit constructor (used for px-header results), from
 * a contacts cursor via getCallerInfo, or from the two async lookups, which combine
 * PhoneLookupUtils results with CallScreen.getPxHeadersInfo in opposite priority orders.
 * getDisplayName turns an instance, or a fallback SIP name, into the text shown to the user.
 */
package jp.dranorel.sipua.phone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.IOException;

import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.ui.CallScreen;

import org.json.JSONException;

/**
 * モット独自の発着信者情報クラス(CallerInfo)を提供します。
 */
public class CallerInfo {
    private static final String TAG = "CallerInfo";

    public String name;
    public String phoneNumber;
    /**
     * Display label: the raw numberLabel for negative types, the localized type label otherwise,
     * or an entry of the phone-type string array for app contact rows.
     */
    public String phoneLabel = null;
    /** 'type' field found in Contacts */
    public int numberType = 0;
    /** 'label' field found in Contacts */
    public String numberLabel = null;
    /**
     * Set by the cursor-based getCallerInfo to the Uri that was queried; stays null for instances
     * built by the explicit constructor.
     */
    public Uri contactRefUri;
    public Uri contactRingtoneUri;
    public boolean shouldSendToVoicemail;
    /**
     * Read from the cursor's "_id" column when the display_name layout is present.
     */
    public long person_id;          // contact_id
    public int photoResource = 0;
    public Drawable cachedPhoto = null;
    public boolean isCachedPhotoCurrent = false;
    /**
     * Reset to false whenever the info is built from a cursor.
     */
    public boolean needUpdate;

    /** This flag will be true if this CallerInfo can be updated by other query.
     *  e.g. CTI Info(Low) can be updated by custom phonebook(High). */
    private boolean mIsUpdatable = true;

    /** source of retrieving contact */
    private PhoneLookupUtils.InfoSource mInfoSource = PhoneLookupUtils.InfoSource.NONE;

    /**
     * Sets numberType to -1 so the value is never taken for a Contacts phone type; numberLabel
     * stays null, and person_id and contactRefUri keep their defaults.
     */
    public CallerInfo(String number, String name, String label, String ringtone, boolean isUpdatable, PhoneLookupUtils.InfoSource source) {
        PhoneLookupUtils.InfoSource defaultSource = PhoneLookupUtils.InfoSource.NONE;

        this.name = name;
        this.phoneNumber = number;
        this.phoneLabel = label;
        this.numberType = -1;
        mIsUpdatable = isUpdatable;
        mInfoSource = source;
        // An empty or null ringtone leaves contactRingtoneUri null instead of parsing an empty
        // Uri.
        if(!TextUtils.isEmpty(ringtone)){
            contactRingtoneUri = Uri.parse(ringtone);
        }
    }

    /**
     * False for px-header results built by the async lookups; always true for cursor-built
     * instances.
     */
    public boolean isUpdatable() {
        return mIsUpdatable;
    }

    public PhoneLookupUtils.InfoSource getInfoSource() {
        return mInfoSource;
    }

    public void setInfoSource(PhoneLookupUtils.InfoSource infoSource) {
        mInfoSource = infoSource;
    }

    /** Public constructor. */
    public CallerInfo() {
        // Source starts as NONE, so getCallerInfoAsync treats an instance that keeps it as below
        // PBX_CTI.
        mInfoSource = PhoneLookupUtils.InfoSource.NONE;
    }

    /** Constant value for the name or number fields if the contact is private */
    public static final String PRIVATE_NUMBER = "-2";
    
    /**
     * 未登録番号を表す文字列
     */
    public static final String UNKNOWN_NUMBER = "-1";

    /**
     * Retrieves the CallerInfo asynchronously; the listener receives null if not found.
     * @param phoneNum number
     * @param listener receives the result
     */
    public static void getCallerInfoAsync(final String phoneNum, final String customFlg,
    		final String recvPxHeadersReqTelNum, final String recvPxHeadersName,
                                          ResultListener<CallerInfo> listener) {
        // The Command's return value, possibly null, is the result that MotAsyncTask hands to the
        // listener.
        new MotAsyncTask<CallerInfo>(new Command<CallerInfo>() {
            @Override
            public CallerInfo execute() throws JSONException, IOException {
                LogUtils.put("SIP", "---------- get CallerInfo(CTI and all contacts): " + phoneNum + "(" + customFlg + ")"
                		+ ", pxui=" + recvPxHeadersReqTelNum + ", pxen=" + recvPxHeadersName);
                CallerInfo ci = PhoneLookupUtils.getCallerInfoFromAnyContacts(phoneNum);
                LogUtils.put("SIP", "---- getAnyContact info: " + (ci == null ? "NULL" : ci.name + "(" + ci.getInfoSource() + ")") );

                // fall back to the px headers when no better source was found
                if (ci == null || ci.getInfoSource().ordinal() < PhoneLookupUtils.InfoSource.PBX_CTI.ordinal() ) {
                    // Reached when the contact lookup found nothing or its source has a smaller
                    // ordinal than PBX_CTI; if the px headers give no name either, the
                    // lower-ranked contact result (or null) is returned unchanged.
                    Pair<String, String> pxInfo = CallScreen.getPxHeadersInfo(phoneNum, customFlg,
                            recvPxHeadersReqTelNum, recvPxHeadersName);
                    // Pair order is (name, number), so pxInfo.second goes in the number slot and
                    // pxInfo.first in the name slot; the result is marked not updatable with
                    // source PBX_CTI.
                    if (!TextUtils.isEmpty(pxInfo.first)) {
                        // returns (name, phonenumber)
                        ci = new CallerInfo(pxInfo.second, pxInfo.first, null, null, false, PhoneLookupUtils.InfoSource.PBX_CTI);
                        LogUtils.put("SIP", "---- getPXHeaders info: " + ci.name);
                    }
                }
                
                return ci;
            }
        }, listener, DranoRelApp.getInstance(), false).execute();
    }

    /**
     * Retrieves the CallerInfo from the px headers, or else from the contacts, asynchronously;
     * the listener receives null if not found.
     * @param phoneNum number
     * @param listener receives the result
     */
    public static void getCallerInfoFromPxHeadersAndContactsAsync(final String phoneNum, final String customFlg,
    		final String piurl, final String piname, ResultListener<CallerInfo> listener) {
        // Reverses the priority of getCallerInfoAsync: px headers win whenever they carry a name,
        // and contacts are consulted only otherwise.
        new MotAsyncTask<CallerInfo>(new Command<CallerInfo>() {
            @Override
            public CallerInfo execute() throws JSONException, IOException {
                CallerInfo ci = null;
                
                Pair<String, String> pxInfo = CallScreen.getPxHeadersInfo(phoneNum, customFlg, piurl, piname);
                if (!TextUtils.isEmpty(pxInfo.first)) {
                    ci = new CallerInfo(pxInfo.second, pxInfo.first, null, null, false, PhoneLookupUtils.InfoSource.PBX_CTI);
                    LogUtils.put("SIP", "---- getPXHeaders info: " + ci.name);
                }
                if(ci==null){
                	// Only this path uses PhoneLookupUtils.getContact rather than
                	// getCallerInfoFromAnyContacts.
                	ci = PhoneLookupUtils.getContact(phoneNum);
                }
                
                return ci;
            }
        }, listener, DranoRelApp.getInstance(), false).execute();
    }

    /**
     * Return the display name.
     * @param defaultname
     *       CTI(RemoteField)かContactsが取得できないときに代替として使用されるSIP名。
     */
    public static String getDisplayName(String defaultname, CallerInfo info) {
        // With name "N" and number "100" that is not a service number, the result is "N: 100"; if
        // "100" has a service display name, it is just "N"; with info null or an empty name, it is
        // defaultname.
        StringBuilder sb = new StringBuilder();
        if (info != null  && !TextUtils.isEmpty(info.name) ) {
            // CTI, Contacts
            sb.append(info.name);
            // The number is appended only when getServiceDisplayName returns an empty value for
            // it.
            if (!TextUtils.isEmpty(info.phoneNumber) &&
                TextUtils.isEmpty(PhoneLookupUtils.getServiceDisplayName(info.phoneNumber))) {
                // append the number unless it's a service number
                sb.append(": ").append(info.phoneNumber);
            }
        }
        else {
            // SIP(recvpx-headers: , contact:)
            sb.append(defaultname);
        }
        
        return sb.toString();
    }


    /**
     * Return new CallerInfo instance.
     * @param context the context used to get info
     * @param contactRef the contact Uri.
     * @return the CallerInfo.
     */
    public static CallerInfo getCallerInfo(Context context, Uri contactRef) {
        // Queries every column of the Uri; a null cursor still yields a CallerInfo that carries
        // only the Uri, the updatable flag and the CONTACTS source.
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(contactRef, null, null, null, null);
        return getCallerInfo(context, contactRef, cursor);
    }

    /**
     * Return new CallerInfo instance.
     * @param cursor the cursor used; it gets closed.
     * @param contactRef the Uri the cursor was queried from.
     * @return the CallerInfo.
     */
    public static CallerInfo getCallerInfo(Context context, Uri contactRef, Cursor cursor) {
        // Reads only the first row, and chooses between two column layouts by whether
        // "display_name" exists; any column missing from the row leaves its field at the default.
        CallerInfo info = new CallerInfo();

        Log.d(TAG, "construct callerInfo from cursor");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex;
                // A Contacts-style row, where the number may be in "number" or "phone_number".
                columnIndex = cursor.getColumnIndex("display_name");
                if(columnIndex != -1){
                    info.name = cursor.getString(columnIndex);

                    columnIndex = cursor.getColumnIndex("number");
                    if(columnIndex == -1){
                        columnIndex = cursor.getColumnIndex("phone_number");
                    }
                    if (columnIndex != -1) {
                        info.phoneNumber = cursor.getString(columnIndex);
                    }

                    columnIndex = cursor.getColumnIndex("label");
                    if(columnIndex != -1){
                        // Type and label are read only together; a row with "label" but no "type"
                        // leaves both unset.
                        int typeIndex = cursor.getColumnIndex("type");
                        if(typeIndex != -1){
                            info.numberType = cursor.getInt(typeIndex);
                            info.numberLabel = cursor.getString(columnIndex);
                            // A negative type has no standard Contacts label, so the stored label
                            // text is shown as is.
                            if(info.numberType < 0){
                                info.phoneLabel = info.numberLabel;
                            } else {
                                info.phoneLabel =
                                ContactsContract.CommonDataKinds.Phone.getTypeLabel(context
                                        .getResources(), info.numberType, info.numberLabel)
                                        .toString();
                            }
                        }
                    }

                    columnIndex = cursor.getColumnIndex("_id");
                    if(columnIndex != -1){
                        info.person_id = cursor.getLong(columnIndex);
                    }
                    columnIndex = cursor.getColumnIndex("custom_ringtone");
                    // A missing column or a null value both give no custom ringtone.
                    if(columnIndex == -1 ||   cursor.getString(columnIndex) == null){
                        info.contactRingtoneUri = null;
                    } else {
                        info.contactRingtoneUri = Uri.parse(cursor.getString(columnIndex));
                    }

                    columnIndex = cursor.getColumnIndex("send_to_voicemail");
                    if(columnIndex == -1) {
                        info.shouldSendToVoicemail = false;
                    } else {
                        // Only the exact value 1 sends the call to voicemail.
                        info.shouldSendToVoicemail = (cursor.getInt(columnIndex) == 1);
                    }
                // Advancedの連絡先
                }else{
                    // App-specific contact rows use the s_name, s_telNum and i_inoutType columns
                    // instead.
                    columnIndex = cursor.getColumnIndex("s_name");
                    if(columnIndex>=0){
                        info.name = cursor.getString(columnIndex);
                    }
                    columnIndex = cursor.getColumnIndex("s_telNum");
                    if(columnIndex>=0){
                        info.phoneNumber = cursor.getString(columnIndex);
                    }
                    columnIndex = cursor.getColumnIndex("i_inoutType");
                    if(columnIndex>=0){
                        String[] phoneTypeLabels = DranoRelApp.getInstance().getResources().getStringArray(R.array.contactedit_select_phonetype_names);
                        try {
                            // i_inoutType is stored as text and used as an index into the
                            // phone-type names; a non-numeric value is logged and phoneLabel stays
                            // null.
                            info.phoneLabel = phoneTypeLabels[Integer.parseInt(cursor.getString(columnIndex))];
                        } catch (NumberFormatException e) {
                            LogUtils.put("SIP", "get phoneLabel: " + "error:" + e);
                        }
                    }
                }
            }
            // The cursor is closed here whether or not it had a row, so callers must not use it
            // afterwards.
            cursor.close();
        }
        info.needUpdate = false;
        // An empty name becomes null, so later TextUtils.isEmpty and null checks agree.
        info.name = normalize(info.name);

        info.contactRefUri = contactRef;

        // ここは必ずDBから取得しているのでupdatableはtrue
        info.mIsUpdatable = true;
        // 由来はcontacts
        info.setInfoSource(PhoneLookupUtils.InfoSource.CONTACTS);

        // Every cursor-built result is updatable and marked CONTACTS, even when no row was found.
        return info;
    }

    private static String normalize(String s) {
        // Returns null for "" and passes any other value, including null, through unchanged.
        return ((s != null) &&(s.length() <= 0)) ? null : s;
    }
}

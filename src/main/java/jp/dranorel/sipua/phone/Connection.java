/*
 * Holds the per-call state of one SIP call (remote address, caller info, arrival and answerer
 * numbers from the px headers, reject flag, direction and start time) and, through log, turns it
 * into an entry in the app's IP call log provider. log classifies the call as missed, incoming or
 * outgoing, applies the settings that suppress some entries, and copies its fields before a
 * background thread resolves caller info and calls addCall. The copy is needed because callers may
 * clear the connection after log returns. A missed call can also raise a notification built with
 * CallerInfo.getDisplayName.
 */
package jp.dranorel.sipua.phone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;

import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.provider.MotProvider;
import jp.dranorel.sipua.ui.Receiver;

/**
 * モット独自の接続クラス(Connection)を提供します。
 */
public class Connection {
    static private final String TAG = "MOTP/Connection";

    private CallerInfo mCallerInfo = null;

    private String address;
    private String address2;
    // 切断・転送後
    private String arrivalNumber;
    // 応答時
    private String answererNumber;
    private boolean rejectedFlg;

    /**
     * Clears the caller info and both px numbers for a new call; the reject flag, direction and
     * start time are left to their own setters.
     */
    public void init(String address, String address2) {
        mCallerInfo = null;
        arrivalNumber = null;
        answererNumber = null;

        this.address = address;
        this.address2 = address2;
    }

    public String getAddress() {
        return address;
    }
    
    public void setAddress(String address, String address2) {
        this.address = address;
        this.address2 = address2;
    }

    /**
     * For after call with transfer call type.
     * @param arrivalnumber
     */
    public void setArrivalNumber(String arrivalnumber){
        arrivalNumber = arrivalnumber;
    }

    public String getArrivalNumber(){
        return arrivalNumber;
    }

    /**
     * Stored as the answerer number that addCall records only for missed calls.
     */
    public void setAnswererNumber(String _arrivalNumber){
        answererNumber = _arrivalNumber;
    }

    public void setRejectedFlg(boolean flg){
        rejectedFlg = flg;
    }

    /**
     * Returns the cause of the connection's disconnection.
     */
    public DisconnectCause getDisconnectCause() {
        return DisconnectCause.NORMAL;
    }

    /**
     * 発着信者の情報取得
     * @return CallerInfo or null
     */
    public CallerInfo getCallerInfo() {
        return mCallerInfo;
    }

    public void setCallerInfo(CallerInfo info) {
        mCallerInfo = info;
    }

    /**
     * Writes a call log entry.
     * @param duration seconds
     * @return the inserted Uri, or null
     */
    private static Uri addCall(CallerInfo ci, String number, boolean callFeature, 
    				int callType, long start, int duration, String recvpx_pi, String answererpx_pi, boolean rejected) {
        // no number: -1 or -2
        if (TextUtils.isEmpty(number)) {
            // An empty number becomes PRIVATE_NUMBER when callFeature is set, otherwise
            // UNKNOWN_NUMBER; log always passes false.
            if (callFeature) {
                number = CallerInfo.PRIVATE_NUMBER; // -2
            }
            else {
                number = CallerInfo.UNKNOWN_NUMBER; // -1
            }
        }
        else if (number.contains("&")) {
            // drop everything from '&'
            number = number.substring(0, number.indexOf("&"));
        }
        // Matched case-insensitively and replaced by the localized anonymous text; caller info is
        // dropped so no name is attached to it.
        if (number.equalsIgnoreCase("anonymous")) {
        	number = DranoRelApp.getInstance().getString(R.string.anonymous);
            ci = null; // anonymous callers get no caller info
        }
        else if (number.contains("@")) {
            // SIP-style addresses that start with the park prefix are park calls and get no log
            // entry.
            String prefix = MotSettings.Phone.getParkPrefix();
            if (prefix != null && !TextUtils.isEmpty(prefix)) {
                if (number.startsWith(prefix)) {
                    // exclude from call log
                    return null;
                }
            }
        }

        ContentResolver resolver = DranoRelApp.getInstance().getContentResolver();
        // 12 is only the initial capacity of the map.
        ContentValues values = new ContentValues(12);

        values.put("number", number);
        values.put("type", callType);
        values.put("date", start);
        values.put("duration", (long) duration);
        values.put("new", 1);
        if (ci != null) {
            values.put("name", ci.name);
            values.put("numbertype", ci.numberType);
            values.put("numberlabel", ci.numberLabel);

            // CallerInfoを編集可能かどうか
            values.put("is_updatable_callerinfo", ci.isUpdatable());
        }

        MotSettings.Phone.isSaveIpHistoryOnly();
        Uri uri = null;
        try {
            // remove the tenant code from the arrival number
            String recvpx_telnum = null;
            String recvpx_domain = null;

            UserAgent userAgent = CallConnectionManager.getCurrentUa();
            UserAgentProfile profile = userAgent == null ? null : userAgent.getUaProfile();
            if (profile != null) {
                // The account's own username and tenant code, used to skip numbers equal to our
                // own and to strip the tenant code.
                recvpx_telnum = profile.username;
                recvpx_domain = profile.tenantCode;
            }
            // Type 2 is CallLog OUTGOING_TYPE, so an arrival number is recorded only for incoming
            // and missed calls.
            if (!TextUtils.isEmpty(recvpx_pi)
            		&& callType != 2
                    && !recvpx_pi.equals(recvpx_telnum)) {
                recvpx_pi = Receiver.removeTenantCode(recvpx_pi, recvpx_domain);
                values.put("arrival_number", recvpx_pi);
            }
            
            // Type 3 is CallLog MISSED_TYPE; only missed calls record who answered elsewhere.
            if (!TextUtils.isEmpty(answererpx_pi)
                    && callType == 3
                    && !answererpx_pi.equals(recvpx_telnum)) {
            	answererpx_pi = Receiver.removeTenantCode(answererpx_pi, recvpx_domain);
            	values.put("answerer_number", answererpx_pi);
            }
            values.put("is_rejected", rejected ? 1 : 0);

            // Any exception while building or inserting is logged and yields a null Uri instead of
            // propagating to the logging thread.
            uri = resolver.insert(MotProvider.CONTENT_URI_IPCALL_LOG, values);
            
            //新着通知(アイコン)
            if (callType == 3) {
                // Missed entries also trigger an unread-count update broadcast.
                LocalBroadcastReceiver.sendUpdateUnreadMsgCount(2);
            }
        } catch (Exception e) {
            Log.e(TAG, "write CallLog error: " + Log.getStackTraceString(e));
        }
        return uri;
    }

    /**
     * Indicates whether the call is an incoming call.
     */
    private boolean incoming;
    public void setIncoming(boolean value) { this.incoming = value; }
    public boolean isIncoming() { return incoming; }

    /**
     * Time at which the call was initiated; initialized to zero and
     * set later.
     */
    private long date;
    public void setInitialTime(long value) { date = value; }
    public long getInitialTime() { return date; }

    /**
     * Writes this call to the call log.
     * @param connectedTime elapsedRealtime when the call was connected, or 0 if it never was
     */
    public void log(final long connectedTime) {
        // The transceiver connection is never logged.
        if (this.equals(CallConnectionManager.getTransceiverConn())) {
            return;
        }
        final String number = getAddress();
        if (TextUtils.isEmpty(number)) {
            return;
        }

        long tmpDuration = 0;
        // A zero connectedTime means the call never connected, so duration stays 0; e.g. connected
        // at 10000 and now 75500 gives 65500 ms.
        if (connectedTime != 0) {
            long time = SystemClock.elapsedRealtime();
            tmpDuration = time - connectedTime;
        }

        int tmpCallLogType =0;
        if (isIncoming()) {
            // An incoming call with zero duration was never answered, so it is logged as missed.
            if (tmpDuration == 0) {
                tmpCallLogType = CallLog.Calls.MISSED_TYPE;
            }
            else {
                tmpCallLogType = CallLog.Calls.INCOMING_TYPE;
            }
        }
        else {
            tmpCallLogType = CallLog.Calls.OUTGOING_TYPE;
        }

        switch (tmpCallLogType) {
            case CallLog.Calls.MISSED_TYPE:
                // 着信拒否の履歴保存設定
                if (rejectedFlg && !MotSettings.Phone.isSaveRejectedLog()) return;
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                // Entrance-unlock calls are logged only when their own save setting is on.
                if (MotSettings.EntranceUnlock.isEntranceUnlockCall(number)
                        && !MotSettings.EntranceUnlock.isSaveCallLog()) {
                    return;
                }
                // 保存しない番号設定
                if (MotSettings.Phone.isCallRejectSettingNumber(number)) {
                    return;
                }
                break;
                
            default:
                break;
        }

        // Snapshot into finals so the thread sees the values as they were when log was called.
        final long time = date;
        final int callLogType = tmpCallLogType;
        final long duration = tmpDuration;
        final String recvpx_pi = arrivalNumber;
        final String answererpx_pi = answererNumber;
        final boolean rejectFlg = rejectedFlg;
        // Read here, as the callers clear both once this returns.
        final CallerInfo connCi = getCallerInfo();
        final CallerInfo pushCi = PushCallManager.getCurrentCallerInfo();
        new Thread() {
			public void run(){
				// Prefer the connection's own info, then the push-call cache.
				CallerInfo ci = connCi;
	            if (ci == null) {
	                // 発着信時のcache情報
	                ci = pushCi;
	            }

	            // CTI/SIP/Contactsから取得
                final CallerInfo contactsCi = PhoneLookupUtils.getCallerInfoFromAnyContacts(number);
                // use the contacts info if the cached one is missing, for another number, or from a lower source
                if (ci == null || !number.equals(ci.phoneNumber)
                        || contactsCi != null && contactsCi.getInfoSource().ordinal() > ci.getInfoSource().ordinal()) {
                    // contactsCi may be null here, in which case the entry is written without a
                    // name.
                    ci = contactsCi;
                }

	            // Milliseconds are divided by 1000 into whole seconds, so 65500 ms is stored as
	            // 65.
	            addCall(ci, number, false, callLogType, time, 
	            		(int)duration/1000, recvpx_pi, answererpx_pi, rejectFlg);	// duration msec to sec

	            if (CallLog.Calls.MISSED_TYPE == callLogType) {
	            	if(PackageUtils.isShowMissedCallNotification()){
	            		// The raw number is the fallback text when ci has no name.
	            		NotificationHandler.notifyMissedCall(CallerInfo.getDisplayName(number, ci));
	            	}
	            }
			}
        }.start();
    }

    /**
     * 通話の接続が失われた理由を指します。
     */
    public enum DisconnectCause {
        /**
         * Of these values, getDisconnectCause returns only NORMAL.
         */
        NOT_DISCONNECTED,  /** has not yet been disconnected */
        INCOMING_MISSED,   /** an incoming call that was missed and never answered */
        NORMAL,            /** normal; remote */
        LOCAL,             /** normal; local */
        BUSY,              /** outgoing call to busy line */
        CONGESTION,        /** outgoing call to congested network */
        MMI,
        INVALID_NUMBER,    /** invalid dial string */
        LOST_SIGNAL,
        LIMIT_EXCEEDED,
        INCOMING_REJECTED, /** 着信拒否 */
        POWER_OFF,
        OUT_OF_SERVICE,
        SIM_ERROR,
        CALL_BARRED,
        FDN_BLOCKED;
    }
}

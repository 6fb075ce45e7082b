/*
 * Receives broadcasts for the SIP phone and holds, in static fields, the call, Bluetooth, ringtone
 * and listener state that the rest of the app reads through it. onReceive logs each intent and
 * passes it to the local broadcast manager. If the phone is on, it answers the settings query
 * through ordered-broadcast result extras or hands the intent to ReceiverJobService. engine()
 * lazily builds the single SipdroidEngine and the Bluetooth wrapper, and onState is the one place
 * where a UserAgent's state change drives broadcasts, connection logging, ring tones, wake locks,
 * Bluetooth routing and call screens. popGCMMes and cancelGCMMes turn push messages into
 * registration, busy or cancel logs, and sendAlarm schedules the re-register, subscribe and
 * options timers.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.garlerix.bmtclova.SkinConfig;
import jp.garlerix.callsign.CallSignUtils;
import jp.alrinor.Utility;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.PhoneLookupUtils;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.ReceiverJobService;
import jp.dranorel.media.BluetoothWrapper;
import jp.dranorel.media.RtpStreamReceiver;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.phone.Call;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.CallerInfo;
import jp.dranorel.sipua.phone.Connection;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.raldatec.management.ReceptionAlarmUtils;
import jp.weltenex.TransceiverUtils;

/**
 * The static fields hold all the state, so every caller in the process shares one copy. The
 * instance itself uses no fields: onReceive and asu read only their arguments and the static
 * members.
 */
public class Receiver extends BroadcastReceiver 
{
	private static final String TAG = "MOTP/Receiver";

    /**
     * broadcastCallStateChanged sends this intent when a call leaves idle while music is active.
     * It sends the togglepause intent on the way back to idle, and only if it paused the music
     * itself.
     */
    private static final String ACTION_MUSIC_PLAYER_PAUSE    = "com.android.music.musicservicecommand.pause";
    private static final String ACTION_MUSIC_PLAYER_RESTART  = "com.android.music.musicservicecommand.togglepause";

    /**
     * Held from an incoming call's full-screen ring until the call connects or ends. It is created
     * on first use and reused for every later call.
     */
    private static PowerManager.WakeLock wl;
    /**
     * Acquired only around starting the call screen at call end while the screen is off, and
     * released right after startActivity, so it just wakes the display.
     */
    private static PowerManager.WakeLock wl2;

    /**
     * onReceive uses the volume action and stream extra to skip logging volume changes for streams
     * other than the ring stream. EXTRA_STATE carries the UA state integer in the stat-change
     * broadcast.
     */
    public static final String 
            ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION",
            EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE",
            EXTRA_IS_OFFHOOK = "offhook",
            EXTRA_STATE = "state";

    /**
     * Broadcast to other apps with FLAG_INCLUDE_STOPPED_PACKAGES on each state change of a
     * non-transceiver UA. Incoming and outgoing calls add the EXTRA_CALLER and EXTRA_CALLEE
     * extras.
     */
    public static final String ACTION_MOTCALL_STAT_CHANGED = "jp.dranorel.action.MOT_CALL_STAT_CHANGED";
    /**
     * Keys that onReceive writes into the result extras when it answers ACTION_GET_SETTINGS.
     */
    private static final String EXTRA_EXTNUM = "extnum";
    private static final String EXTRA_TENANTCODE = "exttenant";
    public static final String EXTRA_CALLER = "from";
    public static final String EXTRA_CALLEE = "to";

    public static final String ACTION_EXCONTROL_ANSCALL = "jp.dranorel.action.MOT_ANSWER_CALL";
    public static final String ACTION_EXCONTROL_ENDCALL = "jp.dranorel.action.MOT_END_CALL";
    public static final String ACTION_EXCONTROL_HOLDCALL = "jp.dranorel.action.MOT_HOLD_CALL";
    public static final String ACTION_GET_SETTINGS = "jp.dranorel.action.MOT_GET_SETTINGS";
    public static final String ACTION_HOOK_CONTROL = "jp.dranorel.sipua.ACTION_HOOK_CONTROL";
    /**
     * A pending package/class pair, set by setExtAppCallEndActivity and consumed once by
     * getExtAppCallEndActivityIntent.
     */
    private static String sExtEndcallActivityPkgName;
    private static String sExtEndcallActivityClassName;

    /**
     * Sent at the idle transition when the setting asks for it, with call_end_reason's ordinal as
     * EXTRA_STATE. Any non-idle transition resets the reason to NORMAL.
     */
    protected static final String ACTION_MOTCALL_ENDED = "jp.dranorel.action.MOT_CALL_ENDED";
    private static CallEndState call_end_reason = CallEndState.NORMAL;

    /**
     * -1 means not yet known. speakermode compares docked against EXTRA_DOCK_STATE_DESK and
     * EXTRA_DOCK_STATE_CAR, and checks headset for values at or below zero.
     */
    public static int docked = -1;
    public static int headset = -1;
    /**
     * Latest SCO audio state. The value -1 equals AudioManager.SCO_AUDIO_STATE_ERROR, so the reset
     * at each new call makes hasBluetoothAudioConnection false until a real state arrives.
     */
    private static int bluetoothAudioState = -1;

    /**
     * Written by engine(), checkBluetooth, onState and bluetoothEnabled. checkBluetooth skips
     * re-probing only while this is true and a wrapper exists.
     */
    private static boolean isBTConnected = false;
    private static long lastBTConnectedTime;
    /**
     * Set to true by bluetoothEnabled(false). Nothing in this class sets it back to false; only
     * setBTForceOff does.
     */
    private static boolean bt_force_off = false;

    /**
     * The single engine instance. engine() creates it on first use and during hangup returns null
     * instead of creating it.
     */
    public static SipdroidEngine mSipdroidEngine = null;
    /**
     * One registration flag per line index. The accessors ignore indexes outside the six slots.
     */
    private static boolean[] mFirstRegSucceededFlg = new boolean[6];
    /**
     * Application context used for broadcasts, system services and starting activities. engine()
     * and onReceive fetch it again if it is null.
     */
    private static Context mContext = DranoRelApp.getInstance();

    private static CallType callType = CallType.VOICE;
    /**
     * Evaluated once when the class loads. When true, Bluetooth is switched with
     * bluetoothWrapper.setBluetoothOn; otherwise setBluetoothOn2 is used. The 1202 type counts
     * only from SDK 15 on.
     */
    public static final boolean bluetoothConType = GlobalParam.isPhoneType(312)
            || GlobalParam.isPhoneType(314)
            || GlobalParam.isPhoneType(313)
            || GlobalParam.isPhoneType(315)
            || GlobalParam.isPhoneType(317)
            || GlobalParam.isPhoneType(318)
            || GlobalParam.isPhoneType(106)
            || GlobalParam.isPhoneType(107)
            || GlobalParam.isPhoneType(1910)
            || GlobalParam.isPhoneType(212)
            || GlobalParam.isPhoneType(214)
            || GlobalParam.isPhoneType(215)
            || (GlobalParam.isPhoneType(1202) && android.os.Build.VERSION.SDK_INT >= 15)
            || GlobalParam.isPhoneType(810)
            || GlobalParam.isPhoneType(1703)
            || GlobalParam.isPhoneType(2204)
            ;

    /**
     * Set to 91 by onState at the idle, incoming and outgoing transitions.
     */
    public static int video_state;
    /**
     * Ringtone URI chosen by onStateLine or onStateEx just before onState, and read when onState
     * starts the ring tone.
     */
    private static String sUriSipRingtone = null;

    public static boolean recall;
    /**
     * Call screens register themselves here. onState rejects an incoming non-transceiver call with
     * busy while listener_incall is set, and at call end it finishes or restarts these screens.
     */
    public static InCallScreenListener listener_incall;
    public static InCallScreenListener listener_gcmincall;

    public static SipdroidListener listener_video;
    public static SipdroidListener listener_main;
    public static BluetoothWrapper bluetoothWrapper;
    /**
     * When set, createMWIIntent calls this URI directly instead of opening the dialer.
     */
    public static String MWI_account;

    // audio settings saved while a call is in progress (V3 firmware only)
    static int oldring, oldnoti, vbring, vbnoti, vb_when_ringing, ringmode;

    /**
     * Elapsed-realtime milliseconds of the earliest pending registration expiry, where 0 means
     * none. reRegister only ever moves it earlier.
     */
    private static long expire_time;

    public static void setExtAppCallEndActivity(String pkgName, String className)
    {
        sExtEndcallActivityPkgName = pkgName;
        sExtEndcallActivityClassName = className;
    }

    /**
     * Reads and clears the stored pair first, so the stored activity is tried at most once. If it
     * does not resolve, the code falls back by package type: the skin's return activity for
     * BMT_CLOVA, or the dock or home intent for ZLINK. Other types, or a fallback that also fails
     * to resolve, give null. NEW_TASK is added because callers start it from a non-activity
     * context.
     */
    public static Intent getExtAppCallEndActivityIntent()
    {
        Intent i = null;
        boolean findActivity = false;
        String cname;
        String pname;

        {
            cname = sExtEndcallActivityClassName;
            pname = sExtEndcallActivityPkgName;

            // The pair is cleared before the lookup, so a pair that fails to resolve is discarded
            // too.
            sExtEndcallActivityClassName = null;
            sExtEndcallActivityPkgName = null;
        }

        i = new Intent();
        if (!TextUtils.isEmpty(pname) && !TextUtils.isEmpty(cname))
        {
            i.setClassName(pname, cname);
            findActivity = DranoRelApp.existsIntentReceiver(i);
        }

        if (!findActivity)
        {
            switch (PackageUtils.getPackageType())
            {
                case OEM_BMT_CLOVA:
                    i = SkinConfig.ReturnActivityConfig.getActivity();
                    findActivity = DranoRelApp.existsIntentReceiver(i);
                    break;
                case OEM_ZLINK:
                    i = createHomeIntent();
                    findActivity = DranoRelApp.existsIntentReceiver(i);
                    break;
                default:
                    break;
            }
        }

        if (!findActivity)
        {
            return null;
        }
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    public static CallEndState getCallEndReason() {
        return call_end_reason;
    }

    public static void setCallEndReason(CallEndState reason) {
        call_end_reason = reason;
    }


    public static void setBluetoothAudioState(int state) {
        bluetoothAudioState = state;
    }

    /**
     * Only ERROR (including the -1 reset value) and DISCONNECTED count as no connection.
     * CONNECTED, CONNECTING and any other value return true.
     */
    public static boolean hasBluetoothAudioConnection()
    {
        return bluetoothAudioState != AudioManager.SCO_AUDIO_STATE_ERROR && bluetoothAudioState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    /**
     * Logging label. Values outside the four known SCO states also map to "ERROR".
     */
    public static String getBluetoothAudioState() {
        switch (bluetoothAudioState) {
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                return "ERROR";
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                return "CONNECTED";
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                return "CONNECTING";
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                return "DISCONNECTED";
        }
        return "ERROR";
    }

	public static boolean isBTConnected() {
		return isBTConnected;
	}


	public static void setBTConnected(boolean isConnected) {
		isBTConnected = isConnected;
	}

    public static void setLastBTConnTime(long currentTimeMillis)
    {
        lastBTConnectedTime = currentTimeMillis;
    }
    public static long getLastBTConnTime()
    {
        return lastBTConnectedTime;
    }

	public static boolean isBTForceOff() {
		return bt_force_off;
	}

	public static void setBTForceOff(boolean off) {
		bt_force_off = off;
	}

    /**
     * Out-of-range indexes are ignored here and read as false by isFirstRegAlreadySucceeded.
     */
    public static void setFirstRegSucceedFlg(int lineIndex, boolean isSucceeded)
    {
        if (lineIndex >= 0 && lineIndex < mFirstRegSucceededFlg.length)
        {
            mFirstRegSucceededFlg[lineIndex] = isSucceeded;
        }
    }
    
    public static boolean isFirstRegAlreadySucceeded(int lineIndex)
    {
        if (lineIndex >= 0 && lineIndex < mFirstRegSucceededFlg.length)
        {
            return mFirstRegSucceededFlg[lineIndex];
        }
        return false;
    }

    /**
     * Like the other wrapper helpers below, this returns false or does nothing until engine() or
     * checkBluetooth has created bluetoothWrapper.
     */
    public static boolean isBluetoothStatus(int statusId)
    {
        return (bluetoothWrapper != null) ? bluetoothWrapper.statusIs(statusId) : false;
    }

    public static void setBluetoothStatus(int status)
    {
        if (bluetoothWrapper != null)
        {
            bluetoothWrapper.setStatus(status);
        }
    }

    private static boolean isBluetoothSupported()
    {
        return (bluetoothWrapper != null) ? bluetoothWrapper.isSupported() : false;
    }

    public static boolean isBluetoothAvailable()
    {
        return (bluetoothWrapper != null) ? bluetoothWrapper.isAvailable() : false;
    }

    public static void setBluetoothEnable(boolean enable)
    {
        if (bluetoothWrapper != null)
        {
            bluetoothWrapper.enable(enable);
        }
    }

    public static void restartBluetooth()
    {
        if (bluetoothWrapper != null)
        {
            bluetoothWrapper.restart();
        }
    }

    public static void setBluetoothOn(boolean isOn)
    {
        if (bluetoothWrapper != null) {
            bluetoothWrapper.setBluetoothOn(isOn);
        }
    }

    public static void setBluetoothConStat(boolean successOn)
    {
        if (bluetoothWrapper != null) {
            bluetoothWrapper.setBluetoothConStat(successOn);
        }
    }

    public static boolean isCallType(CallType calltype) {
        return callType == calltype;
    }

    public static void setCallType(CallType calltype) {
        callType = calltype;
    }

	/**
	 * Holds the class monitor for the whole call and the application instance's monitor around
	 * engine creation. First it creates the Bluetooth wrapper if the phone function is present:
	 * phone type 1606 goes through checkBluetooth, which also sets isBTConnected. A new engine is
	 * started and Bluetooth status set to -1 (available) or 0 along with isBTConnected. An
	 * existing engine only gets checkEngine. Callers must handle a null result.
	 */
	public static synchronized SipdroidEngine engine()
	{
		if (mContext == null)
		{
			mContext = DranoRelApp.getInstance();
		}

        if ((bluetoothWrapper == null) && PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE))
        {

            if (GlobalParam.isPhoneType(1606))
            {
                checkBluetooth();
            }
            else
            {
                bluetoothWrapper = BluetoothWrapper.getInstance();
            }
        }

		synchronized (DranoRelApp.getInstance())
		{
			if (mSipdroidEngine == null)
			{
			    // No engine is created after hangup has started. Each caller in this class checks
			    // for null before using the result.
			    if (DranoRelApp.isHangupStarted())
                {
                    LogUtils.put("SIP", "****** (Hangup started) return Engine=NULL");
			        return null;
                }

				mSipdroidEngine = new SipdroidEngine();
				mSipdroidEngine.startEngine();
                LogUtils.put("SIP", "StartEngine(1).......... isStarted? " + mSipdroidEngine.isEngineStarted());

                // Same probe as checkBluetooth. With force SCO on, the wrapper is restarted before
                // its status is set.
                if (isBluetoothSupported() && isBluetoothAvailable())
                {
                    if (MotSettings.Phone.isForceBTSco())
                    {
                        restartBluetooth();
                    }
                    setBluetoothStatus(-1);
                    isBTConnected = true;
                }
                else
                {
                    setBluetoothStatus(0);
                    isBTConnected = false;
                }
            }
            else
            {
                mSipdroidEngine.checkEngine();
            }
		}

		return mSipdroidEngine;
	}

    public static void openFFMpegPlayer() {
        if( listener_incall != null ) {
        	listener_incall.showVideoView();
        }
    }

	/**
	 * LOG_TAG is declared further down; a static final String constant can be used before its
	 * declaration.
	 */
	private static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    private static final String LOG_TAG = "*Receiver*";

    /**
     * Without a network connection engine() is never called from here, so no engine is started
     * just to answer this.
     */
    public static boolean isMotCallAccountRegistered()
    {
        if (NetworkMonitor.hasNetworkConnection())
        {
            SipdroidEngine eng = engine();
            if (eng != null)
            {
                return eng.isMotCallAccountRegistered();
            }
        }
        return false;
    }

    /**
     * Checks the primary and secondary active line indexes, which default to 1 and -1 until
     * setActiveIndex and setActiveIndex_2nd change them.
     */
    public static boolean isMotCallAccountRegisterSucceed()
    {
        return isRegisterSucceed(activeIdx) || isRegisterSucceed(activeIdx_2);
    }

    public static boolean isRegisterSucceed(int lineIndex)
    {
        if (NetworkMonitor.hasNetworkConnection())
        {
            SipdroidEngine eng = engine();
            if (eng != null)
            {
                return eng.isRegisterSucceed(lineIndex);
            }
        }
        return false;
    }

    /**
     * Unlike the index overload, this asks the engine without checking for a network connection
     * first.
     */
    public static boolean isRegisterSucceed(UserAgent ua)
    {
        SipdroidEngine eng = engine();
        if (eng != null)
        {
            return eng.isRegisterSucceed(ua);
        }
        return false;
    }

    public static String getSipRingtone()
    {
        LogUtils.put("SIP", "getSipRingtone: " + sUriSipRingtone);
        return sUriSipRingtone;
    }

    public static void setSipRingtone(String uri)
    {
        sUriSipRingtone = uri;
    }

    /**
     * The line's ringtone is stored before onState so a ring tone started inside onState plays it.
     */
    public static void onStateLine(UserAgent ua, int state, String caller, String lineNo)
    {
        setSipRingtone(getLineRingtone(lineNo));
        onState(ua, state, caller);
    }

    /**
     * lineNo must be a decimal integer, or Integer.valueOf throws NumberFormatException. For
     * example "3" gives key 2. "0", a negative number or anything at or beyond KEY_COUNT gives the
     * default SIP ringtone.
     */
    private static String getLineRingtone(String lineNo)
    {
        // line numbers are 1-based
        int keyIndex = Integer.valueOf(lineNo).intValue() - 1;
        if (keyIndex >= 0 && keyIndex < GlobalParam.KEY_COUNT)
        {
            return MotSettings.Phone.LineKey.getLineRingtone(keyIndex);
        }
        return MotSettings.Phone.DEFAULT_SIPRINGTONE;
    }

    public static void onStateEx(UserAgent ua, int state, String caller, boolean useCidRingtone, String callee)
    {
        setSipRingtone(getRingTone(useCidRingtone, caller, callee));
        onState(ua, state, caller);
    }

    /**
     * Priority order: when custom ringtones are on and the caller's contact has a ringtone, that
     * ringtone wins. Otherwise, with useCidRingtone, the ringtone mapped to the dialed number is
     * used; otherwise the general ringtone.
     */
    public static String getRingTone(boolean useCidRingtone, String caller, String callee)
    {
        if (MotSettings.Phone.useCustomeRingtone())
        {
            CallerInfo contact = PhoneLookupUtils.getContact(Utility.getNumberFromSipUri(caller));
            if (contact != null && contact.contactRingtoneUri != null)
            {
                return String.valueOf(contact.contactRingtoneUri);
            }
        }
        if (useCidRingtone)
        {
            return getCidRingTone(callee);
        }
        return MotSettings.Phone.getRingtone();
    }

    /**
     * Reduces a SIP address to its user part, for example "\"Desk\" <sip:201@pbx>" becomes "201".
     * It then compares that against the six extra extension slots (1 to 6) and returns the
     * ringtone of the first match. A null callee or no match gives the extension default ringtone.
     */
    private static String getCidRingTone(String callee)
    {
        if (callee != null)
        {
            if (callee.indexOf("<sip:") >= 0 && callee.indexOf("@") >= 0)
            {
                callee = callee.substring(callee.indexOf("<sip:") + 5, callee.indexOf("@"));
            }
            for (int i = 1; i <= 6; i++)
            {
                if (callee.equals(MotSettings.Phone.getExtraRingtoneExtnum(i)))
                {
                    return MotSettings.Phone.getExtraRingtone(i);
                }
            }
        }
        return MotSettings.Phone.getRingtoneExt();
    }

    // save (true) or restore (false) the ringer/notification settings around a call
    private static void defSettingKeeper(boolean save)
    {
        // Acts only on V3 firmware; other firmware returns before touching anything. The save runs
        // at incoming and outgoing calls and the restore at idle, so a restore without an earlier
        // save writes the zero defaults of the static fields.
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (!GlobalParam.isFirmType_V3())
        {
            return;
        }
        if (save)
        {
            oldring = am.getStreamVolume(AudioManager.STREAM_RING);
            oldnoti = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            vbring = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
            vbnoti = am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
            vb_when_ringing = Settings.System.getInt(mContext.getContentResolver(), "vibrate_when_ringing", 0);
            ringmode = am.getRingerMode();
        }
        else
        {
            // Volumes are restored only when the saved value is above zero and the app may change
            // volume in silent mode. This avoids writing a zero volume back.
            if (DranoRelApp.isAllowedChangeVolumeInSilentMode())
            {
                if (oldring > 0)
                {
                    am.setStreamVolume(AudioManager.STREAM_RING, oldring, 0);
                }
                if (oldnoti > 0)
                {
                    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldnoti, 0);
                }
            }
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, vbring);
            am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, vbnoti);
            // Restores vibrate_when_ringing only where the in-call branch zeroed it: phone types
            // 328 and 329, except on API 23. The ringer mode is restored last.
            if ((GlobalParam.isPhoneType(328) || GlobalParam.isPhoneType(329)) && Build.VERSION.SDK_INT != 23)
            {
                Settings.System.putInt(mContext.getContentResolver(), "vibrate_when_ringing", vb_when_ringing);
            }
            am.setRingerMode(ringmode);
        }
    }

    /**
     * Central handler for a UserAgent's state change. It returns without effect when there is no
     * engine, no profile, or the state equals the stored one, so repeated reports change nothing.
     * The new state is stored before the switch so code run inside sees it. Each branch adjusts
     * audio, tones, Bluetooth, connection logging and screens. Unless it returned early, it stops
     * ringback on non-V3 firmware and sends a local call-state intent.
     */
    public static void onState(final UserAgent ua, int state, String caller)
    {
        String callerName = caller;
        SipdroidEngine eng = engine();
        if (eng == null)
        {
            return;
        }
        // A null ua gives a null profile and an early return. Later code therefore uses ua without
        // a null check.
        UserAgentProfile profile = (ua != null) ? ua.getUaProfile() : null;
        if (profile == null)
        {
            return;
        }
        String tenantCode = profile.tenantCode;
        AudioManager am = (AudioManager) DranoRelApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        boolean forceBTSco = MotSettings.Phone.isForceBTSco();
        final Connection conn = CallConnectionManager.getCallConn(ua);
        // Compared with the state stored for this UA. An identical state sends no broadcast at
        // all.
        int oldState = CallConnectionManager.getUaState(ua);
        if (oldState == state)
        {
            return;
        }

        LogUtils.put("SIP", "@@@@@@@@ onState()[" + profile.getAccountType() + "]: " + oldState + " => " + state
                + " , caller=" + caller);
        LogUtils.put("BT", "@@@@@@@@ onState()[" + profile.getAccountType() + "]: " + oldState + " => " + state
                + " , caller=" + caller + "[" + profile.getAccountType() + "]");

        Intent intent = new Intent(ACTION_MOTCALL_STAT_CHANGED);
        intent.putExtra(EXTRA_STATE, state);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Transceiver UAs never send the external stat-change or call-ended broadcasts.
        if (!ua.isForTransceiver())
        {
            // Incoming and outgoing are left out here because their branches send this same intent
            // with caller and callee extras added.
            if (state != UserAgent.UA_STATE_INCOMING_CALL && state != UserAgent.UA_STATE_OUTGOING_CALL)
            {
                mContext.sendBroadcast(intent);
            }
            // Any non-idle transition resets the end reason. A reason stored through
            // setCallEndReason is therefore reported only if no other non-idle change comes
            // between it and the idle transition.
            if (state == UserAgent.UA_STATE_IDLE)
            {
                if (MotSettings.Phone.isSendCallEndedEvent())
                {
                    Intent endIntent = new Intent(ACTION_MOTCALL_ENDED);
                    endIntent.putExtra(EXTRA_STATE, call_end_reason.ordinal());
                    DranoRelApp.getInstance().sendBroadcast(endIntent);
                }
            }
            else
            {
                call_end_reason = CallEndState.NORMAL;
            }
        }
        CallConnectionManager.setUaState(ua, state);
        // For the reception package, every state change restarts the back-to-top timer.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION))
        {
            ReceptionAlarmUtils.setBackToTopTimer();
        }

        switch (state)
        {
            // Call ended: the speaker is turned off, idle is broadcast, the call is marked
            // DISCONNECTED, ring and warning tones are stopped and the ringing wake lock is
            // released. Then the connection is logged and reset, Bluetooth and audio settings are
            // restored, and the engine goes back to listening.
            case UserAgent.UA_STATE_IDLE: // call ended
            {
                am.setSpeakerphoneOn(false);
                broadcastCallStateChanged(CallState.IDLE, null);
                NotificationHandler.updateCallProgressNotification(ua);
                CallConnectionManager.setCallState(ua, Call.State.DISCONNECTED, -1L);
                if (listener_video != null)
                {
                    listener_video.onHangup();
                }
                CallControlService.sendStopRingToneIntent();
                CallControlService.sendStopWarningToneIntent();
                if (wl != null && wl.isHeld())
                {
                    wl.release();
                }
                // With a call screen registered, the screens are finished when the app is in the
                // background on API 29 or later, or while a transceiver call is on. Otherwise the
                // MOT call screen is brought to the front.
                if (listener_incall != null || listener_gcmincall != null)
                {
                    if ((!DranoRelApp.checkInForeground() && Build.VERSION.SDK_INT >= 29) || TransceiverUtils.isOnCall())
                    {
                        if (listener_incall instanceof Activity)
                        {
                            Activity activity = (Activity) listener_incall;
                            if (!activity.isFinishing())
                            {
                                activity.finish();
                            }
                        }
                        if (listener_gcmincall instanceof Activity)
                        {
                            Activity activity = (Activity) listener_gcmincall;
                            if (!activity.isFinishing())
                            {
                                activity.finish();
                            }
                        }
                    }
                    else
                    {
                        boolean screenOff = !DranoRelApp.isScreenOn();
                        if (screenOff)
                        {
                            // wl2 is created once and kept in the static field for later calls.
                            if (wl2 == null)
                            {
                                wl2 = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                        GlobalParam.APP_NAME + ":onState.Disc");
                            }
                            if (wl2 != null)
                            {
                                wl2.acquire();
                            }
                        }
                        mContext.startActivity(DranoRelApp.getMotCallScreenIntent());
                        if (screenOff)
                        {
                            if (wl2 != null && wl2.isHeld())
                            {
                                wl2.release();
                            }
                        }
                    }
                }
                eng.stop_keepAlive_incall();
                String currentCallerNum = PushCallManager.getCurrentCallerNum();
                // Picks the address to log. A caller that differs from the stored address wins.
                // Without one, the pending push caller number is used, along with its arrival
                // number (only if none is set yet) and its auto-rejected flag.
                if (!TextUtils.isEmpty(caller) && !caller.contentEquals(conn.getAddress()))
                {
                    conn.setIncoming(true);
                    conn.setAddress(caller, caller);
                    CallConnectionManager.setCallConn(ua, conn);
                }
                else if (!TextUtils.isEmpty(currentCallerNum))
                {
                    conn.setIncoming(true);
                    conn.setAddress(currentCallerNum, currentCallerNum);
                    CallConnectionManager.setCallConn(ua, conn);
                    synchronized (conn)
                    {
                        if (TextUtils.isEmpty(conn.getArrivalNumber()))
                        {
                            conn.setArrivalNumber(PushCallManager.getCurrentArrivalNum());
                        }
                        conn.setRejectedFlg(PushCallManager.isCurrentCallAutoRejected());
                        CallConnectionManager.setCallConn(ua, conn);
                    }
                }
                // conn.log records the finished call using the call's base time. Resetting the
                // initial time to 0 marks that no call part is open, which the outgoing and
                // in-call branches check through getInitialTime() > 0.
                conn.setAnswererNumber(CallConnectionManager.getPXAnswererNum(ua));
                conn.log(CallConnectionManager.getCall(ua).base);
                conn.setInitialTime(0L);
                CallConnectionManager.setCallConn(ua, conn);
                // The ring tone was stopped above. It is started again if the other side is still
                // ringing: CallUtils is checked for a transceiver UA, TransceiverUtils otherwise.
                if (ua.isForTransceiver() ? CallUtils.isIncomingState() : TransceiverUtils.isCallIncoming())
                {
                    CallControlService.sendStartRingToneIntent(getSipRingtone());
                }
                PushCallManager.clearCurrentCallerInfo();
                video_state = 91;
                // Bluetooth is switched off at call end unless force SCO is set. On API 31 and
                // later it is also left on while the busy tone is starting.
                if (isBluetoothAvailable() && !forceBTSco
                        && (Build.VERSION.SDK_INT < 31 || !CallControlService.isBusyToneStarting()))
                {
                    setBluetoothEnable(false);
                }
                ReceiverJobService.setPstnIncomingWithBT(false);
                PushCallManager.setCurrentCallerNum(null);
                PushCallManager.setCurrentCallAutoRejectedFlg(false);
                eng.listen();
                defSettingKeeper(false);
                break;
            }

            // New incoming call: settings are saved, RTP counters reset on non-V3 firmware, the
            // SCO state reset and ringing broadcast. The caller is parsed, then the call is
            // rejected as busy, or it rings and is shown as a notification or a full screen.
            case UserAgent.UA_STATE_INCOMING_CALL: // incoming call
            {
                am.setSpeakerphoneOn(false);
                defSettingKeeper(true);
                video_state = 91;
                recall = false;
                CallControlService.sendStopBusyToneIntent();
                if (!GlobalParam.isFirmType_V3())
                {
                    RtpStreamReceiver.late = 0.0F;
                    RtpStreamReceiver.lost = 0.0F;
                    RtpStreamReceiver.good = 0.0F;
                    RtpStreamReceiver.speakermode = speakermode();
                }
                bluetoothAudioState = -1;
                broadcastCallStateChanged(CallState.RINGING, caller);
                CallConnectionManager.setCallState(ua, Call.State.INCOMING, -1L);
                String number;
                // Example: caller "\"Taro\" <sip:0312201@pbx>" with tenant "0312" gives rawNumber
                // "0312201" and callerName "Taro". removeTenantCode then turns the number into
                // "201" when the extension length limit allows three digits. Without quotes,
                // callerName keeps the whole caller string.
                if (caller != null)
                {
                    String rawNumber = (caller.contains("<sip:") && caller.contains("@"))
                            ? caller.substring(caller.indexOf("<sip:") + 5, caller.indexOf("@", caller.indexOf("<sip:"))) : callerName;
                    if (caller.contains("\""))
                    {
                        callerName = caller.substring(caller.indexOf("\"") + 1, caller.lastIndexOf("\""));
                    }
                    number = removeTenantCode(rawNumber, tenantCode);
                    callerName = removeTenantCode(callerName, tenantCode);
                }
                else
                {
                    number = callerName;
                }
                conn.init(number, callerName);
                conn.setIncoming(true);
                conn.setInitialTime(System.currentTimeMillis());
                CallConnectionManager.setCallConn(ua, conn);
                String pxUserInfo = CallConnectionManager.getPXUserInfo(ua);
                String pxExtName = CallConnectionManager.getPXExtName(ua);
                String pxCalledPartyId = CallConnectionManager.getPXCalledPartyId(ua);
                String arrivalNumber = null;
                // The P-Called-Party-ID header, when present, gives the number that was dialed to
                // reach this phone. It is stored as the arrival number and sent as EXTRA_CALLEE.
                if (!TextUtils.isEmpty(pxCalledPartyId))
                {
                    arrivalNumber = Utility.getNumberFromSipUri(pxCalledPartyId);
                    conn.setArrivalNumber(arrivalNumber);
                    CallConnectionManager.setCallConn(ua, conn);
                }
                // A zero base lets the in-call branch stamp the real connect time.
                CallConnectionManager.setCallBase(ua, 0L);
                if (!ua.isForTransceiver())
                {
                    intent.putExtra(EXTRA_CALLER, number);
                    intent.putExtra(EXTRA_CALLEE, arrivalNumber);
                    mContext.sendBroadcast(intent);
                }
                // Rejects with busy while the cellular phone is not idle, or while a MOT call
                // screen is already up for a non-transceiver call.
                boolean isBusyInPhone = !ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE);
                if ((!ua.isForTransceiver() && listener_incall != null) || isBusyInPhone)
                {
                    CallUtils.busyHere(ua);
                }
                else
                {
                    CallControlService.sendStartRingToneIntent(getSipRingtone());
                    if (MotSettings.Phone.isAutoAnswerOn() || MotSettings.Phone.isAutoAnswerHeadsetOn())
                    {
                        CallControlService.autoAnswerAsync(ua, CallType.VOICE, null,
                                MotSettings.Phone.isAutoAnswerHeadsetOn());
                    }
                    // If the other kind of call is active, or incoming notifications are
                    // configured, the call is shown as a notification only. The Bluetooth,
                    // ringback, wake lock and full-screen steps below are then skipped.
                    boolean otherCallActive = (ua.isForTransceiver() && CallUtils.isOnCallState())
                            || (!ua.isForTransceiver() && TransceiverUtils.isOnCall());
                    final boolean showNotification = GlobalParam.useIncomingNotification() || otherCallActive;
                    final String notifyNumber = number;
                    final String notifyArrivalNumber = arrivalNumber;
                    // Caller details come from PX headers and contacts asynchronously. The
                    // notification is posted on success and on failure alike, with null info on
                    // failure.
                    CallerInfo.getCallerInfoFromPxHeadersAndContactsAsync(number, tenantCode, pxUserInfo, pxExtName,
                            new ResultListener<CallerInfo>()
                    {
                        @Override
                        public void onResultsSucceded(CallerInfo info)
                        {
                            if (info != null)
                            {
                                conn.setCallerInfo(info);
                                CallConnectionManager.setCallConn(ua, conn);
                            }
                            if (showNotification)
                            {
                                NotificationHandler.notifyIncomingCall(ua, notifyNumber, info, notifyArrivalNumber, null);
                            }
                        }

                        @Override
                        public void onResultsFail(Exception e)
                        {
                            if (showNotification)
                            {
                                NotificationHandler.notifyIncomingCall(ua, notifyNumber, null, notifyArrivalNumber, null);
                            }
                        }
                    });
                    if (!showNotification)
                    {
                        if (isBluetoothAvailable())
                        {
                            // bluetoothWrapper is non-null here because isBluetoothAvailable
                            // returned true. On V3 firmware, force SCO switches the link on
                            // directly by bluetoothConType; otherwise bluetoothEnabled does the
                            // full enable. Other firmware routes through RtpStreamReceiver.
                            if (GlobalParam.isFirmType_V3())
                            {
                                if (forceBTSco)
                                {
                                    if (bluetoothConType)
                                    {
                                        bluetoothWrapper.setBluetoothOn(true);
                                    }
                                    else
                                    {
                                        bluetoothWrapper.setBluetoothOn2(true);
                                    }
                                }
                                else
                                {
                                    bluetoothEnabled(true);
                                }
                                isBTConnected = true;
                            }
                            else
                            {
                                RtpStreamReceiver.enableBluetooth(true);
                            }
                        }
                        if (!GlobalParam.isFirmType_V3())
                        {
                            RtpStreamReceiver.rbtOn(null);
                        }
                        // Created once. Each incoming full-screen ring acquires it, and the
                        // in-call and idle branches release it when held.
                        if (wl == null)
                        {
                            wl = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                                    GlobalParam.APP_NAME + ":onState");
                        }
                        if (wl != null)
                        {
                            wl.acquire();
                        }
                        Intent incomingIntent = DranoRelApp.getIncomingCallScreenIntent();
                        if (incomingIntent != null)
                        {
                            mContext.startActivity(incomingIntent);
                        }
                    }
                }
                break;
            }

            // Outgoing call: here caller holds the remote address. Bluetooth is prepared, the
            // connection is reset and marked incoming or outgoing, the stat change is broadcast to
            // other apps and the call screen opened.
            case UserAgent.UA_STATE_OUTGOING_CALL: // outgoing call
            {
                am.setSpeakerphoneOn(false);
                defSettingKeeper(true);
                video_state = 91;
                recall = false;
                CallControlService.sendStopBusyToneIntent();
                if (!GlobalParam.isFirmType_V3())
                {
                    RtpStreamReceiver.late = 0.0F;
                    RtpStreamReceiver.lost = 0.0F;
                    RtpStreamReceiver.good = 0.0F;
                    RtpStreamReceiver.speakermode = speakermode();
                }
                bluetoothAudioState = -1;
                // On V3 firmware with force SCO, Bluetooth is switched on only when its status is
                // 0. Without force SCO it is enabled unless the current push call was
                // auto-rejected. When Bluetooth is unavailable the flag is cleared; on non-V3
                // firmware with Bluetooth available the flag is left as it was.
                if (isBluetoothAvailable())
                {
                    if (GlobalParam.isFirmType_V3())
                    {
                        if (forceBTSco)
                        {
                            if (isBluetoothStatus(0))
                            {
                                setBluetoothOn(true);
                            }
                        }
                        else if (!PushCallManager.isCurrentCallAutoRejected())
                        {
                            bluetoothEnabled(true);
                        }
                        isBTConnected = true;
                    }
                }
                else
                {
                    isBTConnected = false;
                }
                broadcastCallStateChanged(CallState.OFFHOOK, caller);
                CallConnectionManager.setCallState(ua, Call.State.DIALING, -1L);
                // A still-open call part whose peer differs from the new address is logged first,
                // and the screen is told the peer may change.
                if (conn.getInitialTime() > 0L && !TextUtils.isEmpty(caller) && !caller.equals(conn.getAddress()))
                {
                    conn.log(CallConnectionManager.getCall(ua).base);
                    if (listener_incall != null)
                    {
                        listener_incall.setCallPeerUpdatable(true);
                    }
                }
                conn.init(caller, caller);
                conn.setInitialTime(System.currentTimeMillis());
                CallConnectionManager.setCallConn(ua, conn);
                // An address containing "@" is treated as incoming. Picking up a push call keeps
                // it incoming; anything else is a plain outgoing call.
                if (caller != null && caller.contains("@"))
                {
                    conn.setIncoming(true);
                    CallConnectionManager.setCallConn(ua, conn);
                }
                else if (PushCallManager.isIncomingState(ua) && !TextUtils.isEmpty(caller)
                        && !TextUtils.isEmpty(PushCallManager.getCurrentPickupNum())
                        && caller.startsWith(PushCallManager.getCurrentPickupNum()))
                {
                    // picked-up PUSH call: keep it incoming with its original arrival time
                    conn.setIncoming(true);
                    CallConnectionManager.setCallConn(ua, conn);
                    // A stored incoming time of zero or less falls back to the current time.
                    long incomingTime = PushCallManager.getIncomingTime(PushCallManager.getCurrentPickupNum());
                    conn.setInitialTime(incomingTime <= 0L ? System.currentTimeMillis() : incomingTime);
                    CallConnectionManager.setCallConn(ua, conn);
                }
                else
                {
                    conn.setIncoming(false);
                    CallConnectionManager.setCallConn(ua, conn);
                }
                String pxCalledPartyId = CallConnectionManager.getPXCalledPartyId(ua);
                if (!TextUtils.isEmpty(pxCalledPartyId))
                {
                    conn.setArrivalNumber(Utility.getNumberFromSipUri(pxCalledPartyId));
                    CallConnectionManager.setCallConn(ua, conn);
                }
                CallConnectionManager.setCallBase(ua, 0L);
                // Other apps are told only when this is not the pickup of the current push call
                // and the UA is not a transceiver. EXTRA_CALLER is this account's user name and
                // EXTRA_CALLEE the dialed address.
                if ((TextUtils.isEmpty(PushCallManager.getCurrentPickupNum()) || caller == null
                        || !caller.startsWith(PushCallManager.getCurrentPickupNum())) && !ua.isForTransceiver())
                {
                    intent.putExtra(EXTRA_CALLER, MotSettings.Phone.getUserName(profile.getAccountType()));
                    intent.putExtra(EXTRA_CALLEE, caller);
                    mContext.sendBroadcast(intent);
                }
                // No screen is opened for an auto-rejected push call. Transceiver calls open the
                // generic call screen; others open the MOT in-call screen.
                if (!PushCallManager.isCurrentCallAutoRejected())
                {
                    if (ua.isForTransceiver())
                    {
                        DranoRelApp.getInstance().startActivity(DranoRelApp.getCallScreenIntent());
                    }
                    else
                    {
                        moveToMotInCallScreen();
                    }
                }
                break;
            }

            // Call connected: off-hook is broadcast when coming from state 1. The call base is
            // set, the call is marked ACTIVE and the ring tone stopped, and a peer change starts a
            // new log part. Then vibration and ringer are silenced, the keep-alive started, the
            // ringing wake lock released and the call screen opened.
            case UserAgent.UA_STATE_INCALL: // in call
            {
                if (oldState == 1)
                {
                    broadcastCallStateChanged(CallState.OFFHOOK, null);
                }
                // The base is stamped only while it is zero, so returning from hold keeps the
                // original start time for the duration.
                if (CallConnectionManager.getCallBase(ua) == 0L)
                {
                    CallConnectionManager.setCallBase(ua, SystemClock.elapsedRealtime());
                }
                NotificationHandler.updateCallProgressNotification(ua);
                CallConnectionManager.setCallState(ua, Call.State.ACTIVE, -1L);
                CallControlService.sendStopRingToneIntent();
                if (caller != null && conn != null && !caller.equals(conn.getAddress()))
                {
                    // the peer changed during the call: log the previous part and start a new one
                    if (conn.getInitialTime() > 0L)
                    {
                        conn.log(CallConnectionManager.getCall(ua).base);
                        conn.setInitialTime(System.currentTimeMillis());
                        CallConnectionManager.setCallBase(ua, SystemClock.elapsedRealtime());
                        CallConnectionManager.setCallConn(ua, conn);
                        if (ua != null)
                        {
                            ua.clearPXHeaders();
                        }
                    }
                    conn.init(caller, caller);
                    conn.setIncoming(false);
                    CallConnectionManager.setCallConn(ua, conn);
                    StringBuilder displayNumber = new StringBuilder();
                    if (!TextUtils.isEmpty(tenantCode) && caller.length() >= 2
                            && caller.length() <= GlobalParam.getCentrexExtNumLength())
                    {
                        displayNumber.append(tenantCode);
                    }
                    displayNumber.append(caller);
                    if (listener_incall != null)
                    {
                        listener_incall.setCallPeerUpdatable(true);
                    }
                }
                // Unlocks every registered screen, then lets the engine refresh its line keys.
                lockOff();
                eng.chkLineKey();
                // Listed phone types mute notification volume and vibration during the call. The
                // ringer vibration is always switched off. defSettingKeeper restores these values
                // only on V3 firmware.
                if (GlobalParam.isPhoneType(201) || GlobalParam.isPhoneType(204) || GlobalParam.isPhoneType(420))
                {
                    if (DranoRelApp.isAllowedChangeVolumeInSilentMode())
                    {
                        am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
                    }
                    am.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, AudioManager.VIBRATE_SETTING_OFF);
                }
                am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                if (GlobalParam.isRingingPstnInterruptedCall() && DranoRelApp.isAllowedChangeVolumeInSilentMode())
                {
                    am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
                if (GlobalParam.isPhoneType(328) || GlobalParam.isPhoneType(329))
                {
                    if (Build.VERSION.SDK_INT != 23)
                    {
                        Settings.System.putInt(mContext.getContentResolver(), "vibrate_when_ringing", 0);
                    }
                    am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
                // The keep-alive runs until the idle branch stops it.
                eng.start_keepAlive_incall();
                if (wl != null && wl.isHeld())
                {
                    wl.release();
                }
                DranoRelApp.sendAnalyticsData(mContext, "MOT/Phone(Android) state IN_CALL");
                mContext.startActivity(DranoRelApp.getCallScreenIntent());
                break;
            }

            case UserAgent.UA_STATE_HOLD: // on hold
            {
                NotificationHandler.updateCallProgressNotification(ua);
                CallConnectionManager.setCallState(ua, Call.State.HOLDING, -1L);
                // On hold, the call screen is brought up only while the cellular phone is not
                // off-hook.
                if (!ReceiverJobService.isPstnState(ReceiverJobService.PstnState.OFFHOOK))
                {
                    mContext.startActivity(DranoRelApp.getCallScreenIntent());
                }
                break;
            }

            case UserAgent.UA_STATE_EARLY_MEDIA:
                eng.start_keepAlive_incall();
                break;

            default:
                break;
        }

        if (!GlobalParam.isFirmType_V3())
        {
            RtpStreamReceiver.ringback(false);
        }
        LocalBroadcastReceiver.sendCallStateChangeIntent();
    }

    /**
     * Shared by broadcastCallStateChanged so a null state can replay the last state and number,
     * and so music is paused and resumed only once per call.
     */
    private static CallState lastCallState = CallState.IDLE;
    private static boolean wasMusicPlaying;
    private static String lastCallToNum;

    public enum CallState {
        IDLE, RINGING, OFFHOOK
    }

    public enum CallType {
        VOICE, VIDEO
    }

    /**
     * Sent to other apps as an ordinal, so reordering the constants changes what receivers see.
     * For example BUSY is 1. fromOrdinal maps back and throws for values outside 0 to 6.
     */
    public enum CallEndState {
        NORMAL,
        BUSY,
        NOT_FOUND,
        PARKED,
        MEDIA_FAILED,
        NO_CODEC,
        TEMPORARILY_UNAVAILABLE;

        public static CallEndState fromOrdinal(int ordinal) {
            CallEndState[] states = values();
            if (ordinal < 0 || ordinal >= states.length) {
                throw new ArrayIndexOutOfBoundsException("Call.State.fromOrdinal :" + ordinal);
            }
            return states[ordinal];
        }
    }

    /**
     * A null state replays the last state and number, without notifying CallSignUtils. Idle
     * resumes music that this method paused, but only if the cellular phone is also idle; the flag
     * is cleared either way. A non-idle state samples and pauses music only on the idle-to-active
     * edge, so RINGING then OFFHOOK keeps the first sample.
     */
    public static void broadcastCallStateChanged(CallState state, String calltonum) {
        if (state == null) {
            state = lastCallState;
            if (state == null)
                state = CallState.IDLE;
            calltonum = lastCallToNum;
        } else {
        	CallSignUtils.sendPhoneStateChanged(state);
        }
        switch (state) {
            case IDLE:
                if (wasMusicPlaying) {
                    if (ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE)) mContext.sendBroadcast(new Intent(
                            ACTION_MUSIC_PLAYER_RESTART));
                    wasMusicPlaying = false;
                }
                break;

            default:
                AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

                // The assignment runs only when the last state was idle, because && stops
                // evaluation otherwise.
                if (lastCallState == CallState.IDLE && (wasMusicPlaying = am.isMusicActive())) {
                    mContext.sendBroadcast(new Intent(ACTION_MUSIC_PLAYER_PAUSE));
                }
                break;
        }

        lastCallState = state;
        lastCallToNum = calltonum;
    }
    
    /**
     * Strips a leading tenant code from a number that continues with digits. For example, tenant
     * "0312" and "0312201" give "201", and "0312201;x" gives "201;x". With Centrex the digit run
     * must not exceed the extension length; without it, it must also be at least 2 digits.
     * "anonymous", empty input or no tenant return the number unchanged.
     */
    public static String removeTenantCode(String number, String tenantcode) {
    	if (!TextUtils.isEmpty(tenantcode)) {
    		LogUtils.put("SIP","=================== removeTenant(" + number + ", tenant=" + tenantcode
                    + ") ===================");
    	}
        if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase("anonymous") && !TextUtils.isEmpty(tenantcode)) {
            if (GlobalParam.isUseCentrex()) {
                Pattern pattern = Pattern.compile("^" + tenantcode + "(\\d+)(.*)$");
                Matcher m = pattern.matcher(number);
                if (m.matches() && m.group(1).length() <= GlobalParam.getCentrexExtNumLength()) {
                    number = m.group(1) + m.group(2);
                }
            } else if (!TextUtils.isEmpty(tenantcode)) {
            	Pattern pattern = Pattern.compile("^" + tenantcode + "(\\d+)(.*)$");
                Matcher m = pattern.matcher(number);
                if (m.matches()) {
	                int extnumLen = m.group(1).length();
	                if (extnumLen >= 2 && extnumLen <= GlobalParam.getCentrexExtNumLength()) {
	                    number = m.group(1) + m.group(2);
	                }
                }
            }
        }
        return number;
    }

    /**
     * Reuses the UA's call and its earliest connection, resetting them into a fresh incoming call.
     * A timestamp of zero or less means now, and empty arrival or answerer numbers are left unset.
     * The UA's stored connection is overwritten, so this is meant for calls that never reached
     * onState.
     */
    private static Call createIncomingCallForLog(
    		UserAgent ua, String from, String to, String answererNumber, boolean rejectedFlg, long timestamp) {
        Call call = CallConnectionManager.getCall(ua);
        Connection conn = call.getEarliestConnection();
        call.setState(Call.State.INCOMING);
        call.base = 0L;

        conn.setIncoming(true);
        conn.init(from, from);
        conn.setInitialTime(timestamp <= 0L ? System.currentTimeMillis() : timestamp);
        if( !TextUtils.isEmpty(to) ){
            conn.setArrivalNumber(to);
        }
        if ( !TextUtils.isEmpty(answererNumber) ) {
                conn.setAnswererNumber( answererNumber  );	
        }
        conn.setRejectedFlg(rejectedFlg);
        CallConnectionManager.setCallConn(ua, conn);
        return call;
    }

    /**
     * The arrival number is kept only for PX calls. The call is logged as disconnected, its
     * initial time reset, and the pending push caller info cleared. The busy and rejected variants
     * below do the same only when their save setting is on, and only the rejected one sets the
     * rejected flag.
     */
    public static void saveCancelCallLog(UserAgent ua,
            String from, String to, String pxentext, CallerInfo info, boolean isPX, long timestamp)
    {
        Call call = createIncomingCallForLog(ua, from, (isPX ? to : null), pxentext, false , timestamp);
        Connection conn = call.getEarliestConnection();

        conn.setCallerInfo(info);
        call.setState(Call.State.DISCONNECTED);
        conn.log(call.base);
        conn.setInitialTime(0L);

        PushCallManager.clearCurrentCallerInfo();
    }

    public static void saveBusyCallLog(UserAgent ua,
            String from, String to, CallerInfo info, boolean isPX, long timestamp)
    {
        if (MotSettings.Phone.isSaveBusyLog())
        {
            Call call = createIncomingCallForLog(ua, from, (isPX ? to : null), null, false , timestamp);
            Connection conn = call.getEarliestConnection();

            conn.setCallerInfo(info);
            call.setState(Call.State.DISCONNECTED);
            conn.log(call.base);
            conn.setInitialTime(0L);

            PushCallManager.clearCurrentCallerInfo();
        }
    }

    public static void saveRejectedCallLog(UserAgent ua,
            String from, String to, CallerInfo info, boolean isPX, long timestamp)
    {
        if (MotSettings.Phone.isSaveRejectedLog())
        {
            Call call = createIncomingCallForLog(ua, from, (isPX ? to : null), null, true , timestamp);
            Connection conn = call.getEarliestConnection();

            conn.setCallerInfo(info);
            call.setState(Call.State.DISCONNECTED);
            conn.log(call.base);
            conn.setInitialTime(0L);

            PushCallManager.clearCurrentCallerInfo();
        }
    }

    /**
     * Values compared with docked when picking a dock home activity.
     */
    static final int EXTRA_DOCK_STATE_DESK = 1;
    static final int EXTRA_DOCK_STATE_CAR = 2;

    /**
     * Handles a "GPB@" message, whose text after the prefix is the phonebook URL. When AlriNor use
     * is forced, a sync broadcast carries the URL. With PBX shared contacts the contacts are
     * fetched directly. Otherwise, when not forced, a toast may say no sync happens, limited to
     * foreground use if so configured.
     */
    public static void getPhoneBook(String line)
    {
        if (line != null && line.startsWith("GPB@"))
        {
            final String STRPREFIX = "GPB@";
            String url = line.substring(STRPREFIX.length());

            if (PhoneLookupUtils.AlriNor.forcedUse())
            {
                final String ACTION_SYNC_PBX_CONTACTS = "jp.dranorel.sipua.intent.action.SYNC_PBX_CONTACTS";
                final String URL_EXTRA = "uri";

                Intent intent = new Intent(ACTION_SYNC_PBX_CONTACTS);
                intent.putExtra(URL_EXTRA, url);
                if (android.os.Build.VERSION.SDK_INT > 11)
                {
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                }
                mContext.sendBroadcast(intent);
            }

            if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.PBX))
            {
                AlriNorIntentService.getPBXContacts(url);
            }
            else if (!PhoneLookupUtils.AlriNor.forcedUse())
            {
                if (MotSettings.SharedContact.isShowPBXSyncMessage() && (!MotSettings.SharedContact.isShowPBXSyncMessageOnlyActive() || DranoRelApp.checkInForeground()))
                {
                    DranoRelApp.showToast(
                        mContext.getString(R.string.msg_pbxcontact_no_sync, DranoRelApp.getAppName()), Toast.LENGTH_LONG);
                }
            }
        }
    }
 
    /**
     * Each alarm type has one PendingIntent: its ordinal is the request code and its name the
     * intent type, with FLAG_UPDATE_CURRENT. Cancelling it first makes every call replace the
     * previous alarm, and sec at or below zero, or a started hangup, leaves it cancelled. WAKEUP
     * uses an alarm clock on wall time; the other types use elapsed time. Without exact-alarm
     * permission on API 31 and later, inexact calls are used. Example: sec 30 fires 30000 ms from
     * now.
     */
    public static void sendAlarm(AlarmReceiver.AlarmType type, long sec) {
      Context context = DranoRelApp.getInstance();
      Intent intent = new Intent(context, AlarmReceiver.class);

      intent.setType(type.toString());

      intent.putExtra("alarmType", type.ordinal());
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
    		  context, type.ordinal(), intent,
              PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      mgr.cancel(pendingIntent);

      if (sec > 0 && !DranoRelApp.isHangupStarted())
      {
          long alarmTimeMs;
          switch (type)
          {
              case WAKEUP:
                  if (android.os.Build.VERSION.SDK_INT >= 31 && !mgr.canScheduleExactAlarms())
                  {
                      mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + sec * 1000, pendingIntent);
                  }
                  else
                  {
                      mgr.setAlarmClock(new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + sec * 1000, pendingIntent), pendingIntent);
                  }
                  break;
              default:
                  alarmTimeMs = SystemClock.elapsedRealtime() + sec * 1000;

                  if (android.os.Build.VERSION.SDK_INT >= 31 && !mgr.canScheduleExactAlarms())
                  {
                      // Unlike the other types, WIFI_DISCONNECT_ALERT is not allowed to fire while
                      // the device is idle.
                      if (type == AlarmReceiver.AlarmType.WIFI_DISCONNECT_ALERT)
                          mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeMs, pendingIntent);
                      else
                          mgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeMs, pendingIntent);
                  }
                  else
                  {
                      if (type == AlarmReceiver.AlarmType.WIFI_DISCONNECT_ALERT)
                          mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeMs, pendingIntent);
                      else
                          mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeMs, pendingIntent);
                  }
                  break;
          }
      }
    }
    
    /**
     * After this, the next reRegister call schedules its alarm whatever the old expiry was.
     */
    public static void clearRegisterExpireTime(){
    	expire_time = 0;
    }

    public static void reRegister(int sec) {
        reRegister(sec, false);
    }
    /**
     * Unless forced, this needs an engine with a network connection that accepts incoming calls,
     * push calling off, and a current UA. sec 0 clears the expiry and cancels the alarm. Otherwise
     * only an earlier expiry is accepted: with 100 s pending, a 300 s request is ignored and a 60
     * s one replaces it. The alarm fires at half the period, for example 150 s for 300.
     */
    public static void reRegister(int sec, boolean isForcedPhoneType)
    {
        if (!isForcedPhoneType)
        {
            SipdroidEngine eng = engine();
            if (eng == null || !eng.isNetConn() || !SipdroidEngine.isAcceptIncomingCall())
            {
                return;
            }

            if (SipdroidEngine.isPushCallEnabled)
            {
                return;
            }
            if (CallConnectionManager.getCurrentUa() == null)
            {
                LogUtils.put("SIP", "******* no valid account. reRegister finished.");
                return;
            }
        }

        if (sec == 0)
        {
            expire_time = 0;
        }
        else
        {
            long time = sec * 1000 + SystemClock.elapsedRealtime();
            if (expire_time == 0 || time <= expire_time)
            {
                expire_time = time;
            }
            else
            {
                return;
            }
        }

        sendAlarm(AlarmReceiver.AlarmType.EXPIRE, sec/2);
    }

    /**
     * The alarm fires at half the subscribe period. A period of zero or less schedules nothing and
     * leaves any existing alarm in place.
     */
    public static void setReSubscribeTimer() {
        int sec = MotSettings.Phone.getSubscribePeriod();
        if (sec > 0) {
            sendAlarm(AlarmReceiver.AlarmType.SUBSCRIBE, sec/2);
        }
    }

	/**
	 * Unlike reRegister and setReSubscribeTimer, the options expiry is passed to sendAlarm without
	 * halving.
	 */
	public static void reOption() {

		SipdroidEngine eng = engine();
		if (eng == null || !eng.isNetConn())
			return;

		if (SipdroidEngine.isPushCallEnabled)
	        return;

		if (eng.getOptionExp() > 0)
			sendAlarm(AlarmReceiver.AlarmType.OPTIONS, eng.getOptionExp());
	}

    /**
     * Does nothing while the phone is off. The reason for a failed check is logged: push
     * unavailable, no engine or network, or an empty token. The token is saved before the mode is
     * checked. With push incoming calls enabled it is sent to the server; otherwise unregisterGCM
     * sends "unregister" and clears it.
     */
    public static void registerGCM(String data){
    	if (!MotSettings.Phone.isOn()) {
            LogUtils.put( "SIP", "App is not 'on' status.");
            return;
        }
    	
        String msg = null;
		SipdroidEngine eng = engine();

        if (!DranoRelApp.isAvailablePushMessage())
        {
            msg = "App is not available PUSH msg.";
        }
		else if (eng == null || !eng.isNetConn())
	    {
            msg = "Engine isNetConn() = false";
	    }
        else if (TextUtils.isEmpty(data))
        {
            msg = "invalid PUSH token: [" + data + "]";
        }
        if (!TextUtils.isEmpty(msg))
        {
            LogUtils.put( "SIP", msg);
            return;
        }
        MotSettings.setPushToken(data);
        if (MotSettings.Phone.usePushIncomingCall())
        {
            eng.option_gcm(data);
        }
        else
        {
            unregisterGCM();
        }
    }
    public static void unregisterGCM()
    {
        unregisterGCM(MotSettings.getPushToken());
    }
    /**
     * The token is stored first. If the phone is off, offline or has no engine, it stays stored;
     * otherwise "unregister" is sent and the stored token emptied.
     */
    private static void unregisterGCM(String tokenid)
    {
        MotSettings.setPushToken(tokenid);

    	SipdroidEngine eng = engine();
    	if (!MotSettings.Phone.isOn() || !NetworkMonitor.hasNetworkConnection() || (eng == null)) {
    		return;
        }

        eng.option_gcm("unregister");
        MotSettings.setPushToken("");    
    }

    public static void registerChatUserInfo()
    {
    	if (!MotSettings.Phone.isOn() || !NetworkMonitor.hasNetworkConnection())
    		return;
   	
		SipdroidEngine eng = engine();
      	if (eng == null) {
    		return;
    	}

		eng.option_chatUserInfo();
    }
    
    /**
     * NEW_TASK is needed because mContext is the application context, not an activity.
     */
    static Intent createIntent(Class<?> cls) {
        Intent intent = new Intent();
        intent.setClass(mContext, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
    
    /**
     * Returns null when not docked in a car or desk dock. It also returns null when the dock
     * category resolves to no activity, or to one whose metadata does not set METADATA_DOCK_HOME.
     * Otherwise the intent is pinned to the resolved component.
     */
    static Intent createHomeDockIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
       if (docked == EXTRA_DOCK_STATE_CAR)
            intent.addCategory(Intent.CATEGORY_CAR_DOCK);
        else if (docked == EXTRA_DOCK_STATE_DESK)
            intent.addCategory(Intent.CATEGORY_DESK_DOCK);
        else
            return null;

        ActivityInfo ai = intent.resolveActivityInfo(
                mContext.getPackageManager(), PackageManager.GET_META_DATA);
        if (ai == null)
            return null;
        Bundle meta = ai.metaData;
        if (meta == null || !meta.getBoolean(Intent.METADATA_DOCK_HOME))
            return null;
        intent.setClassName(ai.packageName, ai.name);
        return intent;
    }
   	
   	/**
   	 * Falls back to the generic home screen when no dock home applies.
   	 */
   	public static Intent createHomeIntent() {
        Intent intent = createHomeDockIntent();
        if (intent != null) return intent;
        intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        return intent;
    }

    static Intent createMWIIntent() {
        Intent intent;
        if (MWI_account != null)
            intent = new Intent(Intent.ACTION_CALL, Uri.parse(MWI_account));
        else
            intent = new Intent(Intent.ACTION_DIAL);
        return intent;
    }
    
    /**
     * Handles a push invite; messages without "to" or "pickup" are dropped. The tenant code comes
     * from the active UA for "to", but the UA used afterwards is the first enabled one among six
     * lines whose user name equals "to". Without such a UA the message is dropped. A cancelled
     * pickup logs a cancel, and a busy phone logs busy. Otherwise the invite is queued while
     * registering, or starts registration unless another push call is already ringing.
     */
    public static synchronized void popGCMMes(Bundle data) {
        if (data == null) {
            return;
        }
    	

        final String EXTRA_KEY_FROM = "fr";
        final String EXTRA_KEY_TO	= "to";
        final String EXTRA_KEY_PXUI = "pxui";
        final String EXTRA_KEY_PXEN = "pxen";
        final String EXTRA_KEY_PCPI = "pcpi";
        final String EXTRA_KEY_PICK = "pickup";
        final String EXTRA_KEY_SERVER = "server";

		String from = data.getString(EXTRA_KEY_FROM);
		String to = data.getString(EXTRA_KEY_TO);
        String pxuientext = data.getString(EXTRA_KEY_PXUI);
        String pxentext = data.getString(EXTRA_KEY_PXEN);
        boolean isPX = !TextUtils.isEmpty(pxuientext);
        String pcpiText = data.getString(EXTRA_KEY_PCPI);
        String pickupNo = data.getString(EXTRA_KEY_PICK);
        String server = data.getString(EXTRA_KEY_SERVER);
        String timestampStr = data.getString("timestamp");

		if ( (TextUtils.isEmpty(to)) || (TextUtils.isEmpty(pickupNo)) )
		{
			return;
		}
		SipdroidEngine eng = engine();
		if (eng == null)
		{
			return;
		}
        UserAgentProfile profile = null;
        UserAgent ua = eng.getActiveUa(to);
        if( ua != null) {
            profile = ua.getUaProfile();
        }
        String tenantCode = (profile == null) ? null : profile.tenantCode;

        {
            boolean findTo = false;
            int lineIdx = 0;
            final int MAXCOUNT = 6;
            for (; lineIdx < MAXCOUNT; lineIdx++)
            {
                ua = eng.getUserAgent(lineIdx);
                profile = (ua != null) ? ua.getUaProfile() : null;

                if (profile != null && profile.isEnabled())
                {
                    if (to.equals(profile.username))
                    {
                        findTo = true;
                        break;
                    }
                }
            }

            if (!findTo)
            {
                LogUtils.put("SIP", "(PUSH)@@@@ No valid UA found. drop message : to = " + to + ", server=" + server);
                return;
            }

            // A push call for a known account turns the phone on if it was off.
            if (!MotSettings.Phone.isOn())
            {
                DranoRelApp.setOn(true);
            }
        }

        LogUtils.put("SIP", "(PUSH)>>>>>>>>>>>>> receive: " + from + " => " + to + "(server=" + server + "), progressState= " + PushCallManager.getProgressState() + ", timestamp="+ timestampStr
			+ ", pickupNum=" + pickupNo + "(state: " + PushCallManager.getPickupState(pickupNo)
            + "), callStat=" + CallConnectionManager.getMotCallUaState() + "/" +  CallConnectionManager.getTransceiverUaState()
            + ", listener_gcm=" + listener_gcmincall + ", pstnState=" + ReceiverJobService.getPstnState()
            + "... isAcceptIncoming? " + SipdroidEngine.isAcceptIncomingCall());
        String caller = removeTenantCode(from, tenantCode);

        CallerInfo info = null;
        // A display name from PX headers is used as PBX-sourced caller info for the logs and for
        // the screen.
        if (!TextUtils.isEmpty(pxuientext) || !TextUtils.isEmpty(pxentext))
        {
            Pair<String, String> nameInfo = CallScreen.getPxHeadersInfo(caller, tenantCode, pxuientext, pxentext);
            if (!TextUtils.isEmpty(nameInfo.first))
            {
                info = new CallerInfo(caller, nameInfo.first, null, null, false, PhoneLookupUtils.InfoSource.PBX_CTI);
            }
        }

        // ua is non-null here, because the loop above returned unless it found a UA.
        if (!ua.isForTransceiver())
        {
            PushCallManager.sendIncomingCallLogToPhoneAppli(pickupNo, caller, to, pcpiText, isPX);
        }


		// cancelGCMMes may arrive before the invite. It marks the pickup cancelled and stores the
		// answerer, which this branch logs.
		if (PushCallManager.isPickupStateCanceled(pickupNo))
		{
            LogUtils.put("SIP", "(PUSH)[" + pickupNo + "] PUSH call already canceled. ---------------------");
            PushCallManager.saveCancelCallLogAsync(ua, pickupNo, caller, pcpiText,
                    removeTenantCode(PushCallManager.getPickupAnswerNum(pickupNo), tenantCode),
                    info, isPX);
            return;
		}

        final boolean isBusyInPhone = !ReceiverJobService.isPstnState(ReceiverJobService.PstnState.IDLE);
        final boolean isBusyinMOTcall = ua.isForTransceiver() ? !CallConnectionManager.isTransceiverUaState(UserAgent.UA_STATE_IDLE)
                : !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE);

        if (isBusyinMOTcall || isBusyInPhone)
        {
            LogUtils.put("SIP", "(PUSH)[" + pickupNo + "] other call in use. (cell phone: " + ReceiverJobService.getPstnState()
                + " / MOTcall: " + CallConnectionManager.getMotCallUaState() + " / INTERCOM: " + CallConnectionManager.getTransceiverUaState() + ") (save BUSY log)---------------------");
            PushCallManager.saveBusyCallLogAsync(ua, pickupNo, caller, pcpiText, info, isPX);
            return;
        }

        PushCallManager.ProgressState progressState = PushCallManager.getProgressState();
        LogUtils.put("SIP", "(PUSH)[" + pickupNo + "] ******* Progress=" + progressState);
        switch (progressState)
        {
            case REGISTERING:
                // A false result means registration for this account already finished, so the
                // invite can no longer be joined and is logged as busy.
                boolean added = PushCallManager.addPushCallInfo(to, data);
                PushCallManager.setPickupStateInvite(pickupNo);
                if (added)
                {
                    LogUtils.put("SIP", "(PUSH)@@@@ REGISTER already starting... add to PushCallInfo list: to=" + to + ", data=" + data);
                }
                else
                {
                    LogUtils.put("SIP", "(PUSH)[" + pickupNo + "] REGISTER for the UA(" + to + ") is already finished. (save BUSY log)---------------------");
                    PushCallManager.saveBusyCallLogAsync(ua, pickupNo, caller, pcpiText, info, isPX);
                }
                break;

            default:
                if (PushCallManager.isMotCallIncomingState() || PushCallManager.isTransceiverIncomingState())
                {
                    // A repeat of the pickup already being shown is ignored without a log. A
                    // different pickup is logged as busy.
                    final boolean sameNum = pickupNo.equals(PushCallManager.getCurrentPickupNum());
                    LogUtils.put("SIP","(PUSH)[" + pickupNo + "] other PUSH call starts to make a screen. [currentCall=" +
                                     PushCallManager.getCurrentPickupNum() + "] (save BUSY log? " + !sameNum + ")---------------------");
                    if (!sameNum)
                    {
                        PushCallManager.saveBusyCallLogAsync(ua, pickupNo, caller, pcpiText, info, isPX);
                    }
                }
                else
                {
                    PushCallManager.setCurrentCallerInfo(info);
                    PushCallManager.addPushCallInfo(to, data);
                    PushCallManager.setPickupStateInvite(pickupNo);
                    PushCallManager.startRegister();
                }
                break;
        }
    }

    /**
     * Handles a push cancel. The pickup is marked cancelled and the "reason" value stored as its
     * answerer number, so a later invite for it is logged as cancelled. The cancel is logged when
     * rejected calls are saved or the call would have been accepted. Only when it matches the
     * current pickup are the screen, notification, progress state, Bluetooth and other apps
     * updated.
     */
    public static synchronized void cancelGCMMes(Bundle data) {
        if (data == null) {
            return;
        }
        
		final String EXTRA_KEY_FROM = "fr";
		final String EXTRA_KEY_TO	= "to";
		final String EXTRA_KEY_PICK = "pickup";
        final String EXTRA_KEY_REASON = "reason";
		final String EXTRA_KEY_PXUI = "pxui";
		final String EXTRA_KEY_PCPI = "pcpi";

        SipdroidEngine eng = engine();
        if (eng == null) {
            return;
        }



		String from = data.getString(EXTRA_KEY_FROM);
		String to = data.getString(EXTRA_KEY_TO);
        String pickupNum = data.getString(EXTRA_KEY_PICK);
        String reason = data.getString(EXTRA_KEY_REASON);

		if ((TextUtils.isEmpty(to)) || 	(TextUtils.isEmpty(pickupNum)) )
		{
			return;
		}

        boolean currentPickup = pickupNum.equals(PushCallManager.getCurrentPickupNum());

		LogUtils.put("SIP", "(PUSH)Receiver CANCEL msg. [" + pickupNum + "] (pickup state= " + PushCallManager.getPickupState(pickupNum)
            + ") current=" + PushCallManager.getCurrentPickupNum() + "(" + (currentPickup?"match":"no match") + ") ---------------");

        PushCallManager.setPickupStateCancel(pickupNum);
        PushCallManager.setPickupAnswerNum(pickupNum, reason);
        boolean isPX = !TextUtils.isEmpty(data.getString(EXTRA_KEY_PXUI));
        String pcpiText = data.getString(EXTRA_KEY_PCPI);

        UserAgentProfile profile = null;
        String tenant = null;
        String id = null;
        UserAgent ua = eng.getActiveUa(to);
        if (ua != null) {
            profile = ua.getUaProfile();
        }
        if (profile != null) {
            tenant = profile.tenantCode;
            id = profile.username;
        }
        if (MotSettings.Phone.isSaveRejectedLog()
          || SipdroidEngine.isAcceptIncomingCall(from, pcpiText, isPX, profile))
        {
            CallerInfo cache = PushCallManager.getCurrentCallerInfo(from);
            PushCallManager.saveCancelCallLogAsync(ua, pickupNum, removeTenantCode(from, tenant), pcpiText, removeTenantCode(reason, tenant), cache, isPX);
        }

        if (currentPickup)
        {
			LogUtils.put("SIP","(PUSH) closing InCallGCM.... listener_gcm="
                    + (listener_gcmincall == null ? false : true) + " ------- use Notification? "
                    + GlobalParam.useIncomingNotification());


			LocalBroadcastReceiver.sendEndCallIntent();
            // The current push call is cleared only while this UA is idle, so a call that has been
            // answered keeps its data.
            if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE)) {
                PushCallManager.clearCurrentCall();
            }
		
            if (PushCallManager.getProgressState() == PushCallManager.ProgressState.START_ACTIVITY)
            {
                PushCallManager.setProgressState(PushCallManager.ProgressState.IDLE);
            }

            NotificationHandler.cancelIncomingCall(ua);

            broadcastCallStateChanged(CallState.IDLE, null);
            boolean btForceMode = MotSettings.Phone.isForceBTSco();
            if (isBluetoothAvailable() && !btForceMode) {                    
                bluetoothEnabled(false);
            }
            LogUtils.put("SIP", "---------- send MOTCALL_STAT_CHANGED to other App(PUSH cancel). ");
            Intent intentCallStat = new Intent(ACTION_MOTCALL_STAT_CHANGED);
            intentCallStat.putExtra("state", 0);
            intentCallStat.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // Other apps get state 0. The callee is the called party ID for PX calls that have
            // one, and otherwise the account user name.
            String clientNo = (isPX && !TextUtils.isEmpty(pcpiText)) ? pcpiText : id;
            intentCallStat.putExtra(EXTRA_CALLER, from);
            intentCallStat.putExtra(EXTRA_CALLEE, clientNo);
            mContext.sendBroadcast(intentCallStat);
		}
    }

    /**
     * Refreshes the MOT call's progress notification before opening the in-call screen.
     */
    public static void moveToMotInCallScreen() {

    	String sNumber = PushCallManager.getCurrentPickupNum();

        LogUtils.put("SIP", "....... moveToMotInCallScreen(" + "callStat=" + CallConnectionManager.getMotCallUaState()
            + ", Push.pickup: " + sNumber + "/" + PushCallManager.getPickupState(sNumber) + ")");

        NotificationHandler.updateCallProgressNotification(CallConnectionManager.getMotCallUa());

        mContext.startActivity(createIntent(Activity2.class));
    }
    /**
     * Opens the video view only during a connected MOT call, disabling call cancel first.
     */
    public static void moveMovieView(Context context) {
    	if(CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) {
            DranoRelApp.showCustomToast(R.string.connecting_to_camera, Toast.LENGTH_LONG);
            setEnabledCallCancel(false);
    		context.startActivity(createIntent(FFMpegPlayerActivity.class));
    	}
    }
    
    /**
     * Line indexes read by isMotCallAccountRegisterSucceed. The secondary index stays -1 until
     * set.
     */
    private static int activeIdx = 1;
    private static int activeIdx_2 = -1;
    public static void setActiveIndex(int idx){
    	activeIdx = idx;
    }
    public static void setActiveIndex_2nd(int idx)
    {
    	activeIdx_2 = idx;
    }
    

    public static int getActiveIndex(){
    	return activeIdx;
    }
    public static int getActiveIndex_2nd() {
    	return activeIdx_2;
    }

    /**
     * A display name built from PX headers replaces the connection's address and clears the
     * pending push caller number. The idle branch of onState then logs that name instead of the
     * push number. ua must be non-null.
     */
    public static void updateCallerInfo(
            UserAgent ua, String number, String pxuserinfo, String pxextname, String pxcalledpartyid, boolean isIncomingCall)
    {
        LocalBroadcastReceiver.sendPXInfoReceivedIntent(number, pxuserinfo, pxextname, pxcalledpartyid);

        Connection conn = CallConnectionManager.getCallConn(ua);

        UserAgentProfile profile = ua.getUaProfile();

        String finalName = CallScreen.getPxHeadersInfo(number,
                (profile == null) ? null : profile.tenantCode, pxuserinfo, pxextname).second;

        if (!TextUtils.isEmpty(finalName))
        {
            conn.setAddress(finalName, finalName);
            PushCallManager.setCurrentCallerNum(null);
        }
        if (isIncomingCall) {
            conn.setIncoming(true);
        }
        if (!TextUtils.isEmpty(pxcalledpartyid)){
        	conn.setArrivalNumber(Utility.getNumberFromSipUri(pxcalledpartyid));
        }
        CallConnectionManager.setCallConn(ua, conn);
    }


    public static void setEnabledCallCancel(boolean enabled)
    {
        if (listener_incall != null) {
            listener_incall.setEnabledCancelCall(enabled);
        }
    }

    /**
     * Parses a park notification such as "sip:<parkPrefix>701@host:confirmed" into park number
     * "701" with status 1; "terminated" gives 0. Asterisks in the prefix are escaped for the
     * regex. Only the first non-line key with that park number is updated, and listeners get the
     * key as a 1-based number.
     */
    public static void doPark(String message) {
    	LogUtils.put("SIP","---- doPark: " + message);
    	Pattern ringPat = Pattern.compile("sip:" + SipdroidEngine.parkPrefix.replaceAll("\\*", "\\\\*") + "(.+)@.*?:(confirmed|terminated)");
    	Matcher m = ringPat.matcher(message);
    	if (m.matches()) {
    		String pno = m.group(1);
    		int st;
    		if (m.group(2).equals("terminated")) {
    			st = 0;
    		} else {
    			st = 1;
    		}
    		for (int i = 0; i < GlobalParam.KEY_COUNT; i++)
            {
                if (!MotSettings.Phone.LineKey.isType_Line(i) && pno.equals(MotSettings.Phone.LineKey.getParkKeyNo(i)))
                {
                    LogUtils.put("SIP","..... parkKey#" + i + ", status=" + st
                        + ". setPark()::: Main=" + listener_main + " / incall=" + listener_incall);
                    if (listener_main != null)
                    {
                        listener_main.setPark(i + 1, st);
                    }
                    if (listener_incall != null)
                    {
                        listener_incall.setPark(i + 1, st);
                    }
                    break;
                }
            }
    	}
    }

    public static void reloadAcc()
    {
        LocalBroadcastReceiver.sendRegisterChangeIntent();
    }
    public static void lockOff() {
        if (listener_main != null) {
            listener_main.lockOff();
        }
        if (listener_incall != null) {
            listener_incall.lockOff();
        }
        if (listener_gcmincall != null) {
        	listener_gcmincall.lockOff();
        }
    }
    /**
     * Passes the park number string straight to the main and in-call listeners.
     */
    public static void setLineKey( String pno, int st ){
        if (listener_main != null) {
            listener_main.setPark(pno, st);
        }
        if (listener_incall != null) {
            listener_incall.setPark(pno, st);
        }
    }
    public static void ccTransferBtnState()
    {
        if (listener_incall != null)
        {
            listener_incall.setTransferButton(CallConnectionManager.getMotCallUaState());
        }
    }

	public static void showVolume(int newvol) {
        if (listener_incall != null) {
            listener_incall.showVolume(newvol);
        }
    }

	/**
	 * Docked (docked above 0) with no headset (headset at or below 0) gives MODE_NORMAL, for
	 * example docked 2 and headset 0. Any other combination, including the -1 start values, gives
	 * MODE_IN_CALL.
	 */
	public static int speakermode() {
		if(docked > 0 && headset <= 0) {
			return AudioManager.MODE_NORMAL;
		} else {
			return AudioManager.MODE_IN_CALL;
		}
	}

    /**
     * Requires a non-null bluetoothWrapper; callers in this class check isBluetoothAvailable
     * first. Turning off sets bt_force_off and status 0. Turning on enables the adapter, switches
     * the link on, sets isBTConnected and status 9. The link call depends on bluetoothConType.
     */
    public static void bluetoothEnabled(boolean value)
    {
        String log    = bluetoothWrapper.getStatusString();
        boolean conType = bluetoothConType;

        LogUtils.put("BT","@@@ bluetoothEnabled(" + value + ") now status=" + log + ", bluetoothConType=" + conType);

        if (!value)
        {
            bt_force_off = true;
            if (conType) {
                bluetoothWrapper.setBluetoothOn(false);
            }else {
                bluetoothWrapper.setBluetoothOn2(false);
            }
            setBluetoothStatus(0);
        }
        else
        {
            setBluetoothEnable(true);

            if (conType) {
                bluetoothWrapper.setBluetoothOn(true);
            }else {
                bluetoothWrapper.setBluetoothOn2(true);
            }
            isBTConnected = true;
            setBluetoothStatus(9);
        }
    }

    /**
     * Probes only when there is no wrapper yet or no connection recorded. An available adapter
     * sets the flag and status -1, restarting the wrapper first under force SCO. Whenever the
     * result is false, status 0 is set. Returns false at once when the phone function is absent.
     */
    public static boolean checkBluetooth()
    {
        if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE))
        {
            return false;
        }
        if (bluetoothWrapper == null || !isBTConnected)
        {
            if (bluetoothWrapper == null)
            {
                bluetoothWrapper = BluetoothWrapper.getInstance();
            }
            if (isBluetoothSupported() && isBluetoothAvailable())
            {
                if (MotSettings.Phone.isForceBTSco())
                {
                    restartBluetooth();
                }
                isBTConnected = true;
                setBluetoothStatus(-1);
            }
            else
            {
                isBTConnected = false;
            }
        }
        if (!isBTConnected)
        {
            setBluetoothStatus(0);
        }
        return isBTConnected;
    }

	/**
	 * Converts the scan level in dBm with round((level + 113) / 2); for example -73 gives 20. A
	 * null result gives 0.
	 */
	int asu(ScanResult r) {
		if (r == null) {
			return 0;
		}
		return Math.round((r.level + 113.0F) / 2.0F);
	}



    /**
     * Every intent is passed to the local broadcast manager before the on check, so in-app
     * listeners get it even while the phone is off. Once that check passes, only LOCALE_CHANGED
     * gets through while off. ACTION_GET_SETTINGS is answered here; every other action goes to
     * ReceiverJobService.
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        if (mContext == null)
        {
            mContext = DranoRelApp.getInstance();
        }

        final String action = intent.getAction();

        final Bundle bundle = intent.getExtras();

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        if (bundle != null)
        {
            for (String key : bundle.keySet())
            {
                sb.append(key).append("=").append(bundle.get(key)).append(",");
            }
        }
        // Drops the trailing comma, so extras a and b read "[a=1,b=2]". With no extras only "["
        // was appended, so nothing is dropped and the result is "[]".
        if (sb.length() > 1)
        {
            sb.setLength(sb.length() - 1);
        }
        sb.append("]");

        // volume changes are only logged for the ring stream
        boolean bt = !(ACTION_VOLUME_CHANGED.equals(action)
                     && (intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1) != AudioManager.STREAM_RING));

        if (bt)
        {

            LogUtils.put("SIP", "<<<<< Receiver.onReceive(): " + action + ", extras: " + sb.toString()
                   + ", wlan=" + NetworkMonitor.isWLanOn() + "(wifi_state:" + NetworkMonitor.getWiFiConnState() + ")"
                   + ", mobile=" + NetworkMonitor.is3gOn() + "(3g_state:" + NetworkMonitor.getLTEConnState() + ")");
            LogUtils.put("BT", "<<<<< Receiver.onReceive(): " + action + ", extras: " + sb.toString()
                   + ", bluetoothAudioState="+getBluetoothAudioState()
                   + ". connType=" + bluetoothConType + ", isBTConnected? " + isBTConnected
                   + " , bluetoothWrapper:"  + ((bluetoothWrapper == null) ? "NULL"
                       : "available? " + bluetoothWrapper.isAvailable() + ", status=" + bluetoothWrapper.getStatusString()));
        }

        DranoRelApp.getLocalBroadcastManager().sendBroadcast(intent);

		if (!MotSettings.Phone.isOn() && (!"android.intent.action.LOCALE_CHANGED".equals(action))) {
            return;
		}

        if (action.equals(ACTION_GET_SETTINGS))
        {
            String extNum  = null;
            String tenant  = null;
            // Without a network connection, or without a successfully registered active register
            // agent, both values are returned as empty strings.
            if (NetworkMonitor.hasNetworkConnection())
            {
                SipdroidEngine eng = engine();
                RegisterAgent ra = (eng == null) ? null : eng.getAcviteRa();
                if (ra != null && ra.isRegisterSucceed())
                {
                    UserAgentProfile profile = ra.getUaProfile();
                    if (profile != null)
                    {
                        extNum = profile.username;
                        tenant = profile.tenantCode;
                    }
                }
            }
            if (extNum == null)
            {
            	extNum = "";
            }
            if (tenant == null)
            {
            	tenant = "";
            }
            // getResultExtras(true) creates the bundle if none exists and keeps extras added by
            // earlier receivers. The result reaches the sender only when it sent an ordered
            // broadcast.
            Bundle oldData = getResultExtras(true);
            oldData.putString(EXTRA_EXTNUM, extNum);
            oldData.putString(EXTRA_TENANTCODE, tenant);
            setResult(Activity.RESULT_OK, null, oldData);
        }
		else
		{
            ReceiverJobService.processIntent(intent);
        }
    }
}

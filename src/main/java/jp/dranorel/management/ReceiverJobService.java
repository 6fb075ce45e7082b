/*
 * Turns system and app broadcast intents into updates of static network, carrier-call and
 * Bluetooth state, and into SIP registration and call-control requests. processIntent dispatches
 * on the intent action. Its network branches run only when NetworkMonitor.USE_NETWORK_CALLBACK is
 * false, and they compare current and previous ConnState fields so that registration or
 * chk_net_disconnect runs mostly on transitions. The phone-state branches map the carrier call
 * state through PstnState to reject, hold or keep IP calls, and defer some of that work to a
 * main-looper Handler. Because the static fields persist between calls, each result depends on the
 * order in which broadcasts arrive. isFastWifi and isFastGSM probe the platform directly and cache
 * their answers in on_wlan and on_3g.
 */
package jp.dranorel.management;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import jp.garlerix.ExtAppUtils;
import jp.renvenor.service.AttendanceIntentService;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.CallUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.DranoRelIntentService;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.NetworkMonitor.ConnState;
import jp.dranorel.PackageUtils;
import jp.dranorel.R;
import jp.dranorel.activity.LocalBroadcastReceiver;
import jp.dranorel.management.NotificationHandler.RegisterStatus;
import jp.dranorel.media.JAudioLauncherWebrtc;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.RegisterAgentAdapter;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.SipdroidEngine.ConnMode;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.CallControlService;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.StandbyScreenActivity;
import jp.weltenex.JabraBPManager;
import jp.weltenex.TransceiverUtils;

import org.dratevan.sip.address.NameAddress;

/**
 * Every field, method and nested type here is static, so the tracked state is shared by all
 * callers for the life of the process.
 */
public class ReceiverJobService {
    private static final String TAG = "ReceiverJobService";
    /**
     * Message codes handled by mHandler: MSG_SCAN starts a Wi-Fi scan, MSG_HOLD toggles
     * carrier-side hold, and MSG_HANGUP rejects the current or push-pending incoming IP call. Only
     * their distinctness matters.
     */
    private static final int MSG_SCAN = 1;
    private static final int MSG_HOLD = 3;
    private static final int MSG_HANGUP = 4;

    /**
     * Cached verdicts from the last isFastWifi or isFastGSM probe, or from a CONNECTIVITY_CHANGE
     * broadcast. isWlanOn and is3gOn return them without re-probing, and on_3g is also used to
     * resync data_3g_state when Wi-Fi drops on some phone types.
     */
    private static boolean on_wlan, on_3g;
    /**
     * Each current/old pair is compared inside processIntent so that registration and disconnect
     * checks mostly fire only on a change. The old value is overwritten with the current one at
     * the end of the branch.
     */
    private static ConnState data_3g_state = ConnState.DISCONNECTED, old_3g_state = ConnState.DISCONNECTED,
            wifi_state = ConnState.DISCONNECTED, old_wifi_state = ConnState.DISCONNECTED;
    /**
     * Set when a carrier call rings during an IP call that is kept. Cleared when SCO audio starts
     * connecting. When SCO audio then drops during a call, this flag selects reinitialising the
     * ringback player instead of rejecting the IP call.
     */
    private static boolean bt_pstn_incoming = false;
    /**
     * pstn_time is an elapsedRealtime stamp refreshed on every phone-state broadcast. errreg_time
     * throttles repeated 3G re-registration in the ANY_DATA_STATE branch. Both start at 0.
     */
    private static long pstn_time, errreg_time;
    /**
     * Matched against NetworkInfo.State names to detect a suspended mobile connection, and used as
     * a log label.
     */
    private static final String NET_SUSPENDED = "SUSPENDED";
    public static final String ACTION_ANY_DATA_STATE_CHANGED = "android.intent.action.ANY_DATA_STATE";

    public static boolean isWlanOn() {
        return on_wlan;
    }

    public static boolean is3gOn() {
        return on_3g;
    }

    /**
     * Compares against the cached wifi_state, not against a fresh platform query.
     */
    public static boolean isWiFiConnState(ConnState state) {
        return (wifi_state == state);
    }

    public static ConnState getWiFiConnState() {
        return wifi_state;
    }

    /**
     * Reads this class's data_3g_state, which can differ from NetworkMonitor's LTE state that
     * chk_net_disconnect uses.
     */
    public static boolean isLteConnState(ConnState state) {
        return (data_3g_state == state);
    }

    public static ConnState getLteConnState() {
        return data_3g_state;
    }

    /**
     * Queries TelephonyManager on every call rather than using cached state. Unknown call-state
     * codes map to IDLE.
     */
    public static PstnState getPstnState() {
        final TelephonyManager tm = (TelephonyManager) DranoRelApp.getSystemServiceInstance(Context.TELEPHONY_SERVICE);
        return PstnState.fromTelephonyState(tm.getCallState());
    }

    public static boolean isPstnState(PstnState state) {
        return getPstnState() == state;
    }

    public static void setPstnIncomingWithBT(boolean isIncoming) {
        bt_pstn_incoming = isIncoming;
    }

    /**
     * processIntent overwrites this value on every PHONE_STATE broadcast, so a value set here
     * lasts only until the next one.
     */
    public static void setPstnStartTime(long time) {
        pstn_time = time;
    }

    public static long getPstnStartTime() {
        return pstn_time;
    }

    /**
     * True when Build.MODEL contains any of the four listed model strings. When SCO audio drops
     * during an incoming call, setBluetoothOn2 receives the negation of this flag.
     */
    private static final boolean bluetoothOffHookType = Build.MODEL.contains("SC-03D") ||
            Build.MODEL.contains("SC-02C") || Build.MODEL.contains("SC-02E") ||
            Build.MODEL.contains("P-03E");

    /*
     * WiFi connection check
     */
    public static boolean isFastWifi(boolean flgOffChk) {
        // With the network callback enabled, the probe is skipped and false is returned, leaving
        // on_wlan untouched. Otherwise usability is decided from WifiManager and cached in
        // on_wlan. Passing flgOffChk as true forces the full supplicant check even on the phone
        // types that would otherwise answer from cached state.
        if (!NetworkMonitor.USE_NETWORK_CALLBACK) {
            final String METHOD_NAME = "isFastWifi";
            // For this phone type, the cached value is the answer; the CONNECTIVITY_CHANGE branch
            // sets it directly from the broadcast's NetworkInfo.
            if (GlobalParam.isPhoneType(GlobalParam.TYPE_SH_M06)) {
                return on_wlan;
            }

            LogUtils.put("SIP", "######" + METHOD_NAME + "(): before... on_wlan=" +on_wlan +
                    ", wifi_state=" + wifi_state);
            final Context context = DranoRelApp.getInstance().getApplicationContext();
            final WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            // This first WifiInfo lookup only feeds the log. The decision below repeats the
            // enabled and info checks.
            if (wfm != null && wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                final WifiInfo winfo = wfm.getConnectionInfo();
                if (winfo != null) {
                    LogUtils.put("SIP", "######## wifiInfo: WiFiState=" + wfm.getWifiState() +
                            ", IP=" + winfo.getIpAddress() + ", supplicantStat=" +
                            winfo.getSupplicantState() +
                            "(detailed: " + WifiInfo.getDetailedStateOf(winfo.getSupplicantState()) +
                            ")  ssid=" + winfo.getSSID() + ", bssid=" + winfo.getBSSID());
                }
            }

            // On these three phone types, a call with flgOffChk false trusts wifi_state as
            // maintained by the broadcast branches instead of the supplicant state.
            if (GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5) ||
                    GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5COMPACT) ||
                    GlobalParam.isPhoneType(GlobalParam.TYPE_SH03G)) {
                /* 強制登録を行う場合、WiFiのON/OFFチェックは無視する */
                if (!flgOffChk) {
                    on_wlan = isWiFiConnState(ConnState.CONNECTED);
                    return on_wlan;
                }
            }

            if (wfm != null && wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                final WifiInfo winfo = wfm.getConnectionInfo();
                if (winfo != null) {
                    // The supplicant state is mapped to a DetailedState so that CONNECTING can be
                    // told apart from address acquisition and full connection.
                    DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
                    // A supplicant in CONNECTING returns at once. The listed phone types (one only
                    // on API 23+) report it as not usable, and every other type reports it as
                    // usable.
                    if (dstate == DetailedState.CONNECTING) {
                        if (GlobalParam.isPhoneType(GlobalParam.TYPE_SH03G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_SH04G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_KYV35) ||
                                (GlobalParam.isPhoneType(GlobalParam.TYPE_ZENFONE3) &&
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                            /* during a network connection via Wi-Fi access point. */
                            on_wlan = false;
                        } else {
                            on_wlan = true;
                        }
                        return on_wlan;
                    } else {
                        // Requires a non-zero IP address together with OBTAINING_IPADDR or
                        // CONNECTED. For example, CONNECTED with address 0 falls through and
                        // yields false.
                        if (winfo.getIpAddress() != 0 &&
                                (dstate == DetailedState.OBTAINING_IPADDR ||
                                        dstate == DetailedState.CONNECTED)) {
                            // An address already present during OBTAINING_IPADDR counts as
                            // connected, and wifi_state is promoted so that later
                            // isWiFiConnState(CONNECTED) checks agree.
                            if (dstate == DetailedState.OBTAINING_IPADDR) {
                                wifi_state = ConnState.CONNECTED;
                            }

                            on_wlan = true;
                            return true;
                        }
                    }
                }
            }

            // Reached when Wi-Fi is disabled, WifiManager or WifiInfo is null, or the supplicant
            // state is not accepted; the cache is cleared.
            on_wlan = false;
        }

        return false;
    }

    /* 3G connection check
     */
    public static boolean isFastGSM() {
        // Same callback guard as isFastWifi. Otherwise this decides whether mobile data is up.
        // Listed phone types on API 21+ use NetworkInfo for TYPE_MOBILE, other types use
        // TelephonyManager, and WiMAX is checked last when enabled. The answer is cached in on_3g.
        if (!NetworkMonitor.USE_NETWORK_CALLBACK) {
            final Context context = DranoRelApp.getInstance().getApplicationContext();
            ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Fetched on every path for logging, but it only decides the outcome in the first
            // branch below.
            NetworkInfo ninfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            LogUtils.put("SIP", ">>>>>>>>>>>>> check 3G status by NetworkInfo(TYPE_MOBILE): " +
                    (ninfo == null ? "NULL" : ninfo.getDetailedState()));

            /* Android 5.0(API21)以降動作の対応 */
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
                    (GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S6) ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5) ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5_ACTIVE) ||
                     GlobalParam.isGalaxySeries() ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_SH03G) ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_SH04G) ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_502SH) ||
                     GlobalParam.isPhoneType(GlobalParam.TYPE_506SH) ||
                     (GlobalParam.isPhoneType(GlobalParam.TYPE_ZENFONE3) &&
                             Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))) {
                // Only CONNECTED counts. CONNECTING, SUSPENDED or a null NetworkInfo fall through
                // to the WiMAX check.
                if (ninfo != null && ninfo.getDetailedState().equals(DetailedState.CONNECTED)) {
                    on_3g = true;
                    return true;
                }
            } else {
                // Without READ_PHONE_STATE this returns early, skipping the WiMAX check and
                // leaving on_3g unchanged.
                if (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.put("SIP", "READ_PHONE_STATE not greanted");
                    return false;
                }

                final TelephonyManager telman = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telman != null) {
                    final int nettype = telman.getNetworkType();
                    LogUtils.put("SIP", ">>>>>>>>>>>>> check 3G status by TelephonyManager: " +
                            (telman == null ? "NULL" : ("(netType=" + nettype + "[" +
                                    telman.getNetworkOperatorName() + "]): stat=" +
                                    (telman.getDataState() == TelephonyManager.DATA_CONNECTED ? "CONNECTED" :
                                    telman.getDataState() == TelephonyManager.DATA_CONNECTING ? "CONNECTING" :
                                    telman.getDataState() == TelephonyManager.DATA_SUSPENDED ? NET_SUSPENDED : "DISCONNECTED"))));

                    // With the platform codes GPRS 1, EDGE 2 and UMTS 3, this branch and the next
                    // accept any network type code, so in practice DATA_CONNECTED decides.
                    if (nettype == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        if (telman.getDataState() == TelephonyManager.DATA_CONNECTED) {
                            on_3g = true;
                            return true;
                        }
                    } else if (nettype >= TelephonyManager.NETWORK_TYPE_UMTS ||
                            nettype == TelephonyManager.NETWORK_TYPE_GPRS ||
                            nettype == TelephonyManager.NETWORK_TYPE_EDGE) {
                        if (telman.getDataState() == TelephonyManager.DATA_CONNECTED) {
                            on_3g = true;
                            return true;
                        }
                    }
                }
            }

            // WiMAX counts as mobile data. The state is compared by enum name.
            if (GlobalParam.isEnabledWimax()) {
                NetworkInfo mInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
                LogUtils.put("SIP", ">>>>>>>>>>>>> check 3G status (WiMax): " +
                        (mInfo == null ? "NULL" : mInfo.getDetailedState()));
                if (mInfo != null &&
                        mInfo.getDetailedState().name().equals(DetailedState.CONNECTED.name())) {
                    on_3g = true;
                    return true;
                }
            }

            // Cleared only after every check has failed. The permission early-return above leaves
            // the old value in place.
            on_3g = false;
        }

        return false;
    }

    /**
     * True while an IP call is not yet answered: the current UA is in a push-incoming state, its
     * sipcall flag is set, or either the MotCall or the transceiver UA is incoming, outgoing or in
     * early media. INCALL and HOLD do not count. The PHONE_STATE handling uses this to decide
     * whether the IP side must be hung up.
     */
    protected static boolean isBeforeCallEstablished() {
        final UserAgent ua = CallConnectionManager.getCurrentUa();
        if (PushCallManager.isIncomingState(ua) || (ua != null && ua.sipcall)) {
            return true;
        } else {
            // Both UA slots are checked in turn, and the first matching state returns true.
            final int[] uaState = {
                    CallConnectionManager.getMotCallUaState(),
                    CallConnectionManager.getTransceiverUaState(),
            };
            for (int i = 0; i < uaState.length; i++) {
                if (uaState[i] == UserAgent.UA_STATE_INCOMING_CALL ||
                    uaState[i] == UserAgent.UA_STATE_OUTGOING_CALL ||
                    uaState[i] == UserAgent.UA_STATE_EARLY_MEDIA) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * ネットワーク接続切断チェック
     * @return 切断状態の場合 true
     */
    public static boolean chk_net_disconnect() {
        // Uses NetworkMonitor's tracked states, not this class's fields. LTE DISCONNECTED or
        // SUSPENDED together with any Wi-Fi state other than CONNECTED counts as a disconnect. For
        // example, LTE SUSPENDED with Wi-Fi CONNECTING returns true.
        if ((NetworkMonitor.isLTEConnState(ConnState.DISCONNECTED)|| NetworkMonitor.isLTEConnState(ConnState.SUSPENDED)) &&
                (!NetworkMonitor.isWiFiConnState(ConnState.CONNECTED))) {
            // On a disconnect, the engine is marked offline, the Wi-Fi notification is updated,
            // and all three registration statuses are set to ERROR with the network-error text.
            Receiver.engine().setNetConn(false);
            NotificationHandler.notifyWifiDisconnected();

            LogUtils.put("SIP", "chk_net_disconnect(): disconnected. " +
                    "[notify: ERROR]");
            NotificationHandler.notifyRegisterStatus(RegisterStatus.ERROR, RegisterStatus.ERROR
                    ,RegisterStatus.ERROR, DranoRelApp.getInstance().getString(R.string.regfailed_neterr));
            return true;
        }

        return false;
    }

    /**
     * Called after a successful Wi-Fi registration and after mobile transitions. It reloads
     * accounts only when NetworkMonitor reports a connection.
     */
    public static void chk_update_available() {
        // ネットが切れている場合はここでは終了
        if(!NetworkMonitor.isNetConnected()) {
            return;
        }
        Receiver.reloadAcc();
    }

    /*
     * --------------------------------------------------------------
     * 画面ON/OFFやCall終了のBroadcast受信時に行う共通動作
     * --------------------------------------------------------------
     */
    public static void processIntent(Intent intent) {
        // The action is dereferenced directly, so callers must pass an intent with a non-null
        // action.
        final DranoRelApp app = DranoRelApp.getInstance();
        final String action = intent.getAction();
        // The engine and UA are captured once. Every branch, and the delayed answer runnable in
        // the SCO branch, works on this snapshot rather than looking them up again.
        SipdroidEngine engine = Receiver.engine();
        UserAgent ua = CallConnectionManager.getCurrentUa();

        // The network is marked available before registering so that the engine attempts it after
        // boot.
        if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            engine.setNetConn(true);
            engine.register();
        } else if(action.equals("android.intent.action.ACTION_SHUTDOWN")
                || action.equals("android.intent.action.QUICKBOOT_POWEROFF")) {
            // On shutdown, push messaging is dropped first, then each registered agent is
            // unregistered, then the engine halts.
            Receiver.unregisterGCM();
            final RegisterAgent[] agents = engine.getRegisterAgentList();
            if (agents != null) {
                // Agents are visited in the fixed index order 1, 3, 2, 4, 5. Index 0 is never
                // visited, and indices past the list end are skipped; a three-element list
                // unregisters only 1 then 2. Only agents whose profile has register_on are
                // touched.
                final int idxs[] = {1, 3, 2, 4, 5};
                for(int idx : idxs) {
                    final RegisterAgent agent = idx < agents.length ? agents[idx] : null;
                    if(agent != null && agent.getUaProfile() != null && agent.getUaProfile().register_on) {
                        agent.unregister();
                    }
                }
            }

            // The two-second sleep blocks the calling thread, so unregistration starts at least
            // two seconds before haltAsync runs.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // 割り込みが発生してもそのまま次へ処理する
            }

            // ユーザ解除を実施
            engine.haltAsync(null);
        } else if("android.intent.action.LOCALE_CHANGED".equals(action)) {
            // Notification channels are rebuilt on a locale change. The contact key table is
            // rebuilt only when the contacts function is available.
            DranoRelApp.createNotificationChannels();
            if (PackageUtils.isFunctionAvailable(PackageUtils.Function.CONTACTS)) {
                AlriNorIntentService.initContactKeyTable();
            }
        } else if("android.net.conn.RESTRICT_BACKGROUND_CHANGED".equals(action)) {
            DranoRelApp.checkBackgroundDataRestriction(DranoRelApp.getInstance());
        } else if ("android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action)) {
            if (PackageUtils.isFunctionEnabled(PackageUtils.Function.ATTENDANCE)) {
                AttendanceIntentService.setPunchInTimeNoticeAlarm();
            }
        } else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // Ignored entirely when the network callback mode is on.
            if (!NetworkMonitor.USE_NETWORK_CALLBACK) {

                // niinfo is dereferenced without a null check, so this branch requires the
                // EXTRA_NETWORK_INFO extra.
                NetworkInfo niinfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean flgConn = false;
                // For this phone type, a Wi-Fi broadcast's connected flag and state are taken as
                // they stand, and isFastWifi for the same type later returns this cached value.
                if (GlobalParam.isPhoneType(GlobalParam.TYPE_SH_M06) && niinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    on_wlan = niinfo.isConnected();
                    wifi_state = ConnState.fromNetworkInfo(niinfo.getState());
                    flgConn = on_wlan;
                } else {
                    // Other cases re-probe Wi-Fi, which also updates on_wlan. The result selects
                    // whether the mobile path below runs.
                    flgConn = isFastWifi(false);
                }

                // The isFastGSM call inside this log line also refreshes on_3g.
                LogUtils.put("SIP", "       changed Conn(" + niinfo.getTypeName() +
                        ") isConn?" + niinfo.isConnected() + "(netStat: " + niinfo.getState() +
                        "): (fastWiFi=" + flgConn + ", old=" + old_wifi_state + ") mobile=" + isFastGSM() +
                        ", old=" + old_3g_state + ")");

                // Any Wi-Fi broadcast clears the mobile flag, whatever its connected state.
                if(niinfo.getType()==ConnectivityManager.TYPE_WIFI) {
                    on_3g = false;
                    if (niinfo.isConnected()) {
                        wifi_state = ConnState.CONNECTED;
                        engine.setNetConn(true);

                        // Registration runs only on the transition into CONNECTED. For example,
                        // CONNECTING to CONNECTED registers, while a repeated CONNECTED broadcast
                        // only re-marks the network as available.
                        if (wifi_state != old_wifi_state) {
                            // The listener removes itself on both success and failure, so it
                            // reacts to a single registration outcome. On success it calls
                            // Receiver.reOption only when incoming calls are accepted, then
                            // reloads accounts.
                            engine.registerAsync(ConnMode.MODE_WIFI, false, new RegisterAgentAdapter() {
                                @Override
                                public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target,
                                        NameAddress contact, String result) {
                                    Receiver.engine().removeRegisterAgentListener(this);

                                    if (SipdroidEngine.isAcceptIncomingCall()) {
                                        Receiver.reOption();
                                    }
                                    chk_update_available();
                                }

                                @Override
                                public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target,
                                        NameAddress contact, int statusCode) {
                                    Receiver.engine().removeRegisterAgentListener(this);
                                }
                            });
                            NotificationHandler.setWifiConnection(true);
                        }
                    } else {
                        // A non-connected Wi-Fi broadcast is recorded as CONNECTING, not
                        // DISCONNECTED, and the disconnect check runs only when that is a change.
                        wifi_state = ConnState.CONNECTING;
                        if (wifi_state != old_wifi_state) {
                            NotificationHandler.setWifiConnection(false);
                            chk_net_disconnect();
                        }
                    }

                    // Saved after the comparison, so the next Wi-Fi broadcast is measured against
                    // this one.
                    old_wifi_state = wifi_state;
                } else if(!flgConn) {
                    // 3G ネットワークが生きているかチェック
                    boolean data_3g = NetworkMonitor.isGSMConnected();
                    // Reached for non-Wi-Fi broadcasts only when the Wi-Fi probe found Wi-Fi
                    // unusable; a mobile broadcast while Wi-Fi is usable changes nothing.
                    // old_wifi_state takes the previous value before wifi_state is forced to
                    // DISCONNECTED, so a later Wi-Fi connect counts as a transition.
                    on_wlan = false;
                    old_wifi_state = wifi_state;
                    wifi_state = ConnState.DISCONNECTED;
                    // CONNECTED when NetworkMonitor reports mobile data. Otherwise SUSPENDED when
                    // the broadcast's state name is SUSPENDED, and DISCONNECTED in all other
                    // cases.
                    data_3g_state = data_3g ? ConnState.CONNECTED :
                            niinfo.getState().name().equals(NET_SUSPENDED) ? ConnState.SUSPENDED : ConnState.DISCONNECTED;
                    LogUtils.put("SIP", "set data_3g_state(1): isFastGSM=" + data_3g +
                            ", netInfo: " + niinfo.getState() + " ---> " + data_3g_state);

                    // Unlike the Wi-Fi path, 3G registration runs on every such broadcast while
                    // connected, not only on a change. With no primary, secondary or transceiver
                    // account enabled, it re-registers only if incoming calls are accepted, and it
                    // then skips setNetConn; otherwise it reports ERROR.
                    if (isLteConnState(ConnState.CONNECTED)) {
                        final boolean accountEnabled =
                                MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.PRIMARY_G)
                                        || MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.SECONDARY_G)
                                        || MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.TRANSCEIVER);
                        if (accountEnabled) {
                            engine.setNetConn(true);
                            engine.registerAsync(ConnMode.MODE_3G, false);
                        } else {
                            if (SipdroidEngine.isAcceptIncomingCall()) {
                                // 登録されている場合は再ログイン実施
                                engine.registerAsync(ConnMode.MODE_3G, false);
                            } else {
                                LogUtils.put("SIP", "CONNECTIVITY_ACTION(LTE enabled but no Global account)..... " +
                                        "[notify: ERROR]");
                                NotificationHandler.notifyRegisterStatus(RegisterStatus.ERROR,
                                        RegisterStatus.ERROR, RegisterStatus.ERROR,
                                        app.getString(R.string.regfailed));
                            }
                        }

                        // Accounts are reloaded only on a real change that is not a recovery from
                        // SUSPENDED. DISCONNECTED to CONNECTED reloads, while SUSPENDED to
                        // CONNECTED does not.
                        if(data_3g_state != old_3g_state &&
                                old_3g_state != ConnState.SUSPENDED) {
                            chk_update_available();
                        }
                    } else if(isLteConnState(ConnState.DISCONNECTED) || isLteConnState(ConnState.SUSPENDED)) {
                        // SUSPENDED is treated like DISCONNECTED, and the check runs only on a
                        // change.
                        if(data_3g_state != old_3g_state) {
                            chk_net_disconnect();
                        }
                    }
                    old_3g_state = data_3g_state;
                }
            }
        } else if(action.equals(ACTION_ANY_DATA_STATE_CHANGED)) {
            /*
             * ANY_DATA_STATE変更時のイベントも拾う
             */
            if (!NetworkMonitor.USE_NETWORK_CALLBACK) {

                // Mobile data counts as CONNECTED only when Wi-Fi is down, so with Wi-Fi up
                // data_3g_state becomes DISCONNECTED even if mobile works. This branch never
                // produces SUSPENDED.
                final boolean data_3g = NetworkMonitor.isGSMConnected();
                boolean data_wifi = NetworkMonitor.isWiFiConnected();

                data_3g_state = (!data_wifi && data_3g) ? ConnState.CONNECTED : ConnState.DISCONNECTED;
                LogUtils.put("SIP", "data_3g_state changed(2). WiFi=" + data_wifi + ", mobile: "
                        + (data_3g ? "true" : "false") +
                        ", 3gStat: " + old_3g_state + "=>" + data_3g_state);

                if (isLteConnState(ConnState.CONNECTED)) {
                    // With the state unchanged, a retry happens only if neither the MotCall nor
                    // the transceiver account is registered and at least 300000 ms have passed
                    // since errreg_time. For example, an unchanged CONNECTED state with both
                    // unregistered and a last attempt 4 minutes ago returns, while one 6 minutes
                    // ago retries.
                    if (data_3g_state == old_3g_state) {
                        boolean reg = !engine.isMotCallAccountRegisterSucceed() && !engine.isTransceiverRegisterSucceed();
                        // 状態が変わらず、登録済みまたは前回から5分以内の場合は処理しない
                        if (!reg || SystemClock.elapsedRealtime() - errreg_time < 5 * 60 * 1000) {
                            return;
                        }
                    }
                    // Stamped for every attempt that gets past the throttle, including attempts
                    // caused by a state change.
                    errreg_time = SystemClock.elapsedRealtime();

                    final boolean accountEnabled =
                            MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.PRIMARY_G)
                                    || MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.SECONDARY_G)
                                    || MotSettings.Phone.isAccountEnabled(MotSettings.Phone.AccountType.TRANSCEIVER);
                    if (accountEnabled) {
                        engine.setNetConn(true);
                        engine.registerAsync(ConnMode.MODE_3G, false);
                    } else {
                        if (SipdroidEngine.isAcceptIncomingCall()) {
                            // 登録されている場合は再ログイン実施
                            engine.registerAsync(ConnMode.MODE_3G, false);
                        } else {
                            // Without an enabled account or accepted incoming calls, this branch
                            // reports PROGRESS, whereas the CONNECTIVITY_CHANGE branch reports
                            // ERROR in the same situation.
                            LogUtils.put("SIP", "ACTION_DATA_STATE_CHANGED(LTE enabled but no Global account)..... " +
                                    "[notify: PROGRESS]");
                            NotificationHandler.notifyRegisterStatus(RegisterStatus.PROGRESS,
                                    RegisterStatus.PROGRESS, RegisterStatus.PROGRESS,
                                    app.getString(R.string.regfailed));
                        }
                    }

                    if (data_3g_state != old_3g_state &&
                            old_3g_state != ConnState.SUSPENDED) {
                        chk_update_available();
                    }
                } else if (isLteConnState(ConnState.DISCONNECTED)) {
                    /* 通信状態変化時のみ */
                    if (data_3g_state != old_3g_state) {
                        // Only a change into DISCONNECTED triggers the disconnect check here.
                        chk_net_disconnect();
                    }
                }
                // Saved on every path that reaches here. The throttled return above leaves it as
                // it was, which equals the current state anyway.
                old_3g_state = data_3g_state;
            }
        } else if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            // Posted in both network modes and never deduplicated, so each broadcast queues its
            // own scan 3 s later. MSG_SCAN scans only if Wi-Fi is enabled when the message runs.
            mHandler.sendEmptyMessageDelayed(MSG_SCAN, 3000L);
            if (!NetworkMonitor.USE_NETWORK_CALLBACK) {

                // A missing extra gives -1. ENABLED and unknown values leave wifi_state unchanged.
                // DISABLED runs the disconnect check, which reads NetworkMonitor's state, before
                // updating the local field.
                int extra = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                LogUtils.put("SIP", "-------->" + action.substring(action.lastIndexOf(".") + 1) +
                        ": wifiState=" + NetworkMonitor.getWiFiConnState() + "=>" + extra);
                switch (extra) {
                    case WifiManager.WIFI_STATE_ENABLING:
                        wifi_state = ConnState.CONNECTING;
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        wifi_state = ConnState.DISCONNECTED;
                        break;
                    case WifiManager.WIFI_STATE_DISABLED:
                        chk_net_disconnect();
                        wifi_state = ConnState.DISCONNECTED;
                        break;
                }
            }
        } else if(action.equals("android.net.wifi.STATE_CHANGE")) {
            if (!NetworkMonitor.USE_NETWORK_CALLBACK) {

                // When GlobalParam.enableConnAct() is true, this returns before any state changes.
                if (GlobalParam.enableConnAct()) {
                    return;
                }
                NetworkInfo niinfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // A missing NetworkInfo is treated as not connected.
                boolean wifiConnected = niinfo != null ? niinfo.isConnected() : false;
                // For this phone type, a DISCONNECTED detailed state forces a not-connected
                // verdict whatever isConnected reported.
                if (GlobalParam.isPhoneType(GlobalParam.TYPE_503KC)) {
                    // 切断イベントの場合は未接続として扱う
                    if (niinfo != null && niinfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        NetworkMonitor.isGSMConnected();
                        wifiConnected = false;
                    }
                }

                StringBuilder sb = new StringBuilder();
                sb.append("%%%%%%% wifi.STATE_CHANGE: [");
                sb.append(old_wifi_state);
                sb.append("] => connected? ");
                sb.append((niinfo == null ? "NULL" : niinfo.isConnected()));
                sb.append("(set flg=");
                sb.append(wifiConnected);
                sb.append(")");
                // SSID and BSSID are logged only when connected on API 28 or later.
                if (wifiConnected && Build.VERSION.SDK_INT >= 28) {
                    WifiInfo winfo = NetworkMonitor.getWiFiInfo();
                    if (winfo != null) {
                        sb.append(" SSID=[");
                        sb.append(winfo.getSSID());
                        sb.append("], BSSID=[");
                        sb.append(winfo.getBSSID());
                        sb.append("]");
                    }

                }
                LogUtils.put("SIP", sb.toString());


                // Same transition rule as the Wi-Fi part of CONNECTIVITY_CHANGE: registration and
                // the notification run only when entering CONNECTED.
                if (wifiConnected) {
                    wifi_state = ConnState.CONNECTED;
                    engine.setNetConn(true);
                    if (wifi_state != old_wifi_state) {
                        engine.registerAsync(ConnMode.MODE_WIFI, false, new RegisterAgentAdapter() {
                            @Override
                            public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target,
                                    NameAddress contact, String result) {
                                Receiver.engine().removeRegisterAgentListener(this);

                                if (SipdroidEngine.isAcceptIncomingCall()) {
                                    Receiver.reOption();
                                }
                                chk_update_available();
                            }

                            @Override
                            public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target,
                                    NameAddress contact, int statusCode) {
                                Receiver.engine().removeRegisterAgentListener(this);
                            }
                        });
                        NotificationHandler.setWifiConnection(true);
                    }
                } else {
                    wifi_state = ConnState.CONNECTING;
                    if (wifi_state != old_wifi_state) {
                        NotificationHandler.setWifiConnection(false);
                        if (GlobalParam.isPhoneType(GlobalParam.TYPE_SH03G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_SH04G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_KYV35) ||
                                (GlobalParam.isPhoneType(GlobalParam.TYPE_ZENFONE3) &&
                                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                            // On these phone types, data_3g_state is resynced from the cached
                            // on_3g without touching old_3g_state, so the next mobile broadcast
                            // still compares against the earlier old value.
                            data_3g_state = on_3g ? ConnState.CONNECTED : ConnState.DISCONNECTED;
                        }

                        // On these phone types, losing Wi-Fi while NetworkMonitor still reports a
                        // connection triggers 3G registration at once instead of waiting for a
                        // mobile broadcast.
                        if (GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5COMPACT) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_KYV35) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_SH03G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_SH04G) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_503KC)) {
                            if (NetworkMonitor.isNetConnected()) {
                                /* 無線NetWorkが接続されている場合だけの動作とする */
                                engine.registerAsync(ConnMode.MODE_3G, false);
                            }
                        }
                        // Runs after any 3G re-registration. If mobile data is also down according
                        // to NetworkMonitor, the error notifications follow.
                        chk_net_disconnect();
                    }
                }
                old_wifi_state = wifi_state;
            }
        } else if(action.equals("android.intent.action.PHONE_STATE")) {
            // Intents carrying a true boolean extra keyed by GlobalParam.APP_NAME are ignored
            // entirely.
            if(!intent.getBooleanExtra(GlobalParam.APP_NAME, false)) {
                final String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // A missing or unrecognised state string is handled as IDLE.
                final PstnState pstnState = PstnState.fromPhoneStateExtra(extra);

                // Refreshed on every state, IDLE included.
                pstn_time = SystemClock.elapsedRealtime();
                final AudioManager am = (AudioManager)DranoRelApp.getSystemServiceInstance(Context.AUDIO_SERVICE);
                switch (pstnState) {
                    case RINGING:
                        // Only matters while an IP or transceiver call is active. The carrier call
                        // is ended when answering during IP talk is not allowed (a non-transceiver
                        // UA with the setting off) or when the IP call is not yet established. For
                        // example, a carrier call ringing during an outgoing IP call is ended even
                        // with the setting on.
                        if(CallUtils.isOnCallState() || TransceiverUtils.isOnCall()) {
                            final boolean beforeCallEstablished = isBeforeCallEstablished();
                            final boolean answerWhenIncoming = ua.isForTransceiver() || MotSettings.Phone.isAnswerWhileIpTalking();
                            final boolean endCall = !answerWhenIncoming || beforeCallEstablished;
                            if (endCall) {
                                /* 通話中にいれかかってきたPSTN電話は切断する*/
                                CallUtils.pstnCallEnd();
                                return;
                            } else {
                                // When the carrier call is kept, the app's ringtone stops, the
                                // platform ringer is silenced by zeroing ring volume and vibration
                                // (unless skipped), and the app's own carrier ringer starts
                                // instead.
                                bt_pstn_incoming = true;
                                CallControlService.sendStopRingToneIntent();
                                // 一時的に消音モードに設定することで呼び出し音を鳴らさない
                                if (!GlobalParam.skipPstnVibrateSettingOff()) {
                                    // Ring volume is zeroed only where changing volume in silent
                                    // mode is allowed. Vibration is switched off either way.
                                    if (DranoRelApp.isAllowedChangeVolumeInSilentMode()) {
                                        am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                                    }
                                    am.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                                }
                                // The voice-call stream is isolated with audio focus on API 23+
                                // and with setStreamSolo below that.
                                if (GlobalParam.setStreamSoloAtInterruptIncomingCall()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        am.requestAudioFocus(JAudioLauncherWebrtc.mAudioFocusChangeListener,
                                                AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                                    } else {
                                        am.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                                    }
                                }
                                LogUtils.put("SIP", "start PSTN Ringing........");
                                CallControlService.sendStartPstnRingerIntent();
                            }
                        }
                        break;
                    case IDLE:
                        // While a push-incoming call is pending, this returns before any ringer or
                        // message cleanup.
                        if(PushCallManager.isIncomingState(ua)) {
                            // PSTN着信中はPushMessage受信による通話開始を許可する
                            return;
                        }
                        // Any non-idle UA state clears the broadcast call state, stops the carrier
                        // ringer and undoes the stream isolation. It then returns, skipping the
                        // common handling below.
                        if (!CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE)) {
                            LogUtils.put("SIP", "----- reject PSTN incomingCall.");

                            Receiver.broadcastCallStateChanged(null, null);

                            CallControlService.sendStopPstnRingerIntent();
                            if (GlobalParam.setStreamSoloAtInterruptIncomingCall()) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    am.abandonAudioFocus(JAudioLauncherWebrtc.mAudioFocusChangeListener);
                                } else {
                                    am.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                                }
                            }

                            return;
                        }
                        break;
                    case OFFHOOK:
                        Receiver.recall = false;
                        // A carrier call answered during an IP call returns without the common
                        // handling. A transceiver call is hung up. Otherwise the microphone is
                        // muted on two phone types and the IP side is held only when answering
                        // during IP talk is enabled.
                        if(CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL)) {
                            LogUtils.put("SIP", "----- accept PSTN incomingCall(while IP talking). Intent=" + intent);
                            if(ua.isForTransceiver()) {
                                // A zero delay still goes through the main looper, so when
                                // processIntent runs on the main thread the hangup happens after
                                // it returns.
                                mHandler.sendEmptyMessageDelayed(MSG_HANGUP, 0);
                                TransceiverUtils.saveCurrentCallGroup();
                            } else {
                                if(GlobalParam.isPhoneType(GlobalParam.TYPE_SH12C) ||
                                        GlobalParam.isPhoneType(GlobalParam.TYPE_LYNX)) {
                                    am.setMicrophoneMute(true);
                                }

                                // 着信音を止める
                                CallControlService.sendStopPstnRingerIntent();
                                /* 通話中にPSTN電話にでたらIP側を保留 ※オプションの切替で切る */
                                if(MotSettings.Phone.isAnswerWhileIpTalking()) {
                                    mHandler.sendEmptyMessageDelayed(MSG_HOLD, 0);
                                }
                            }
                            return;
                        }

                        break;
                }

                // Common handling: RINGING or OFFHOOK while an IP call is not yet established
                // hangs up the IP side. Otherwise both ringers stop, and on IDLE any pending hold
                // or hangup messages are dropped.
                if (pstnState != PstnState.IDLE && isBeforeCallEstablished()) {
                    mHandler.sendEmptyMessageDelayed(MSG_HANGUP, 0);
                } else {
                    CallControlService.sendStopRingToneIntent();
                    CallControlService.sendStopPstnRingerIntent();
                    if (pstnState == PstnState.IDLE) {
                        mHandler.removeMessages(MSG_HOLD);
                        mHandler.removeMessages(MSG_HANGUP);
                        if (CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_HOLD)) {
                            // A held UA gets the carrier-side hold toggled again 1000 ms later.
                            mHandler.sendEmptyMessageDelayed(MSG_HOLD, 1000L);
                        }
                    }
                }
            }
        } else if(action.equals("android.intent.action.DOCK_EVENT")) {
            // A missing extra stores -1. The speaker is re-applied only while a call is in
            // progress.
            Receiver.docked = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);
            if(CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL)) {
                CallUtils.setSpeaker(ua, Receiver.speakermode());
            }
        } else if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
            // Missing extras default to DISCONNECTED, so a bare intent is logged as DISCONNECTED
            // to DISCONNECTED.
            int stateN = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            int stateO = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

            LogUtils.put("BT", "########################## Bluetooth Connection Stat changed: " +
                (stateO == BluetoothAdapter.STATE_CONNECTED ? "CONNECTED" :
                   stateO == BluetoothAdapter.STATE_CONNECTING ? "CONNECTING" :
                   stateO == BluetoothAdapter.STATE_DISCONNECTED ? "DISCONNECTED" :
                   stateO == BluetoothAdapter.STATE_DISCONNECTING ? "DISCONNECTING" : String.valueOf(stateO)) +
                 " => " +
                 (stateN == BluetoothAdapter.STATE_CONNECTED ? "CONNECTED" :
                   stateN == BluetoothAdapter.STATE_CONNECTING ? "CONNECTING" :
                   stateN == BluetoothAdapter.STATE_DISCONNECTED ? "DISCONNECTED" :
                   stateN == BluetoothAdapter.STATE_DISCONNECTING ? "DISCONNECTING" : String.valueOf(stateN))
                 + ", bluetoothConnType=" + Receiver.bluetoothConType);
            // The change is logged first, and then all state updates are skipped when
            // Receiver.checkBluetooth() fails.
            if(!Receiver.checkBluetooth()) {
                return;
            }

            // Only CONNECTED and DISCONNECTED are acted on; CONNECTING and DISCONNECTING fall
            // through.
            switch (stateN) {
            case BluetoothAdapter.STATE_CONNECTED:
                // On the two listed phone types (one only below API 15), the force-SCO setting
                // restarts Bluetooth. Other types call setBluetoothOn2(true) only when
                // Receiver.bluetoothConType is false.
                if((GlobalParam.isPhoneType(GlobalParam.TYPE_F05D) && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    || GlobalParam.isPhoneType(GlobalParam.TYPE_MEDIAS_X) ) {
                    if(MotSettings.Phone.isForceBTSco()) {
                        // 接続を一度切断して再接続することでSCOに移行させる
                        Receiver.restartBluetooth();
                    }
                } else if(!Receiver.bluetoothConType) {
                    Receiver.bluetoothWrapper.setBluetoothOn2(true);
                }
                // Status 9 is the same value the SCO-connected branch sets on API 31+.
                Receiver.setBluetoothStatus(9);
                Receiver.setBluetoothConStat(true);
                Receiver.setBTConnected(true);

                /* UIスレッドで判断する前に接続時間を退避 */
                if(GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_VL)) {
                    // The connect time is stored only for this phone type, feeding the 100 ms
                    // debounce in the disconnect case.
                    Receiver.setLastBTConnTime(SystemClock.uptimeMillis());
                }
                JabraBPManager.setListeners();
                break;
            case BluetoothAdapter.STATE_DISCONNECTED:
                /* 接続から100msec未満の切断要求は無視する */
                if(!GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_VL) ||
                        (SystemClock.uptimeMillis() - Receiver.getLastBTConnTime() >= 100)) {
                    Receiver.setBluetoothStatus(0);
                    Receiver.bluetoothWrapper.setBluetoothOn2(false);
                    Receiver.setBluetoothConStat(false);
                    JabraBPManager.removeListeners();
                }
                break;
            }
        } else if(action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
            // Missing bond extras default to BluetoothDevice.ERROR, which the log shows as ERROR.
            BluetoothDevice bdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int stateN = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            int stateO = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
            LogUtils.put("BT", "Bluetooth pairing changed(" + bdevice + "):" +
                    (stateO == BluetoothDevice.BOND_BONDED ? "BONDED" :
                     stateO == BluetoothDevice.BOND_BONDING ? "BONDING" :
                     stateO == BluetoothDevice.BOND_NONE ? "NONE" : "ERROR") + "=>" +
                    (stateN == BluetoothDevice.BOND_BONDED ? "BONDED" :
                     stateN == BluetoothDevice.BOND_BONDING ? "BONDING" :
                     stateN == BluetoothDevice.BOND_NONE ? "NONE" : "ERROR") +
                    ", bluetoothWrappter:" +
                    (Receiver.bluetoothWrapper == null ? "NULL" : Receiver.bluetoothWrapper.isAvailable()));

            // Without a wrapper, checkBluetooth tries to set one up. With one, its availability
            // decides the connected flag, and an unavailable wrapper is discarded.
            if (Receiver.bluetoothWrapper == null) {
                Receiver.checkBluetooth();
            } else {
                if (Receiver.isBluetoothAvailable()) {
                    Receiver.setBTConnected(true);
                } else {
                    Receiver.bluetoothWrapper = null;
                    Receiver.setBTConnected(false);
                }
            }
        } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            /* Bluetooth ON/OFF */
            int stateN = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            LogUtils.put("BT", " change Bluetooth ON/OFF turning: =>" +
                    (stateN == BluetoothAdapter.STATE_OFF ? "OFF" :
                     stateN == BluetoothAdapter.STATE_TURNING_OFF ? "TURNING_OFF" :
                     stateN == BluetoothAdapter.STATE_ON ? "ON" :
                     stateN == BluetoothAdapter.STATE_TURNING_ON ? "TURNING_ON" :
                     stateN == BluetoothAdapter.STATE_CONNECTED ? "CONNECTED" :
                     stateN == BluetoothAdapter.STATE_CONNECTING ? "CONNECTING" :
                     stateN == BluetoothAdapter.STATE_DISCONNECTED ? "DISCONNECTED" :
                     stateN == BluetoothAdapter.STATE_DISCONNECTING ? "DISCONNECTING" : "UNKNOWN("+ stateN +")"));

            // The same checkBluetooth gate as for connection changes. STATE_ON then calls it a
            // second time, and STATE_OFF drops the wrapper.
            if(!Receiver.checkBluetooth()) {
                return;
            }

            switch(stateN) {
            case BluetoothAdapter.STATE_OFF:
                Receiver.bluetoothWrapper = null;
                Receiver.setBTConnected(false);
                break;
            case BluetoothAdapter.STATE_ON:
                Receiver.checkBluetooth();
                break;
            default:
                break;
            }

        } else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
            // The previous state is kept so that a drop from CONNECTED to DISCONNECTED can be told
            // apart from other transitions.
            int stateN = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
            int stateO = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

            LogUtils.put("BT", "SCO_AUDIO_STATE_UPDATED!!!!!!!!!!!!!!!!!  Bluetooth state changed: " +
                    ( stateO == AudioManager.SCO_AUDIO_STATE_CONNECTED ? "CONNECTED" :
                      stateO == AudioManager.SCO_AUDIO_STATE_CONNECTING ? "CONNECTING" :
                      stateO == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ? "DISCONNECTED" : "ERROR" )
                    + " => "  + ( stateN == AudioManager.SCO_AUDIO_STATE_CONNECTED ? "CONNECTED" :
                      stateN == AudioManager.SCO_AUDIO_STATE_CONNECTING ? "CONNECTING" :
                      stateN == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ? "DISCONNECTED" : "ERROR" ));

            if(!Receiver.checkBluetooth()) {
                return;
            }

            // Stored for every value, including -1 from a missing extra, before the switch.
            Receiver.setBluetoothAudioState(stateN);
            switch (stateN) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                Receiver.setBluetoothConStat(true);
                // Status 9 on API 31+, -1 below.
                Receiver.setBluetoothStatus(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 9 : -1);
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                Receiver.setBluetoothStatus(2);
                // Clears the flag set when a carrier call rings during an IP call, so a later SCO
                // drop rejects the IP call instead of reinitialising ringback.
                bt_pstn_incoming = false;
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                Receiver.setBluetoothConStat(false);
                Receiver.setBluetoothStatus(0);
                // Only a drop from CONNECTED, with device events not ignored and no headset
                // reported connected, drives call control. Other disconnects just reset status.
                if (stateO == AudioManager.SCO_AUDIO_STATE_CONNECTED &&
                        !MotSettings.Phone.isIgnoreBluetoothDeviceEvent() &&
                        !JabraBPManager.isHeadsetConnected()) {
                    // An incoming call is answered. The answer waits 200 ms on the four listed
                    // phone types and 0 ms otherwise, and always goes through mHandler.
                    if (CallUtils.isIncomingState() || TransceiverUtils.isCallIncoming()) {
                        LogUtils.put("BT", "########### answer call ########");
                        Receiver.bluetoothWrapper.setBluetoothOn2(!bluetoothOffHookType);
                        final long delay = (GlobalParam.isPhoneType(GlobalParam.TYPE_GALAXY_S5) || GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5) ||
                                GlobalParam.isPhoneType(GlobalParam.TYPE_XPERIA_Z5COMPACT) || GlobalParam.isPhoneType(GlobalParam.TYPE_404KC)) ? 200L : 0L;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Push call info is passed only when the captured UA is not itself
                                // in INCOMING_CALL, that is, when the incoming call came through
                                // push.
                                final Bundle pushCallInfo = CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCOMING_CALL) ?
                                        null : PushCallManager.getCurrentPushCallInfo();
                                CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, pushCallInfo);
                            }
                        }, delay);
                    } else if(CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCALL)) {
                        // Skipped while the Bluetooth status is 2, the value set when SCO is
                        // connecting. Otherwise a pending force-off flag is consumed first, then a
                        // kept carrier call reinitialises ringback, and only then is the IP call
                        // rejected.
                        if(!Receiver.isBluetoothStatus(2)) {
                            LogUtils.put("BT", "[UA_STATE_INCALL] bluetoothWrappter: " +
                                    Receiver.bluetoothWrapper.getStatusString() + ".  bt_force_off? " +
                                    (Receiver.isBTForceOff()) + ", bt_pstn_incoming? " + bt_pstn_incoming);
                            if (Receiver.isBTForceOff()) {
                                Receiver.setBTForceOff(false);
                                Receiver.setBTConnected(false);
                            } else if (bt_pstn_incoming) {
                                CallControlService.sendInitRingbackPlayerIntent();
                            } else {
                                LogUtils.put("BT", "@@@ rejectCall(INCALL): incallScreen? " +
                                        (Receiver.listener_incall!=null));
                                if(Receiver.listener_incall!=null) {
                                    Receiver.listener_incall.rejectCall();
                                }
                                LocalBroadcastReceiver.sendEndCallIntent();

                                if (GlobalParam.isPhoneType(GlobalParam.TYPE_506SH)) {
                                    Receiver.bluetoothWrapper.setBluetoothOn2(true);
                                }
                            }
                        }
                    } else if(CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_OUTGOING_CALL)) {
                        // During an outgoing call, Bluetooth audio is switched off before the call
                        // is rejected and the end-call broadcast is sent.
                        Receiver.bluetoothWrapper.setBluetoothOn2(false);
                        LogUtils.put("BT", "@@@ rejectCall(OUTGOING_CALL): incallScreen? " +
                                (Receiver.listener_incall!=null));
                        if(Receiver.listener_incall!=null) {
                            Receiver.listener_incall.rejectCall();
                        }
                        LocalBroadcastReceiver.sendEndCallIntent();
                    }
                }
                break;
            default:
                Log.d(TAG, "@@@BTwrapper default");
            }
        } else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra stores -1. The in-call screen's speaker button follows the new state
            // when that screen exists.
            int headsetState = intent.getIntExtra("state", -1);
            Receiver.headset = headsetState;
            if (Receiver.listener_incall!=null) {
                Receiver.listener_incall.setSpeakerBtn(headsetState);
            }

        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // 何もしない
        } else if(action.equals(Intent.ACTION_SCREEN_ON)) {
            // An incoming call's ringtone is restarted, and the action and extras are forwarded to
            // DranoRelIntentService as a foreground service.
            if(CallUtils.isIncomingState() || TransceiverUtils.isCallIncoming()) {
                CallControlService.sendStartRingToneIntent(Receiver.getSipRingtone());
            }

            final Intent ntIntent = new Intent(app, DranoRelIntentService.class);
            ntIntent.setAction(action);
            ntIntent.putExtras(intent);
            ContextCompat.startForegroundService(app, ntIntent);
        } else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
            // Ringers stop while a call is incoming. Line keys are turned off, and the engine's
            // screen-off handling runs before the dim wake lock is reacquired.
            if(CallUtils.isIncomingState() || TransceiverUtils.isCallIncoming()) {
                CallControlService.sendStopRingToneIntent();
                CallControlService.sendStopPstnRingerIntent();
            }
            if(Receiver.listener_main!=null) {
                Receiver.listener_main.lineKeysOff();
            }
            engine.screen_off();
            SipdroidEngine.reacquireScreenDimWakeLock();

            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION) &&
                    PreferenceUtils.isUseScreenSaver()) {
                // The wake lock is acquired and released at once in finally. ACQUIRE_CAUSES_WAKEUP
                // turns the screen on, and ON_AFTER_RELEASE keeps it on briefly after release.
                PowerManager.WakeLock screenSaverWakeLock = null;
                try {
                    final String wakeLockTag = GlobalParam.APP_NAME + ":" + "screenSaver";

                    final PowerManager powerMgr = (PowerManager) DranoRelApp.getInstance()
                            .getSystemService(Context.POWER_SERVICE);
                    screenSaverWakeLock = powerMgr.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                            wakeLockTag);
                    if (screenSaverWakeLock != null) {
                        screenSaverWakeLock.acquire();
                    }
                } finally {
                    if (screenSaverWakeLock != null) {
                        if (screenSaverWakeLock.isHeld()) {
                            screenSaverWakeLock.release();
                        }
                    }
                }

                // The screensaver starts only outside settings mode and when no call is active.
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context.
                if (!PreferenceUtils.isSettingsModeOn() && !CallUtils.isOnCallState()) {
                    final Intent screenSaverActIntent = StandbyScreenActivity.getScreenSaverIntent();
                    screenSaverActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    DranoRelApp.getInstance().startActivity(screenSaverActIntent);
                }
            }
        } else if(action.equals("android.media.VOLUME_CHANGED_ACTION")) {
            // Only ring-stream volume changes matter. During an incoming call without its screen,
            // they stop the ringtone.
            if(intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)==AudioManager.STREAM_RING) {
                if (CallConnectionManager.isIncomingStateWithoutScreen()) {
                    CallControlService.sendStopRingToneIntent();
                }
            }
        } else if(action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {
            mHandler.sendEmptyMessageDelayed(MSG_SCAN, 3000L);
        }else if(action.equals("jp.dranorel.sipua.ACTION_HOOK_CONTROL")) {
            // A missing offhook extra clears the busy setting.
            SipdroidEngine.setMakeBusy(intent.getBooleanExtra("offhook", false));
    	} else if(action.equals("jp.dranorel.action.MOT_END_CALL")) {
    	    // Outgoing, early-media and in-call states cancel the call. Hold, transfer and the
    	    // state codes 8 and 6 toggle hold. Any other state does nothing.
    	    switch(CallConnectionManager.getUaState(ua)) {
    	    case UserAgent.UA_STATE_OUTGOING_CALL:
    	    case UserAgent.UA_STATE_EARLY_MEDIA:
    	        CallUtils.cancelCall(ua);
    	        break;
            case UserAgent.UA_STATE_INCALL:
                CallUtils.cancelCall(ua);
                break;
            case UserAgent.UA_STATE_HOLD:
                CallUtils.toggleHold(ua);
                break;
            case UserAgent.UA_STATE_TRANSFER:
            case 8:
                CallUtils.toggleHold(ua);
                break;
            case 6:
                CallUtils.toggleHold(ua);
                break;
            default:
                break;
    	    }
    	} else if(action.equals("jp.dranorel.action.MOT_ANSWER_CALL")) {
    	    // Acts only while a call is incoming. A missing reject extra means accept.
    	    if (CallUtils.isIncomingState() || TransceiverUtils.isCallIncoming()) {
    	        final boolean reject = intent.getBooleanExtra("reject", false);
    	        // As with the Bluetooth answer, push info is passed only when the UA itself is not
    	        // in INCOMING_CALL.
    	        final Bundle pushCallInfo = CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_INCOMING_CALL) ?
    	                null : PushCallManager.getCurrentPushCallInfo();
    	        if (reject) {
    	            CallControlService.sendRejectCallIntent(pushCallInfo);
    	        } else {
    	            CallControlService.sendAcceptCallIntent(Receiver.CallType.VOICE, pushCallInfo);
    	        }
                /* Activityが起動されたままにならないよう、確実に閉じる */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On API 29+, a reject finishes the in-call and push in-call screens if they
                    // are activities not already finishing. An accept starts the incoming-call
                    // screen when an intent for it is available.
                    if (reject) {
                        if (Receiver.listener_incall instanceof Activity) {
                            final Activity act = (Activity) Receiver.listener_incall;
                            if (!act.isFinishing()) {
                                act.finish();
                            }
                        }
                        if (Receiver.listener_gcmincall instanceof Activity) {
                            final Activity act = (Activity) Receiver.listener_gcmincall;
                            if (!act.isFinishing()) {
                                act.finish();
                            }
                        }
                    } else {
                        // Android 10(API29)では背景でActivityを表示できないため
                        // インコーミングコール画面を開始する
                        final Intent icsIntent = DranoRelApp.getIncomingCallScreenIntent();
                        if (icsIntent != null) {
                            app.startActivity(icsIntent);
                        }
                    }
                }
    	    }
    	} else if(action.equals("jp.dranorel.action.MOT_HOLD_CALL")) {
    	    // Hold is toggled only from INCALL. Calls already on hold are left alone.
    	    if (CallConnectionManager.getUaState(ua) == UserAgent.UA_STATE_INCALL) {
                CallUtils.toggleHold(ua);
    	    }
    	} else if(action.equals("jp.dranorel.action.MOT_PUT_SETTINGS")) {
    	    ExtAppUtils.AutoConfig.importSettings(intent);
    	} else if(action.equals("jp.dranorel.action.REJECT_INCOMING_CALL")) {
    	    ExtAppUtils.RejectIncomingCall.setRejectIncomingCall(intent);
    	} else {
            // Unmatched actions are only logged.
            LogUtils.put("BT", "---- No action.(" + action +")");
        }
    }

    /**
     * Carrier call state as seen by the app. Both converters fall back to IDLE for unrecognised
     * input.
     */
    public enum PstnState {
        IDLE,
        RINGING,
        OFFHOOK;

        public static PstnState fromTelephonyState(int state) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    return PstnState.IDLE;
                case TelephonyManager.CALL_STATE_RINGING:
                    return PstnState.RINGING;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return PstnState.OFFHOOK;
                default:
                    return PstnState.IDLE;
            }
        }

        /**
         * Null or empty extras give IDLE. The cases match the platform's EXTRA_STATE string
         * values.
         */
        private static PstnState fromPhoneStateExtra(String extra) {
            if (TextUtils.isEmpty(extra)) {
                return IDLE;
            }

            switch (extra) {
                case "IDLE": // TelephonyManager.EXTRA_STATE_IDLE
                    return PstnState.IDLE;
                case "RINGING": // TelephonyManager.EXTRA_STATE_RINGING
                    return PstnState.RINGING;
                case "OFFHOOK": // TelephonyManager.EXTRA_STATE_OFFHOOK
                    return PstnState.OFFHOOK;
                default:
                    return PstnState.IDLE;
            }
        }
    }

	/**
	 * Bound to the main looper, so every message runs on the main thread whichever thread posted
	 * it. One static instance serves all callers, which lets removeMessages cancel earlier posts.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
            final String METHOD_NAME = "handleMsg";
            LogUtils.put("SIP", "ReceiveJobService." + METHOD_NAME + "(msg=" + msg.what + ")");
            Context context = DranoRelApp.getInstance().getApplicationContext();
            UserAgent ua = CallConnectionManager.getCurrentUa();
            switch (msg.what) {
                case MSG_SCAN:
                    WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                    // WifiManager is not null-checked here. The scan starts only if Wi-Fi is
                    // enabled when the message runs.
                    if (wfm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        wfm.startScan();
                    }
                    break;
            case MSG_HOLD:
                // Toggles carrier-side hold for the current call.
                CallUtils.toggleHold_pstn();
                break;
            case MSG_HANGUP:
                // An idle UA with a pending push call means the call exists only as push info, so
                // the push call is rejected. Otherwise the ringtone stops and the current UA's
                // call is rejected.
                final boolean pushWaiting = CallConnectionManager.isUaState(ua, UserAgent.UA_STATE_IDLE)
                        && PushCallManager.isIncomingState(ua);
                LogUtils.put("SIP", "... (MSG_HANGUP) push incoming? " + pushWaiting);
                if (pushWaiting) {
                    CallControlService.sendRejectCallIntent(PushCallManager.getCurrentPushCallInfo());
                } else {
                    CallControlService.sendStopRingToneIntent();
                    CallUtils.rejectCall(ua);
                }
                break;
            default:
                break;
		}
		}
	};
}

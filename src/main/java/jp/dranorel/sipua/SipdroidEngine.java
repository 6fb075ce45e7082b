/*
 * Drives SIP registration and call setup for six account slots. Each slot is backed by parallel
 * arrays (profile, SipProvider, UserAgent, RegisterAgent, keep-alive sender, wake lock) that share
 * one index. startEngine loads settings into profiles synchronously, then resolves the local
 * address asynchronously; in that callback it builds the providers and agents, sets outbound
 * proxies, marks the engine started, and calls register and listen. Registration runs off the
 * caller's thread: registerAsync queues register_main_new, which refreshes addresses, lets
 * setAccount decide each profile's register_on, and sends REGISTER. RegisterAgent results return
 * through the listener callbacks, which update notifications, the active slot and wake locks.
 * Static make-busy, reject and push flags gate calls process-wide, and haltAsync tears every slot
 * down so startEngine can rebuild them.
 */
package jp.dranorel.sipua;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.garlerix.phoneappli.PhoneAppliManager;
import jp.renvenor.service.AttendanceIntentService;
import jp.alrinor.sharedcontacts.PbxUtility;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.PackageUtils;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.NotificationHandler;
import jp.dranorel.management.NotificationHandler.RegisterStatus;
import jp.dranorel.net.KeepAliveSip;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.Phone.AccountType;
import jp.dranorel.sipua.RegisterAgent.State;
import jp.dranorel.sipua.phone.CallConnectionManager;
import jp.dranorel.sipua.phone.PushCallManager;
import jp.dranorel.sipua.ui.AlarmReceiver.AlarmType;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;
import org.dratevan.net.IpAddress;
import org.dratevan.net.SocketAddress;
import org.dratevan.sip.address.NameAddress;
import org.dratevan.sip.provider.SipProvider;
import org.dratevan.sip.provider.SipStack;

/**
 * Manages registrations, cancellations. And Signals incoming calls to the
 * application
 */
public class SipdroidEngine implements RegisterAgentListener {

    private static final String TAG = "MOTP/SipdroidEngine";

    /**
     * Network type the engine last set up for. register_main_new compares the requested mode with
     * mConnMode to detect a switch, and treats only a change toward MODE_WIFI as a mode change for
     * the address lookup.
     */
    public enum ConnMode {
        MODE_3G, MODE_WIFI
    }
    /**
     * Number of account slots. Every per-slot array is sized by it, and AccountType.fromIndex maps
     * a slot index to its account type. Slot 5 is the one checked for the transceiver, slots 1 to
     * 4 for call accounts, and slot 0 gets no status notifications.
     */
    public static final int LINES = 6;

    /**
     * Loaded from settings in startEngine and passed to every IpAddress lookup. It also decides
     * whether updateServerIpsAsync refreshes the STUN server address.
     */
    private static boolean isStunOn;
    /**
     * Set by setAccount when a local-side profile is chosen on Wi-Fi. register_main_new resets it
     * to false just before setAccount runs.
     */
    public boolean isLocalUser;

    public static final int UNINITIALIZED = 0;
    public static final int INITIALIZED = 2;
    String lastmsgs;

    /**
     * NAT mode read from settings in startEngine. It goes to each new SipProvider and to
     * MotSettings.Phone.isSipNatOn inside setAccount.
     */
    public static int sipNatType;
    /**
     * Empty when line keys are enabled; otherwise the park prefix from settings. It is refreshed
     * on every startEngine.
     */
    public static String parkPrefix;

    /**
     * Static, so the arrays outlive halt and restart. startEngine allocates them once at LINES
     * length; entries are then created lazily and never cleared, and halt only releases them.
     */
    private static WakeLock[] mRegisterWakeLockList;
    /**
     * Allocated together with the register wake locks and the same length. Every use checks its
     * entry for null before touching it.
     */
    private static WakeLock[] mScreenOnWakeLockList;

    /**
     * Serialises startEngine's setup and getAcviteRa's scan. The asynchronous startEngine callback
     * runs outside this lock.
     */
    private final Object lock = new Object();

    /**
     * Parallel per-slot arrays: index i of each belongs to the same account. Entries stay null
     * until the startEngine callback fills them, and halt sets them back to null.
     */
    private UserAgent[] mUaList;
    private RegisterAgent[] mRaList;
    private KeepAliveSip[] mKaList;
    private UserAgentProfile[] mUaProfileList;
    private SipProvider[] mSipProviderList;
    /**
     * Slot of the active call account, or -1. startEngine sets it to the first enabled
     * non-transceiver slot if it is still -1. getAcviteRa and register_main_new move it to a
     * registered slot, and register_main_new resets it only when no account is usable.
     */
    private int active_index = -1;
    /**
     * Second registered non-transceiver slot found by getAcviteRa, or -1. getActivePrimaryUa and
     * getActiveSecondaryUa fall back to it.
     */
    private int active_2nd = -1;
    /**
     * Line key used by call to build the "key=outgoing" button parameter when line keys are
     * enabled.
     */
    private String activeKey = null;
    /**
     * Becomes true only inside the startEngine success callback, and false at the end of halt.
     * Most lookups, register_main_new, setAccount, unregister and call return early while it is
     * false.
     */
    private boolean isEngineStarted = false;


    /**
     * Stores the line key name that the next call sends with its INVITE.
     */
    public void setActiveKey(String key) {
        activeKey = key;
    }

    /**
     * Recomputed on each startEngine from profiles that are enabled and have a password, realm and
     * username. register_main_new refuses to register when none of the three account kinds is in
     * use or active is false.
     */
    private boolean useLocalAcc = false;
    private boolean useGlobalAcc = true;
    private boolean useTransceiver = false;
    /**
     * True when slots 1 and 2 are both enabled with different usernames. is2ndAcUnreg is the same
     * test for slots 3 and 4. In either case register_main_new unregisters the partner slot before
     * registering.
     */
    private boolean is1stAcUnreg = false;
    private boolean is2ndAcUnreg = false;
    private boolean active = false;

    /**
     * Process-wide call gates. setMakeBusy sets both flags together, and setRejectIncomingCallFlg
     * sets only the incoming one.
     */
    static private boolean disableIncomingCallFlg;     // 着信拒否フラグ
    static private boolean disableOutgoingCallFlg;     // 発信拒否フラグ
    /**
     * Loaded from settings in startEngine. When true, both isAcceptIncomingCall overloads return
     * false regardless of any other flag.
     */
    static private boolean isOutOnly;

    /**
     * Numbers still allowed to ring while incoming calls are disabled. It is filled only by
     * setRejectIncomingCallFlg with disableResv true, and cleared on every make-busy or reject
     * change.
     */
    private static final List<String> rejectCallExcludedList = new ArrayList<String>();   // 着信拒否許可リスト

    /** サブスクライブ機能有効状態 */
    public static boolean isSubscribeEnabled = MotSettings.Phone.DEFAULT_MWI_ENABLED;

    /** PUSH着信利用状態 */
    public static boolean isPushCallEnabled = MotSettings.Phone.DEFAULT_ENABLED_PUSH;
    /** Lineキー押下によるPBX接続処理利用状態 */
    public static boolean isLinekeyEnabled = false;

    /**
     * Addresses used at the previous register_main_new, compared with the fresh ones to detect a
     * change. Both start as the loopback address, so a different real address marks a change on
     * the first run.
     */
    private String oldIpAddress = "127.0.0.1";
    private String oldStunIpAddress = "127.0.0.1";
    /**
     * Set true by registerAsync and register_main_new, and by expire before it re-registers.
     * register, sendOptions, sendSubscribe, unregisterAsync and screen_off all check it.
     */
    private boolean netConneced = true;
    private ConnMode mConnMode = ConnMode.MODE_3G;
    /**
     * When true, the next register_main_new that finds the addresses and mode unchanged still sets
     * change_flg, which reruns setAccount and listen, and then clears this flag. Failures and
     * startEngine set it.
     */
    public boolean force_init = false;
    /**
     * Starts true. While set, register_main_new reruns setAccount and listen; it is cleared at the
     * end of every register_main_new run that gets past the early checks.
     */
    public boolean change_flg = true;
    private static boolean save_busy = true;
    private int retry = 0;
    /**
     * Result of the last listen: -1 nothing tracked, 0 a local profile listened, 1 a global one.
     * register_main_new calls listen again whenever it is -1.
     */
    private int nowlisten = -1;

    public String target_url_tmp = "";
    /**
     * String resource id of the last outgoing-call error, read through get_ErrorMes. call
     * overwrites it on each refusal, and it starts at the start-failure message.
     */
    private int error_cd = R.string.start_failed;

    /**
     * Only allocates the per-slot arrays; every entry stays null until startEngine's callback
     * builds the slot objects.
     */
    public SipdroidEngine() {
        mUaList = new UserAgent[LINES];
        mRaList = new RegisterAgent[LINES];
        mKaList = new KeepAliveSip[LINES];
        mUaProfileList = new UserAgentProfile[LINES];
        mSipProviderList = new SipProvider[LINES];
    }

    /**
     * 発信拒否フラグを取得
     *
     * @return true:発信許可 / false:発信拒否
     */
    public static boolean isOutgoingEnabled() {
        // Inverts the make-busy outgoing flag. call still lets push-answer calls through when this
        // returns false.
        return !disableOutgoingCallFlg;
    }

    /**
     * 着信許否フラグを取得
     *
     * @return true:着信許可 / false:着信拒否
     */
    public static boolean isAcceptIncomingCall() {
        // Coarse check with no caller information, used to decide whether the engine should keep
        // registrations, wake locks and keep-alives for incoming calls.
        if (isOutOnly) {
            return false;
        }
        // True when incoming calls are on, or when they are off but at least one excluded number
        // could still ring. Example: disabled with list ["100"] gives true.
        return !disableIncomingCallFlg || !rejectCallExcludedList.isEmpty();
    }

    /**
     * 着信許否フラグを取得
     *
     * @return true:着信許可 / false:着信拒否
     */
    public static boolean isAcceptIncomingCall(
            String from_number, String from_name, boolean isExt,
            UserAgentProfile profile) {
        // An empty caller number is rejected before any other rule, including out-only mode.
        if (TextUtils.isEmpty(from_number)) {
            return false;
        }
        if (isOutOnly) {
            return false;
        }

        // With incoming disabled, only an exact match in the exclusion list rings. Example: list
        // ["100"], caller "100" returns true, caller "1000" returns false. The extension rule and
        // the settings reject list are not consulted in this mode.
        if (disableIncomingCallFlg) {
            // 【着信OFF時】着信拒否許可リストに登録されている場合のみ着信許可
            for (String disableCallNumber : rejectCallExcludedList) {
                if (from_number.equals(disableCallNumber)) {
                    return true;
                }
            }
            return false;
        }

        // A null profile is checked as AccountType.NONE for the extension-call rule.
        AccountType acc_type = AccountType.NONE;
        if (profile != null) {
            acc_type = profile.getAccountType();
        }
        // Extension calls to an account type configured to reject them are refused before the
        // settings reject list is checked.
        if (isExt && MotSettings.Phone.isRejectExtCall(acc_type)) {
            return false;
        }

        // The final decision rests on the settings reject list, matched by number, name and
        // extension flag.
        return !MotSettings.Phone.isRejectCall(from_number, from_name, isExt);
    }

    /**
     * ビジー状態設定
     */
    public static void setMakeBusy(boolean isMakeBusy) {
        // Make-busy blocks both directions at once and drops the exclusion list, so a later
        // setRejectIncomingCallFlg must supply exclusions again.
        disableIncomingCallFlg = isMakeBusy;
        disableOutgoingCallFlg = isMakeBusy;
        rejectCallExcludedList.clear();

        // Leaving make-busy restarts the engine from Receiver.engine() so registrations are
        // rebuilt. With push calls enabled no restart happens.
        if (!isMakeBusy && !isPushCallEnabled) {
            // 解除された場合のみ再起動
            Receiver.engine().restart();
        }
    }

    /**
     * 着信拒否フラグ・設定をセットする
     *
     * @param disableResv       [IN]  着信許可状態（true：着信拒否）
     * @param rejectExcludeList [IN]  着信拒否除外リスト
     */
    public static void setRejectIncomingCallFlg(
            boolean disableResv, List<String> rejectExcludeList) {
        // Evaluated before the flag changes, so it captures whether incoming calls were blocked
        // under the old settings. Example: push off, disabled true and an empty list make it true;
        // a later call with disableResv false then restarts the engine.
        boolean isCallRejected = (!isPushCallEnabled && !isAcceptIncomingCall());

        disableIncomingCallFlg = disableResv;

        // The list is rebuilt from scratch each time. Null or empty numbers are skipped, and
        // duplicates are kept as given.
        rejectCallExcludedList.clear();
        if (disableResv) {
            // 着信拒否除外リストは"着信拒否時"のみ
            if (rejectExcludeList != null) {
                for (String number : rejectExcludeList) {
                    if (!TextUtils.isEmpty(number)) {
                        rejectCallExcludedList.add(number);
                    }
                }
            }
        } else {
            // Re-enabling incoming calls restarts the engine only if they were blocked before and
            // push calls are off. With isOutOnly set, isCallRejected is always true, so this
            // branch restarts whenever disableResv is false.
            if (isCallRejected) {
                Receiver.engine().restart();
            }
        }
    }

    /**
     * エンジンが稼働中かを判定する
     *
     * @return true：稼動中
     */
    public boolean isEngineStarted() {
        return isEngineStarted;
    }

    /**
     * Registers with the SIP server
     */
    public boolean startEngine() {
        // The synchronized block covers settings loading and the IP lookup request only; the slot
        // objects are built later in the lookup's callback, outside this lock.
        LogUtils.put("SIP", "Start Engine.......... ");
        synchronized (lock) {
            try {
                // setting load start ----------------------------------------------
                option_period = MotSettings.Phone.getOptionPeriod();
                isStunOn = MotSettings.Phone.isUseStun();
                sipNatType = MotSettings.Phone.getSipNatType();
                int videoMode = MotSettings.Phone.getVideoMode().ordinal();
                isPushCallEnabled = MotSettings.Phone.usePushIncomingCall();
                isOutOnly = MotSettings.Phone.isOutOnly();
                isSubscribeEnabled = MotSettings.Phone.useParkKey();
                isLinekeyEnabled = MotSettings.Phone.useLineKey();
                parkPrefix = isLinekeyEnabled ? "" : MotSettings.Phone.getParkPrefix();
                int len_wakelock = mUaList.length;
                // Allocated once for the process because the arrays are static, and sized from
                // mUaList, which always has LINES entries.
                if (mRegisterWakeLockList == null) {
                    mRegisterWakeLockList = new WakeLock[len_wakelock];
                    mScreenOnWakeLockList = new WakeLock[len_wakelock];
                }

                // Builds a fresh UserAgentProfile for every slot from settings, replacing the
                // previous profiles, so later steps find no null profile after this loop.
                for (int i = 0; i < mUaList.length; i++) {
                    // 設定のロード
                    AccountType acc_type = AccountType.fromIndex(i);
                    boolean enabled = MotSettings.Phone.isAccountEnabled(acc_type);
                    String username = MotSettings.Phone.getUserName(i);
                    // An account without a user name is forced disabled even if the setting
                    // enables it.
                    if (TextUtils.isEmpty(username)) {
                        // ユーザー名がない場合は該当アカウントを無効にする
                        enabled = false;
                    }
                    String tenantCode = MotSettings.Phone.getTenantCode(i);
                    // The tenant code is prefixed to the user name. Example: tenant "T1" and user
                    // "200" give "T1200". That prefixed name is also the default from name and the
                    // value matched by getActiveUa and getPushCallUa.
                    if (!TextUtils.isEmpty(tenantCode) && !TextUtils.isEmpty(username)) {
                        // テナントコードをユーザー番号の先頭に付与する
                        username = tenantCode + username;
                    }
                    String passwd = MotSettings.Phone.getPassword(i);
                    String realm = MotSettings.Phone.getDomain(i);
                    // With no domain configured, the server address serves as the realm.
                    if (TextUtils.isEmpty(realm)) {
                        realm = MotSettings.Phone.getServerAddr(i);
                    }
                    String qvalue = MotSettings.Phone.getQValue();
                    String from_name = MotSettings.Phone.getFromUser(i);
                    if (TextUtils.isEmpty(from_name)) {
                        from_name = username;
                    }
                    boolean force_wifi = MotSettings.Phone.isForceWifi(acc_type);
                    int port = MotSettings.Phone.getSipPort(i);

                    // ここで、設定値UserAgentProfileを、一括作成する.
                    mUaProfileList[i] = new UserAgentProfile(acc_type, enabled, videoMode,
                            username, passwd, realm, qvalue, from_name, force_wifi, port, tenantCode);

                    // Only fills active_index while it is -1. halt does not reset it, so a value
                    // from an earlier run stays until getAcviteRa or register_main_new changes it.
                    if (acc_type != AccountType.TRANSCEIVER) {
                        if (active_index == -1 && enabled) {
                            active_index = i;
                        }
                    }
                }

                // 各設定を、セット
                useLocalAcc = false;
                useGlobalAcc = false;
                useTransceiver = false;
                active = false;
                for (UserAgentProfile profile : mUaProfileList) {
                    if (profile.isEnabled()
                            && !TextUtils.isEmpty(profile.passwd)
                            && !TextUtils.isEmpty(profile.realm)
                            && !TextUtils.isEmpty(profile.username)) {
                        switch (profile.getAccountType()) {
                            case PRIMARY_L:
                            case SECONDARY_L:
                                useLocalAcc = true;
                                active = true;
                                break;
                            case PRIMARY_G:
                            case SECONDARY_G:
                                useGlobalAcc = true;
                                active = true;
                                break;
                            case TRANSCEIVER:
                                useTransceiver = true;
                                active = true;
                                break;
                            default:
                                active = true;
                        }
                    }
                }

                // Global SIP stack settings, shared by every provider created afterwards.
                SipStack.init(null);
                SipStack.debug_level = 0;

                // Default user-Agent SIP message.
                StringBuilder sb = new StringBuilder();
                // Builds the User-Agent and Server header value: a prefix chosen by package type,
                // then "a0-", the app version name, "/", the device model, and "(release)" when
                // the OS release is known. Example for the default case: "MOT-Phone-a0-" + version
                // + "/" + model + "(" + release + ")".
                switch (PackageUtils.getPackageType()) {
                    case OEM_ISLENET:
                        sb.append("ismart-");
                        break;
                    case OEM_TAYORERU:
                        sb.append("tayoreru-");
                        break;
                    case OEM_ADJUST_ONE:
                        sb.append("CloudPhoneBiz-");
                        break;
                    case OEM_BELLTECHNOS:
                        sb.append("OFFiCE-PHONE-");
                        break;
                    case OEM_MEGA:
                        sb.append("SPICA-");
                        break;
                    case MOT_ENTRANCE:
                    case MOT_ENTRANCE_CLIENT:   // エントランスアプリ
                        sb.append("MOT-Mansion-");
                        break;
                    // ご予約チェックアプリ
                    case RESERVE_CHECK:
                    case BOOTH_IN:
                        sb.append("MOT/Frmember-");
                        break;
                    case OEM_REBITA:
                        sb.append("MOT/Rebita-");
                        break;
                    case OEM_TREEBASE:
                        sb.append("MOT/Treebase-");
                        break;
                    case OEM_LIBPORT:
                        sb.append("MOT/Libport-");
                        break;
                    case OEM_KAWATA:
                        sb.append("MOT/Kawata-");
                        break;
                    case MY_SEMINAR:
                        sb.append("MOT/MiriNor-");
                        break;
                    case BRARIRO:
                        sb.append("MOT-BRARIRO-");
                        break;
                    case BRARIRO_LITE:
                        sb.append("MOT-BRARIRO-C-");
                        break;
                    case OEM_FAVHOTEL:
                        sb.append("MOT-BRARIRO-FAV-");
                        break;
                    case MOT_RECEPTION:
                        sb.append("MOT-Reception-");
                        break;
                    default:
                        sb.append("MOT-Phone-");
                        break;
                }
                sb.append("a0-");
                sb.append(DranoRelApp.getVersionName()).append("/").append(Build.MODEL);
                if (Build.VERSION.RELEASE != null) {
                    sb.append("(").append(Build.VERSION.RELEASE).append(")");
                }
                SipStack.server_info = SipStack.ua_info = sb.toString();
                // Stack-wide timing in milliseconds: retransmission intervals are capped at 4 s
                // and a transaction gives up after 32 s.
                SipStack.max_retransmission_timeout = 4000L;
                SipStack.transaction_timeout = 32000L;

                // IPアドレス設定
                if (NetworkMonitor.isWiFiConnected(!isEngineStarted)) {
                    // WiFi接続状態
                    mConnMode = ConnMode.MODE_WIFI;
                } else {
                    // モバイル接続状態
                    mConnMode = ConnMode.MODE_3G;
                }
                // mConnMode was just chosen from the Wi-Fi state. The lookup below reports through
                // the listener, and isEngineStarted becomes true only in its success path, so the
                // value startEngine returns is whatever the flag holds when this call returns.
                LogUtils.put("SIP", "######## StartEngine.. set LocalIpInit(Async) start.");
                // The success callback builds every slot's provider and agents, publishes the
                // out-only or reject notification, sets proxies, and only then marks the engine
                // started and registers.
                IpAddress.setLocalIpAddressInitAsync(mConnMode == ConnMode.MODE_WIFI, isStunOn, new ResultListener<Boolean>() {
                    @Override
                    public void onResultsSucceded(Boolean result) {
                        Context ctx = DranoRelApp.getInstance();
                        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                        // i tracks the slot index alongside the enhanced for loop, so it must be
                        // incremented on the null path as well.
                        if (mUaProfileList != null) {
                            int i = 0;
                            int ext_rej_ct = 0;
                            for (UserAgentProfile profile : mUaProfileList) {
                                if (profile == null) {
                                    i++;
                                    continue;
                                }
                                // WakeLock 取得
                                if (mRegisterWakeLockList[i] == null) {
                                    // A slot's register wake lock is created only when incoming
                                    // calls are accepted at that moment. Once created, it is
                                    // reused on every later start because the array is static.
                                    if (isAcceptIncomingCall()) {
                                        mRegisterWakeLockList[i] = pm
                                                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                                        GlobalParam.APP_NAME + ":Engine");
                                    }
                                }

                                // The protocol is per slot, but it is written into the single
                                // stack-wide transport array, so after this loop that array holds
                                // the last slot's value. register_main_new later reads it as "tcp"
                                // or not. TLS is carried as "tcp" on port 5061 with isTls set.
                                String proto = MotSettings.Phone.getSipProtocol(i);
                                SipStack.default_transport_protocols = new String[1];
                                SipStack.default_transport_protocols[0] = proto;
                                if (proto.equals("tls")) {
                                    SipStack.default_transport_protocols[0] = "tcp";
                                    mUaProfileList[i].sipport = 5061;
                                    mUaProfileList[i].isTls = true;
                                }

                                // The provider binds to the STUN address for STUN profiles and to
                                // the local address otherwise, using the profile's SIP port. The
                                // global sipNatType and save_busy values apply to every slot.
                                if (mSipProviderList != null && i < mSipProviderList.length) {
                                    mSipProviderList[i] = new SipProvider(
                                            profile.use_stun ? IpAddress.getStunAddr()
                                                    : IpAddress.localIpAddress, 0, profile.use_stun,
                                            save_busy, sipNatType, profile.sipport);
                                    // The Contact URL depends on the provider's address state, so
                                    // it is derived only after the provider exists. A from URL
                                    // without a domain gets "@realm" appended. Example: "200" with
                                    // realm R becomes "200@R".
                                    profile.contact_url = getContactURL(profile.username, mSipProviderList[i]);
                                    if (!profile.from_url.contains("@")) {
                                        profile.from_url = profile.from_url + "@" + profile.realm;
                                    }
                                    // With STUN and a known NAT port, media uses the NAT-mapped
                                    // port instead of the configured one.
                                    if (profile.use_stun && IpAddress.natPort > 0) {
                                        profile.audio_port = IpAddress.natPort;
                                    }
                                    if (mSipProviderList[i] != null) {
                                        // UserAgent and RegisterAgent share the slot's provider,
                                        // and the engine itself becomes the RegisterAgent
                                        // listener. A keep-alive sender exists only while incoming
                                        // calls are accepted and the interval is positive, which
                                        // means push calls are off.
                                        mUaList[i] = new UserAgent(mSipProviderList[i], profile);
                                        mRaList[i] = new RegisterAgent(mSipProviderList[i], profile, SipdroidEngine.this);
                                        if (isAcceptIncomingCall() && getKeepaliveInterval(i) > 0) {
                                            mKaList[i] = new KeepAliveSip(mSipProviderList[i], 100000L);
                                        }
                                    }
                                }
                                i++;
                            }

                            // 設定
                            UserAgentProfile profile1 = mUaProfileList[1];
                            // Slots 1 to 4 are dereferenced without null checks; this relies on
                            // the profile loop in startEngine having filled every slot.
                            UserAgentProfile profile2 = mUaProfileList[2];
                            UserAgentProfile profile3 = mUaProfileList[3];
                            UserAgentProfile profile4 = mUaProfileList[4];
                            is1stAcUnreg = false;
                            is2ndAcUnreg = false;
                            // Example: slot 1 user "200" and slot 2 user "201", both enabled, give
                            // is1stAcUnreg true. Equal names, or either slot disabled, leave it
                            // false.
                            if (profile1.isEnabled() && profile2.isEnabled()) {
                                if (!profile1.username.equals(profile2.username)) {
                                    is1stAcUnreg = true;
                                }
                            }
                            if (profile3.isEnabled() && profile4.isEnabled()) {
                                if (!profile3.username.equals(profile4.username)) {
                                    is2ndAcUnreg = true;
                                }
                            }
                            // ---------------------------
                            StringBuilder sb = new StringBuilder();
                            // Builds "(a, b)" from the usernames of slots 1 to 3 whose account
                            // type rejects extension calls, while user_ct counts all enabled
                            // accounts among those three slots.
                            sb.append("(");
                            int user_ct = 0;
                            for (int idx = 1; idx < 4; idx++) {
                                UserAgentProfile profile = mUaProfileList[idx];
                                if (profile != null && profile.isEnabled()) {
                                    user_ct++;
                                    AccountType acc_type = profile.getAccountType();
                                    boolean isReject = MotSettings.Phone.isRejectExtCall(acc_type);
                                    if (isReject) {
                                        if (ext_rej_ct > 0) {
                                            sb.append(", ");
                                        }
                                        sb.append(profile.username);
                                        ext_rej_ct++;
                                    }
                                }
                            }
                            sb.append(")");

                            // 管理外発信のみ設定の場合
                            if (isOutOnly || ext_rej_ct > 0) {
                                String msg = "";
                                if (isOutOnly) {
                                    // 全てのアカウントが着信不可の場合は「発信専用」と表示する
                                    msg = ctx.getString(R.string.regstat_outonly);
                                } else {
                                    msg = ctx.getString(R.string.settings_reject_notification);
                                    if (ext_rej_ct < user_ct) {
                                        // 一部のアカウントのみ拒否の場合は対象アカウントを付記する
                                        msg += sb.toString();
                                    }
                                }
                                NotificationHandler.notifyOutOnly(msg);
                            } else {
                                NotificationHandler.cancelOutOnly();
                            }
                        }

                        // 必要があるなら、proxy をセットする
                        checkEngine();

                        // A hangup that started while the address lookup ran halts the engine
                        // instead of starting it. Otherwise force_init makes the first
                        // register_main_new rerun setAccount even when the address looks
                        // unchanged.
                        if (DranoRelApp.isHangupStarted()) {
                            LogUtils.put("SIP", "Hangup alreaedy started... halt()!!!");
                            haltAsync(null);
                        } else {
                            LogUtils.put("SIP", "Engine.StartEngine().... set isStarted flg 'true'");
                            isEngineStarted = true;
                            force_init = true;
                            register();
                            listen();
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        // On a lookup failure, nothing is built and isEngineStarted keeps its
                        // previous value, so later register calls stop at register_main_new's
                        // started check.
                        LogUtils.put("SIP", "StartEngine.setLocalIpAddressInit() failed: " + e);
                    }
                });
            } catch (Exception error) {
                // ---- error ----
                LogUtils.put("SIP", "StargEngine.error: " + error);
            }
        }
        // The value here is read as it stands when the lookup request returns, before or
        // regardless of its callback.
        return isEngineStarted;
    }

    /**
     * Gets the UserAgentProfile (index 1-4 (1,2)-local, (3-4)-global)
     *
     * @param
     * @return UserAgentProfile
     */
    public UserAgentProfile getUserAgentProfile(int index) {
        // Profiles exist from the start of startEngine, but this hides them until the engine is
        // marked started.
        if (!isEngineStarted) {
            return null;
        }

        UserAgentProfile profile = null;
        if (mUaProfileList != null && (index >= 0 && index < mUaProfileList.length)) {
            profile = mUaProfileList[index];
        }
        return profile;
    }

    /**
     * Gets the UserAgent by accountType
     *
     * @param type
     * @return UserAgent
     */
    public UserAgent getUserAgent(AccountType type) {
        // Maps the account type to its slot through AccountType.getIndex; an index outside 0 to 5
        // yields null.
        return getUserAgent(type.getIndex());
    }

    /**
     * Gets the UserAgent (index 1-4 (1,2)-local, (3-4)-global)
     *
     * @param index
     * @return UserAgent
     */
    public UserAgent getUserAgent(int index) {
        UserAgent ua = null;
        if (mUaList != null && (index >= 0 && index < mUaList.length)) {
            ua = mUaList[index];
        }
        return ua;
    }

    /**
     * Gets the UserAgent
     *
     * @param sip
     * @return UserAgent
     */
    public UserAgent getUserAgent(SipProvider sip) {
        // Matches by provider equality. The first slot whose UserAgent's provider equals sip wins,
        // and null comes back when none match or the engine was halted.
        UserAgent ua = null;
        if (mUaList != null) {
            for (UserAgent item : mUaList) {
                SipProvider target = null;
                if (item != null) {
                    target = item.getSipProvider();
                }
                if (target != null && target.equals(sip)) {
                    ua = item;
                    break;
                }
            }
        }
        return ua;
    }

    /**
     * アクティブなプライマリーアカウントを返す
     *
     * @return UserAgent
     */
    public UserAgent getActivePrimaryUa() {
        // アクティブ(1st)が該当しない場合はアクティブ(2nd)を確認する
        if (active_index == 1
                || active_index == 2) {
            // Slots 1 and 2 count as primary here. The indices come from getAcviteRa or
            // register_main_new, so the result reflects the last scan, not the current
            // registration state.
            return getUserAgent(active_index);
        }
        else if (active_2nd == 1
                || active_2nd == 2) {
            return getUserAgent(active_2nd);
        }
        return null;
    }

    /**
     * アクティブなセコンダリアカウントを返す
     *
     * @return UserAgent
     */
    public UserAgent getActiveSecondaryUa() {
        // アクティブ(1st)が該当しない場合はアクティブ(2nd)を確認する
        if (active_index == 3
                || active_index == 4) {
            // Slots 3 and 4 count as secondary, with the same fallback from active_index to
            // active_2nd.
            return getUserAgent(active_index);
        }
        else if (active_2nd == 3
                || active_2nd == 4) {
            return getUserAgent(active_2nd);
        }
        return null;
    }

    public UserAgent getActiveUa(String activeUser) {
        // Finds the first slot whose profile username exactly equals activeUser, including any
        // tenant prefix. It returns that slot's UserAgent, which may be null if the slot was not
        // built.
        if (!isEngineStarted) {
            return null;
        }

        UserAgent activeUa = null;
        if (TextUtils.isEmpty(activeUser) || mUaProfileList == null) {
            return activeUa;
        }

        for (int i = 0; i < mUaProfileList.length; i++) {
            UserAgentProfile profile = mUaProfileList[i];
            if (profile != null && activeUser.equals(profile.username)) {
                activeUa = mUaList[i];
                break;
            }
        }
        return activeUa;
    }

    /**
     * Gets the RegisterAgent (index 1-4 (1,2)-local, (3-4)-global)
     *
     * @param
     * @return RegisterAgent
     */
    public RegisterAgent[] getRegisterAgentList() {
        // Returns the engine's own array object, so callers see entries change when halt nulls
        // them or the start callback refills them.
        return mRaList;
    }

    /**
     * Gets the RegisterAgent (index 1-4 (1,2)-local, (3-4)-global)
     *
     * @param uagent
     * @return RegisterAgent
     */
    public RegisterAgent getRegisterAgentFor(UserAgent uagent) {
        // Resolves the slot through the profile's account type, so a UserAgent whose profile type
        // maps outside 0 to 5 yields null.
        RegisterAgent ra = null;
        UserAgentProfile prof = null;
        if (uagent != null) {
            prof = uagent.getUaProfile();
        }

        if (prof != null) {
            ra = getRegisterAgent(prof.getAccountType().getIndex());
        }
        return ra;
    }

    /**
     * Gets the RegisterAgent (index 1-4 (1,2)-local, (3-4)-global)
     *
     * @param index
     * @return RegisterAgent
     */
    public RegisterAgent getRegisterAgent(int index) {
        RegisterAgent ra = null;
        if (mRaList != null && (index >= 0 && index < mRaList.length)) {
            ra = mRaList[index];
        }
        return ra;
    }

    /**
     * Gets the Active RegisterAgent
     *
     * @param
     * @return RegisterAgent
     */
    public RegisterAgent getAcviteRa() {
        // Scans slots 1 to 5, skipping 0. It resets active_2nd, then makes the first successfully
        // registered non-transceiver slot active and the second one active_2nd, ignoring any
        // further ones. Example: slots 2 and 3 registered gives active 2 and 2nd 3. If none
        // succeeded, active_index keeps its old value and null is returned.
        synchronized (lock) {
            if (!isEngineStarted) {
                return null;
            }

            RegisterAgent ra = null;
            int[] idx_ary = new int[]{1, 2, 3, 4, 5};

            // アクティブ(2nd)をリセットする
            Receiver.setActiveIndex_2nd(-1);
            active_2nd = -1;
            for (int i = 0; i < idx_ary.length; i++) {
                int idx = idx_ary[i];
                // Logs each slot's profile and agent state so the active-slot choice can be
                // traced.
                LogUtils.put("SIP", "... UserProf#" + idx
                        + ((mUaProfileList == null || mUaProfileList[idx] == null)
                        ? " is NULL"
                        : (" reg on=" + mUaProfileList[idx].register_on + ", enabled: " + mUaProfileList[idx].isEnabled()))
                        + ", RA#" + idx
                        + ((mRaList == null || mRaList[idx] == null)
                        ? " is NULL"
                        : (" state= " + mRaList[idx].getCurrentState())));

                // 登録状態毎の処理
                if (mUaProfileList != null && mUaProfileList[idx] != null) {
                    if (mRaList != null && mRaList[idx] != null) {

                        if (mUaProfileList[idx].isEnabled() && mUaProfileList[idx].register_on) {
                            if (mRaList[idx].isRegisterSucceed()) {
                                LogUtils.put("SIP", "RA#" + idx + " registerSucceeded.");
                                AccountType type = mUaProfileList[idx].getAccountType();
                                if (type != AccountType.TRANSCEIVER) {
                                    LogUtils.put("SIP", "... set " + idx + " -> " + ((ra == null) ? "Active1st" : "Active2nd"));
                                    if (ra == null) {
                                        active_index = idx;
                                        Receiver.setActiveIndex(idx);
                                        ra = mRaList[idx];
                                    } else {
                                        active_2nd = idx;
                                        Receiver.setActiveIndex_2nd(idx);
                                    }
                                }
                            }
                            // Each RegisterAgent's enabled flag mirrors enabled and register_on on
                            // its profile, so this scan also applies the register_on decisions
                            // made by setAccount.
                            mRaList[idx].setEnabled(true);
                        } else {
                            // 無効にされた場合は、登録解除済みと判定する
                            mRaList[idx].setEnabled(false);
                        }

                    }
                }

            }

            return ra;
        }
    }

    /**
     * Creates Contact-URL
     *
     * @param	userid	[IN]	ユーザー番号
     * @param	sip		[IN]	プロバイダ情報
     *
     * @return Contact-URL
     */
    public static String getContactURL(String userid, SipProvider sip) {
        int atindex = userid.indexOf("@");
        if (atindex != -1) {
            userid = userid.substring(0, atindex);
        }

        LogUtils.put("SIP", ">>>>>>>>>>>>> (" + userid + ")"
                + " isUseSipNat? " + sip.isUseSipNat()
                + ", isUserStun? " + sip.isUseStun()
                + ", hasReceivedAddr? " + sip.hasReceivedAddress()
                + "(" + sip.getReceivedAddress() + ":" + sip.getRPort() + ")");
        if (sip.isUseSipNat()) {
            return userid + "@" + IpAddress.localIpAddress
                    + (sip.getPort() != 0 ? ":"+sip.getPort() : "")
                    + ";transport=" + sip.getDefaultTransport();
        }
        else if (sip.hasReceivedAddress()) {
            return userid + "@" + sip.getReceivedAddress()
                    + (sip.getRPort() != 0 ? ":" + sip.getRPort() : (sip.getPort() != 0 ? ":" + sip.getPort() : ""))
                    + ";transport=" + sip.getDefaultTransport();
        } else if (sip.isUseStun()) {
            return userid + "@" + IpAddress.getStunAddr()
                    + (sip.getRPort() != 0 ? ":" + sip.getRPort() : (sip.getPort() != 0 ? ":" + sip.getPort() : ""))
                    + ";transport=" + sip.getDefaultTransport();
        }
        return userid + "@" + IpAddress.localIpAddress
                + (sip.getRPort() != 0 ? ":" + sip.getRPort() : (sip.getPort() != 0 ? ":" + sip.getPort() : ""))
                + ";transport=" + sip.getDefaultTransport();
    }

    /**
     * Options period in seconds as loaded by startEngine, default 600.
     */
    public int getOptionExp() {
        return option_period;
    }

    /**
     * Points the provider at the slot's PBX address from settings on the provider's target port.
     * The realm is passed only for TLS slots, null otherwise. Resolution or parse failures are
     * only logged.
     */
    private void setOutboundProxy(SipProvider sip, int acctypeIdx) {
        if (!isEngineStarted) {
            return;
        }

        if (sip != null) {
            try {
                String realm = null;
                // TLSの場合は、realm をセットする必要がある.
                if (mUaProfileList != null && mUaProfileList[acctypeIdx] != null && mUaProfileList[acctypeIdx].isTls) {
                    realm = mUaProfileList[acctypeIdx].realm;
                }
                sip.setOutboundProxy(new SocketAddress(IpAddress.getByName(MotSettings.Phone.getPbxIpAddr(acctypeIdx)),
                        Integer.valueOf(sip.getTargetPort())), realm);
            } catch (Exception e) {
                Log.e(TAG, "setOutboundProxy(" + acctypeIdx + ") failed. " + e);
            }
        }
    }

    /**
     * Variant used when unregistering a partner slot: the proxy is the realm host of the profile
     * at acctypeIdx on that profile's SIP port, with no realm passed.
     */
    private void setOutboundProxy2(SipProvider sip, int acctypeIdx) {
        if (!isEngineStarted) {
            return;
        }

        if (sip != null && mUaProfileList != null && mUaProfileList[acctypeIdx] != null) {
            try {
                sip.setOutboundProxy(
                        new SocketAddress(
                                IpAddress.getByName(mUaProfileList[acctypeIdx].realm),
                                mUaProfileList[acctypeIdx].sipport), null);
            } catch (Exception e) {
                Log.e(TAG, "setOutboundProxy2(" + acctypeIdx + ") failed. " + e);
            }
        }
    }

    /**
     * Runs on a new thread because proxy setup resolves host names. It only touches providers that
     * have no outbound proxy yet, so existing proxies are kept; updateServerIpsAsync is the path
     * that overwrites them.
     */
    public void checkEngine() {
        if (DranoRelApp.isHangupStarted()) return;
        (new Thread() {
            @Override
            public void run() {
                if (mSipProviderList != null) {
                    int idx = 0;
                    for (SipProvider sip : mSipProviderList) {
                        if (sip != null && !sip.hasOutboundProxy()) {
                            setOutboundProxy(sip, idx);
                        }
                        idx++;
                    }
                }
            };
        }).start();
    }

    private Context getUIContext() {
        return DranoRelApp.getInstance().getApplicationContext();
    }

    /**
     * Media details of the current call UserAgent, or 0 when there is no call; the sibling getters
     * return null instead for string values.
     */
    public int getRemoteVideo() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.remote_video_port;
        } else {
            return 0;
        }
    }

    public int getVideoPayloadNo() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.video_payloadNo;
        } else {
            return 0;
        }
    }

    public int getLocalVideo() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.local_video_port;
        } else {
            return 0;
        }
    }

    public String getRemoteAddr() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.remote_media_address;
        } else {
            return null;
        }
    }

    /**
     * SPROP
     *
     * @return the sprop
     */
    public String getSProp() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.remote_sprop_parameter;
        } else {
            return null;
        }
    }

    /**
     * profile_level_id
     *
     * @return the levelid
     */
    public String getLevelId() {
        UserAgent ua = CallConnectionManager.getMotCallUa();
        if (ua != null) {
            return ua.remote_level_id;
        } else {
            return null;
        }
    }

    /**
     * Clears the stored expiry, forces unused (NONE) slots to unregister, and flips locally
     * REGISTERED agents to UNREGISTERED without network traffic. When incoming calls are accepted,
     * it then re-registers; otherwise the status icon is hidden.
     */
    public void expire() {
        Receiver.clearRegisterExpireTime();
        if (mRaList != null) {
            for (RegisterAgent ra : mRaList) {
                if (ra != null) {
                    if (ra.user_profile.getAccountType() == AccountType.NONE) {
                        // 利用されていないアカウントの状態を未登録(UNREGISTERED)状態にするため、処理を追加
                        ra.unregister();
                    }
                    // レジスタ状態が「登録済み(REGISTERED)」の場合のみ、状態を未登録へ更新する
                    if (ra.isCurrentState(RegisterAgent.State.REGISTERED)) {
                        ra.setCurrentState(RegisterAgent.State.UNREGISTERED);
                        if (!isAcceptIncomingCall() && ra.user_profile.getAccountType() != AccountType.NONE) {
                            LogUtils.put("SIP", "**** expire(): clear stateIcon");
                            NotificationHandler.cancelRegisterStatus();    // 設定上着信させない場合は登録ステータスアイコン非表示
                        }
                    }
                }
            }
        }
        if (isAcceptIncomingCall()) {
            setNetConn(true);
            register();
        }
    }

    /**
     * Without a network the result listener gets false immediately and nothing is sent. The given
     * listener is attached only to enabled agents and detached again when no un-REGISTER was sent.
     */
    public void unregisterAsync(final RegisterAgentListener listener, ResultListener<Boolean> resultListener) {

        if (!isNetConn()) {
            if (resultListener != null) {
                resultListener.onResultsSucceded(false);
            }
            return;
        }

        if (listener != null && mRaList != null) {
            for (RegisterAgent ra : mRaList) {
                if (ra != null && ra.getUaProfile() != null && ra.getUaProfile().isEnabled()) {
                    ra.addListener(listener);
                }
            }
        }

        final MotAsyncTask<Boolean> task = new MotAsyncTask<>(
                new Command<Boolean>() {
                    @Override
                    public Boolean execute() throws JSONException, IOException {
                        boolean result = unregister();
                        LogUtils.put("SIP", "-------unregisterAsync(): send UN-REG done? "+result);
                        if (!result) {
                            if (listener != null) {
                                removeRegisterAgentListener(listener);
                            }
                        }
                        return result;
                    }
                }, resultListener, DranoRelApp.getInstance(), false);
        task.execute();
    }

    /**
     * UnRegister From the SIP Server
     *
     * @return boolean
     */
    public boolean unregister() {
        // Attempts every slot whose profile has register_on and returns true if at least one
        // un-REGISTER was sent.
        boolean ret = false;
        if (mRaList != null) {
            int i = 0;
            for (RegisterAgent ra : mRaList) {
                if (ra != null && ra.user_profile != null && ra.user_profile.register_on) {
                    if (unregister(i)) {
                        ret = true;
                    }
                }
                i++;
            }
        }
        return ret;
    }

    /**
     *  UnRegister From the SIP Server by Agent
     *
     * @return boolean
     */
    private boolean unregister(int i) {
        // Requires a started engine and a slot with profile, provider and agent present, plus a
        // non-empty username and realm. Otherwise it returns false without sending anything.
        if (!isEngineStarted) {
            return false;
        }

        if (mUaProfileList != null && (i >= 0 && i < mUaProfileList.length)) {
            UserAgentProfile uaProfile = mUaProfileList[i];
            SipProvider sip = null;
            if (mSipProviderList != null && (i < mSipProviderList.length)) {
                sip = mSipProviderList[i];
            }
            RegisterAgent ra = null;
            if (mRaList != null && (i < mRaList.length)) {
                ra = mRaList[i];
            }

            if (uaProfile != null && sip != null && ra != null) {
                if (!TextUtils.isEmpty(uaProfile.username) && !TextUtils.isEmpty(uaProfile.realm)) {
                    // The agent needs a Contact URL to unregister, so it is derived here if the
                    // start callback or an earlier run did not set one.
                    if (TextUtils.isEmpty(uaProfile.contact_url)) {
                        uaProfile.contact_url = getContactURL(uaProfile.username, sip);
                    }
                    if (ra.unregister()) {
                        // Period 0 for both keep-alive alarms, the same call halt uses to remove
                        // them, since an unregistering slot no longer needs keep-alives.
                        Receiver.sendAlarm(AlarmType.KEEP_ALIVE, 0);
                        Receiver.sendAlarm(AlarmType.KEEP_ALIVE_INCALL, 0);
                        // 登録*解除*中の表示更新
                        LogUtils.put("SIP", "!!!!!!!!!!!!!! unregister(" + i + ") [notify: PROGRESS]");
                        // ステータス更新
                        RegisterStatus st1st = RegisterStatus.UNCHANGE;
                        RegisterStatus st2nd = RegisterStatus.UNCHANGE;
                        RegisterStatus stTran = RegisterStatus.UNCHANGE;
                        // Only the status field matching this slot's account type shows progress;
                        // types not listed leave all three UNCHANGE.
                        switch (AccountType.fromIndex(i)) {
                            case PRIMARY_L:
                            case PRIMARY_G:
                                st1st = RegisterStatus.PROGRESS;
                                break;
                            case SECONDARY_L:
                            case SECONDARY_G:
                                st2nd = RegisterStatus.PROGRESS;
                                break;
                            case TRANSCEIVER:
                                stTran = RegisterStatus.PROGRESS;
                                break;
                            default:
                                break;
                        }
                        NotificationHandler.notifyRegisterStatus(st1st, st2nd, stTran, getUIContext().getString(R.string.reg));

                        // Android wake locks are reference-counted by default, so each acquire
                        // here needs a matching release in a registration callback, and halt
                        // drains any leftover holds.
                        if (mRegisterWakeLockList != null && mRegisterWakeLockList[i] != null) {
                            mRegisterWakeLockList[i].acquire(); // Release at registerFailed
                        }
                        return true;
                    } else {
                        // 登録*解除*失敗/着信OFF時の表示
                        if (!isAcceptIncomingCall()) {
                            LogUtils.put("SIP", "**** unregister(): clear stateIcon");
                            NotificationHandler.cancelRegisterStatus(); // 登録ステータスアイコン非表示
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Register To the SIP Server
     */
    public void register() {
        // Runs only while the network flag is set and always re-detects Wi-Fi versus mobile,
        // without reloading PBX addresses.
        if (isNetConn()) {
            registerAsync(false);
        }
    }

    /**
     * OPTIONS go out only while incoming calls are accepted, but the next options timer is
     * rescheduled either way.
     */
    public void option() {
        if (isAcceptIncomingCall()) {
            sendOptions("");
        }
        Receiver.reOption();
    }

    /**
     * The "unregister" command is sent even when incoming calls are refused, so the server can
     * drop the push token. The body may be null when no token applies.
     */
    public void option_gcm(String cmd) {

        String body = gcmOptionBody(cmd);
        if (isAcceptIncomingCall()
                || "unregister".equals(cmd)) {
            sendOptions(body);
        }
    }

    /**
     * Sends chat identity only when a chat login succeeded; otherwise the body is null and nothing
     * is sent.
     */
    public void option_chatUserInfo() {
        String body = chatStatOptionBody();
        if (!TextUtils.isEmpty(body)) {
            sendOptions(body);
        }
    }

    /**
     * Subscriptions start only on agents whose last REGISTER succeeded, but the resubscribe timer
     * is rearmed even with no network.
     */
    public void sendSubscribe() {
        if (isNetConn()) {
            if (mRaList != null) {
                for (RegisterAgent ra : mRaList) {
                    if (ra != null && ra.isRegisterSucceed()) {
                        ra.startSubscribe();
                    }
                }
            }
        }
        Receiver.setReSubscribeTimer();
    }

    /**
     * With a redundant PBX only successfully registered agents get OPTIONS; otherwise every
     * enabled agent with register_on does. One exception ends the loop for all remaining agents.
     */
    private void sendOptions(String body) {
        try {
            if (isNetConn()) {
                if (mRaList != null) {
                    for (RegisterAgent ra : mRaList) {
                        if (ra == null) continue;

                        if (MotSettings.Phone.useRedundantPbx()) {
                            if (ra.isRegisterSucceed()) {
                                ra.option(body);
                            }
                        } else {
                            if (ra.user_profile.register_on && ra.user_profile.isEnabled()) {
                                ra.option(body);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.put("SIP", "**** send OPTIONS(" + body + ") failed: " + Log.getStackTraceString(ex));
        }
    }

    /**
     * Body rules: "unregister" with a token gives "token-delete=<token>"; "incoming" with a token
     * gives "token-receive=" plus the current pickup number; "notoken" gives null. Any other
     * command gives "token=<token>", or "token=<cmd>" when no token is stored, or null when both
     * are empty.
     */
    private String gcmOptionBody(String cmd) {
        String token = MotSettings.getPushToken();
        String body = null;
        if ("unregister".equals(cmd)) {
            if (!TextUtils.isEmpty(token)) {
                body = "token-delete=" + token;
            }
        } else if ("incoming".equals(cmd)) {
            if (!TextUtils.isEmpty(token)) {
                body = "token-receive=" + PushCallManager.getCurrentPickupNum();
            }
        } else if ("notoken".equals(cmd)) {
            // do nothing
        } else {
            if (!TextUtils.isEmpty(token)) {
                body = "token=" + token;
            } else if (!TextUtils.isEmpty(cmd)) {
                body = "token=" + cmd;
            }
        }
        return body;
    }

    /**
     * Prefers the chat user id at position 0 after SMS or PBX authentication, then the cloud chat
     * id at position 1. The body is "chatid=<id>,token-chat=<token>".
     */
    private String chatStatOptionBody() {
        String chatToken = null;
        String chatUserId = null;
        if ( PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT) &&
                (DranoRelApp.getChatPreferences().getSmsAuthSuccess() || DranoRelApp.getChatPreferences().getPbxAuthSuccess()) ) {
            chatUserId = DranoRelApp.getChatPreferences().getUserId(0);
        }
        if ( TextUtils.isEmpty(chatUserId) && PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) &&
                DranoRelApp.getChatPreferences().getCloudAuthSuccess() ) {
            chatUserId = DranoRelApp.getChatPreferences().getUserId(1);
        }
        if ( TextUtils.isEmpty(chatUserId) ) {
            return null;
        }
        else {
            chatToken = DranoRelApp.getChatPreferences().getUserPushToken();
            return "chatid=" + chatUserId + "," +
                    "token-chat=" + chatToken;
        }
    }

    public boolean isNetConn() {
        return netConneced;
    }

    public void setNetConn(boolean tmp) {
        netConneced = tmp;
    }

    public void setConnMode(ConnMode mode) {
        mConnMode = mode;
    }

    /**
     * Runs on a MotAsyncTask thread from registerAsync. Order matters: refresh addresses, compare
     * with the previous ones, rerun setAccount and listen on change, then send REGISTER per slot.
     * It returns true when at least one slot with register_on reached the send step.
     */
    private boolean register_main_new(ConnMode mode) {
        LogUtils.put("SIP", "register_main_new() mode=" + mode
                + "<use Redundant PBX: " + MotSettings.Phone.useRedundantPbx() + ">"
                + " isEngineStarted? " + isEngineStarted + ", outOnly? " + isOutOnly
                + ",  Hangup started? " + DranoRelApp.isHangupStarted());
        // The redundant-PBX re-register timer is armed before any check, so it fires even if this
        // run stops early.
        if (MotSettings.Phone.useRedundantPbx()) {
            // 冗長化PBX オプションは一定間隔で登録チェック
            Receiver.reRegister(0, true);
        }
        if (!isEngineStarted) {
            return false;
        }

        // ネットワークが無効だったり、アカウントが設定されていない場合エラー
        if (!NetworkMonitor.hasNetworkConnection() && !NetworkMonitor.isNetConnected()) {
            // With neither connectivity check passing, every status shows the network error, and
            // force_init ensures the next run reapplies setAccount.
            LogUtils.put("SIP", "register_main_new(" + mode + ").... net disconnected. " + "[notify: ERROR]");
            NotificationHandler.notifyWifiDisconnected();
            NotificationHandler.notifyRegisterStatus(
                    RegisterStatus.ERROR, RegisterStatus.ERROR, RegisterStatus.ERROR,
                    getUIContext().getString(R.string.regfailed_neterr));
            force_init = true;
            return false;
        }
        else if ((!useGlobalAcc && !useLocalAcc && !useTransceiver) || !active) {
            // No usable account: both active indices are cleared so lookups stop returning a stale
            // slot.
            LogUtils.put("SIP", "register_main_new(" + mode + ").... no account. "
                    + "[notify: ERROR]" + "(active? " + active
                    + " / useGlobalAcc: " + useGlobalAcc
                    + ", useLocalAcc: " + useLocalAcc
                    + ", useTransceiver: " + useTransceiver
                    + ")");
            active_2nd = -1;
            active_index = -1;
            NotificationHandler.notifyWifiDisconnected();
            NotificationHandler.notifyRegisterStatus(
                    RegisterStatus.ERROR, RegisterStatus.ERROR, RegisterStatus.ERROR,
                    getUIContext().getString(R.string.regfailed_noacc));
            force_init = true;
            return false;
        }

        // cMode is true only when switching from another mode to Wi-Fi, and it is passed to the
        // address lookup.
        boolean cMode = false;
        boolean wifiConnected = NetworkMonitor.isWiFiConnected();
        if (mConnMode != mode) {
            if (mode == ConnMode.MODE_WIFI) {
                // 「3G」から「wifi」に変更された場合
                cMode = true;
            }
        }
        LogUtils.put("SIP", ">>>>>>>>>>>>>>>>>>>> register_main_new(): mode=" + mode);
        boolean error = false;
        // An active Wi-Fi connection overrides a requested mobile mode, and mode is rewritten to
        // MODE_WIFI for the rest of this run.
        if (mode == ConnMode.MODE_WIFI || wifiConnected) {
            error = IpAddress.setLocalIpAddress(true, isStunOn, cMode);
            mode = ConnMode.MODE_WIFI;
        } else {
            error = IpAddress.setLocalIpAddress(false, isStunOn, false);
        }
        // A true result from the lookup sets force_init, and on mobile restores the previous
        // addresses. The same flag later goes to setAccount, which clears every provider's
        // received address when it is false.
        if (error) {
            force_init = true;
            if (mode == ConnMode.MODE_3G) {
                IpAddress.localIpAddress = oldIpAddress;
                if (isStunOn) {
                    IpAddress.stunIpAddress = oldStunIpAddress;
                }
                IpAddress.isStunPrivateAddress = IpAddress.isPrivateIPv4Address(oldStunIpAddress);
            }
        }
        try {
            // Unchanged addresses with a changed mode set change_flg. The inner test repeats the
            // outer address check, so that path sleeps 1 s and looks the address up again with the
            // Wi-Fi flag false. Unchanged addresses and mode change nothing unless force_init is
            // set, and changed addresses always set change_flg.
            if (oldIpAddress.equals(IpAddress.localIpAddress)
                    && oldStunIpAddress.equals(IpAddress.getStunAddr())) {
                if (mConnMode != mode) {
                    change_flg = true;
                    if (oldIpAddress.equals(IpAddress.localIpAddress)
                            || oldStunIpAddress.equals(IpAddress.getStunAddr())
                            || InetAddress.getByName(IpAddress.localIpAddress).isLoopbackAddress()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                        IpAddress.setLocalIpAddress(false, isStunOn, cMode);
                    }
                } else {
                    if (force_init) {
                        change_flg = true;
                        force_init = false;
                    }
                }
            } else {
                change_flg = true;
            }
        } catch (Exception ex) {
            // Any exception here, for example from resolving the local address, releases every
            // held register and screen wake lock.
            for (int i = 0; i < LINES; i++) {
                WakeLock reg = null;
                WakeLock disp = null;
                if ((mRegisterWakeLockList != null) && (i < mRegisterWakeLockList.length)) {
                    reg = mRegisterWakeLockList[i];
                }
                if ((mScreenOnWakeLockList != null) && (i < mScreenOnWakeLockList.length)) {
                    disp = mScreenOnWakeLockList[i];
                }
                if (reg != null) {
                    if (reg.isHeld()) {
                        reg.release();
                    }
                }
                if (disp != null) {
                    if (disp.isHeld()) {
                        disp.release();
                    }
                }
            }
            oldIpAddress = "127.0.0.1";
        }

        // The current mode and addresses become the baseline that the next run compares against.
        mConnMode = mode;
        oldIpAddress = IpAddress.localIpAddress;
        oldStunIpAddress = IpAddress.getStunAddr();
        setNetConn(true);
        LogUtils.put("SIP", "!!!!!!!!!!!!!!!!!!!!!!!!!! change_flg=" + change_flg+" ,error="+error);
        // setAccount reads isLocalUser only to set it, so it is reset first and then set again for
        // whichever local profile gets chosen.
        if (change_flg) {
            isLocalUser = false;
            setAccount(error);
        }

        // Called after setAccount so the agents' enabled flags follow the new register_on values;
        // the returned agent seeds the active-slot choice below.
        RegisterAgent act_ra = getAcviteRa();
        LogUtils.put("SIP", ">>>>>>>>>>>>>>>> now ActiveRA="+ act_ra
                +", changFlg="+change_flg+", nowListen="+nowlisten);
        if (change_flg || nowlisten == -1) {
            listen();
        }

        // noreg stays true unless some enabled slot with register_on reaches the send block; the
        // finally clears it even if register() fails or throws.
        boolean noreg = true;
        int xcount = 0;
        if (mRaList != null) {
            for (RegisterAgent ra : mRaList) {
                try {
                    LogUtils.put("SIP", "------- check whether RA#" + xcount + " will send REGISTER.");
                    if (ra != null && ra.user_profile != null && ra.user_profile.isEnabled()) {
                        // Slots whose address resolves to loopback are skipped without sending,
                        // and xcount is advanced here because continue bypasses the increment at
                        // the end of the loop.
                        String localAddress = ra.sip_provider.isUseStun() ? IpAddress.getStunAddr() : IpAddress.getLocalAddr();
                        if (InetAddress.getByName(localAddress).isLoopbackAddress()) {
                            LogUtils.put("SIP", "_____ RA#" + xcount
                                    + "(useStun=" + ra.sip_provider.isUseStun() + ")"
                                    + ": address(" + localAddress + ") is loopback ...not REGISTER");
                            xcount++;
                            continue;
                        }
                        LogUtils.put("SIP", "------------- RA#"+ xcount + ") try to register? (register_on=" + ra.user_profile.register_on +")");
                        if (ra.user_profile.register_on) {
                            // With no registered slot yet, the first register_on non-transceiver
                            // slot becomes active and the receiver reloads accounts.
                            if (act_ra == null) {
                                if (!ra.isForTransceiver()) { // 「プッシュ着信機能」で使用するUserAgentはアクティブUA判定に含めない
                                    Receiver.setActiveIndex(xcount);
                                    active_index = xcount;
                                    act_ra = ra;
                                    Receiver.reloadAcc();
                                }
                            }
                            // Rebuilt every run because the provider's received or STUN address
                            // may have changed.
                            ra.user_profile.contact_url = getContactURL(ra.user_profile.username, ra.sip_provider);
                            try {
                                // Slot 0 sends an un-REGISTER and then, below, a fresh REGISTER.
                                if (xcount == 0) {
                                    ra.unregister();
                                }
                                else if (!SipStack.default_transport_protocols[0].equals("tcp")) {
                                    // 同じアカウントの対となる設定(ローカル/グローバル)
                                    int rxcount = -1;
                                    // Partner mapping: 1 and 2 swap, 3 and 4 swap. Slot 5 leaves
                                    // rxcount at -1 with is_unreg false, so the array is never
                                    // indexed. This block runs only when the stack-wide transport
                                    // is not "tcp", which TLS also maps to.
                                    boolean is_unreg = false;
                                    if (xcount == 1) {
                                        rxcount = 2;
                                        is_unreg = is1stAcUnreg;
                                    } else if (xcount == 2) {
                                        rxcount = 1;
                                        is_unreg = is1stAcUnreg;
                                    } else if (xcount == 3) {
                                        rxcount = 4;
                                        is_unreg = is2ndAcUnreg;
                                    } else if (xcount == 4) {
                                        rxcount = 3;
                                        is_unreg = is2ndAcUnreg;
                                    }
                                    // Example: slot 1 registering with is1stAcUnreg true, and slot
                                    // 2 registered last run: slot 2's provider gets a proxy built
                                    // from slot 1's realm and port, then slot 2 unregisters.
                                    // register_on_old is the snapshot taken at the end of the
                                    // previous run.
                                    if (is_unreg && mRaList[rxcount].user_profile.register_on_old) {
                                        setOutboundProxy2(mRaList[rxcount].sip_provider, xcount);
                                        // rxcount の設定を、unregister してしまう.
                                        mRaList[rxcount].unregister();
                                    }
                                }

                                // The slot's own proxy is reset from settings before each REGISTER
                                // so a changed PBX address is used.
                                setOutboundProxy(ra.sip_provider, xcount);
                                if (ra.register()) {
                                    if (ra.user_profile.getAccountType() != AccountType.NONE && ra.user_profile.isEnabled()) {
                                        // 登録開始中の表示更新
                                        LogUtils.put("SIP", ">>>>>>>>>>>>>>>> registering(#" + xcount + ")... "
                                                + ra.username + "@" + ra.realm + " [notify: PROGRESS]");
                                        // ステータス更新
                                        RegisterStatus st1st = RegisterStatus.UNCHANGE;
                                        RegisterStatus st2nd = RegisterStatus.UNCHANGE;
                                        RegisterStatus stTran = RegisterStatus.UNCHANGE;
                                        switch (AccountType.fromIndex(xcount)) {
                                        case PRIMARY_L:
                                        case PRIMARY_G:
                                            st1st = RegisterStatus.PROGRESS;
                                            break;
                                        case SECONDARY_L:
                                        case SECONDARY_G:
                                            st2nd = RegisterStatus.PROGRESS;
                                            break;
                                        case TRANSCEIVER:
                                            stTran = RegisterStatus.PROGRESS;
                                            break;
                                        default:
                                            break;
                                        }
                                        NotificationHandler.notifyRegisterStatus(st1st, st2nd, stTran,
                                                getUIContext().getString(R.string.reg));
                                    }

                                    // If held, one hold is dropped before acquiring again, so
                                    // repeated REGISTERs do not stack extra holds on the
                                    // reference-counted lock.
                                    if (mRegisterWakeLockList != null && mRegisterWakeLockList[xcount] != null)
                                    {
                                        if (mRegisterWakeLockList[xcount].isHeld()) {
                                            mRegisterWakeLockList[xcount].release();
                                        }
                                        mRegisterWakeLockList[xcount].acquire(); // Release at registerFailed
                                    }
                                }
                            } finally {
                                noreg = false;
                            }
                        }
                    }

                } catch (Exception e1) {
                    // A failure in one slot is logged and the loop continues with the next slot.
                    LogUtils.put("SIP", "register_main_new(" + ra.username + "@" + ra.realm + ") failed: " + e1);
                }
                xcount++;
            }
        }

        // プロファイル情報のバックアップ設定
        if (mUaProfileList != null) {
            // Snapshot used by the next run's partner-unregister check.
            for (UserAgentProfile profile : mUaProfileList) {
                if (profile != null) {
                    profile.register_on_old = profile.register_on;
                }
            }
        }

        // No slot was chosen, so the receiver's active index is cleared.
        if (act_ra == null) {
            Receiver.setActiveIndex(-1);
        }

        LogUtils.put("SIP", "################# register_main_new(" + mode + ")"
                + " noRegister? " + noreg
                + "... retry? " + IpAddress.isNeedRetry());
        // No slot sent REGISTER: every status shows the no-account error. Otherwise the
        // Wi-Fi-disconnected notice is removed.
        if (noreg) {
            // 登録失敗時(着信停止)の表示更新
            LogUtils.put("SIP", "Not send REGISTER. _________ [notify: ERROR]");
            NotificationHandler.notifyWifiDisconnected();
            NotificationHandler.notifyRegisterStatus(
                    RegisterStatus.ERROR, RegisterStatus.ERROR, RegisterStatus.ERROR,
                    getUIContext().getString(R.string.regfailed_noacc));
        } else {
            // 登録開始（着信許可）の表示更新
            NotificationHandler.cancelWifiDisconnectedNotification();
        }

        // getting again if previous handled error
        if (IpAddress.isNeedRetry()) {
            // The retry flag is cleared first, then after 500 ms register() queues a new
            // asynchronous run instead of recursing on this thread.
            IpAddress.setNeedRetry(false);
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            register();
        }
        // Cleared here so the next run reruns setAccount only if it detects a new change or
        // force_init.
        change_flg = false;

        return !noreg;
    }

    /**
     * アカウントの送受信時に必要な情報を設定する
     *
     *
     * @param	isLocalIpSet	[IN]	LocalIP設定可否
     */
    private void setAccount(boolean isLocalIpSet) {
        // Decides register_on for every profile from its account kind, its paired slot, Wi-Fi,
        // whether the local and STUN addresses are private, and SIP NAT. The first matching branch
        // wins. Branches for global profiles read slot i-1, and those for local profiles read slot
        // i+1.
        if (!isEngineStarted) {
            return;
        }

        // Address properties are read once so every profile in this pass is judged against the
        // same snapshot.
        boolean localPrivateIP = IpAddress.isPrivateAddress;
        boolean stunPrivateIP = IpAddress.isStunPrivateAddress;
        boolean wifi = NetworkMonitor.isWiFiConnected();
        boolean isSipNat = MotSettings.Phone.isSipNatOn(sipNatType, wifi);

        LogUtils.put("SIP", "         IpAddr: " + IpAddress.getValues()
                + "(isPrivateIp(Local)? " + localPrivateIP
                + " / isPrivate(STUNaddr)? " + stunPrivateIP + ")"
                + ", oldStunIP=" + oldStunIpAddress + ", wifiOn? " + wifi
                + ", sipnatON? " + isSipNat);

        if (mUaProfileList == null) {
            return;
        }

        int i = 0;
        for (UserAgentProfile profile : mUaProfileList) {
            LogUtils.put("SIP", "  Account(" + i + ") " + profile);
            if (profile == null) continue;
            // A false flag resets each provider's received address, so getContactURL falls back to
            // the STUN or local address.
            if (!isLocalIpSet) {
                if (mSipProviderList != null) {
                    SipProvider provider = mSipProviderList[i];
                    if (provider != null) {
                        provider.setReceivedAddress("");
                    }
                }
            }

            // Disabled profiles, and those with an empty username, always end with register_on
            // false.
            if ((profile.isEnabled()) && (!profile.username.equals(""))) {
                // A local profile whose partner slot is disabled registers only on Wi-Fi.
                if (profile.isLocal() && i < mUaProfileList.length - 1 && !mUaProfileList[i+1].isEnabled()) {
                    profile.register_on = wifi;
                    if (wifi) {
                        isLocalUser = true;
                    }
                } else if ((profile.isGlobal() && !mUaProfileList[i-1].isEnabled())
                    || (profile.getAccountType() == AccountType.TRANSCEIVER)) {
                    // グローバルアカウント・トランシーバー
                    if (wifi && !stunPrivateIP && oldStunIpAddress.equals(profile.realm)) {
                        // A global profile with a disabled partner, or the transceiver, registers
                        // unless on Wi-Fi the STUN-reported address is public and equals the
                        // profile's realm.
                        profile.register_on = false;
                    }
                    else {
                        profile.register_on = true;
                    }
                } else if (profile.use_stun && !profile.isLocal()
                        && !((i > 0) && mUaProfileList[i-1].force_wifi && wifi)
                        && (!stunPrivateIP || !localPrivateIP || isSipNat)) {
                    // STUN利用アカウント
                    if (!oldStunIpAddress.equals(IpAddress.localIpAddress)
                            && !oldStunIpAddress.equals(profile.realm)) {
                        // STUN branch when the previous STUN address differs from both the local
                        // IP and the realm: a typed profile turns off if it is not global or its
                        // partner is registering. Otherwise it registers and takes the NAT audio
                        // and local ports when known.
                        if (profile.getAccountType() != AccountType.NONE
                            && (!profile.isGlobal() || mUaProfileList[i-1].register_on)) {
                            profile.register_on = false;
                        } else {
                            profile.register_on = true;
                            if (IpAddress.natPort > 0) {
                                profile.audio_port = IpAddress.natPort;
                            }
                            if (IpAddress.localPort > 0) {
                                profile.local_port = IpAddress.localPort;
                            }
                        }
                    } else if (localPrivateIP) {
                        // With a private local address on Wi-Fi, a global profile with an enabled
                        // partner hands registration to the local partner. Off Wi-Fi its
                        // register_on is left as it was.
                        if (profile.isGlobal() && mUaProfileList[i-1].isEnabled()) {
                            // ローカル側のアカウントを利用する
                            if (wifi) {
                                profile.register_on = false;
                                mUaProfileList[i-1].register_on = true;
                                isLocalUser = true;
                            }
                        } else if (!stunPrivateIP && oldStunIpAddress.equals(profile.realm)) {
                            profile.register_on = false;
                        }
                    } else {
                        // A public local address lets the STUN profile register directly.
                        profile.register_on = true;
                    }
                } else if (profile.isLocal() && localPrivateIP && stunPrivateIP && wifi) {
                    // 内部アドレス変換なし
                    profile.register_on = true;
                    // Local profile on Wi-Fi where both the local and the STUN addresses are
                    // private.
                    isLocalUser = true;
                } else if (profile.isLocal()
                        && ((!mUaProfileList[i+1].isEnabled() && localPrivateIP) || profile.force_wifi)
                        && wifi) {
                    // Local profile on Wi-Fi whose partner is disabled with a private address, or
                    // that is forced to Wi-Fi.
                    profile.register_on = true;
                    isLocalUser = true;
                } else if (profile.isGlobal() && !localPrivateIP
                    && !(wifi && mUaProfileList[i-1].force_wifi)) {
                    // グローバルIP接続の場合
                    profile.register_on = true;
                    // Global profile on a public local address, unless the paired local profile is
                    // forced to Wi-Fi while on Wi-Fi.
                    isLocalUser = false;
                } else {
                    // No rule matched, so this profile does not register in this run.
                    profile.register_on = false;
                }
            } else {
                profile.register_on = false;
            }
            i++;
        }

        for(UserAgentProfile prof : mUaProfileList) {
            LogUtils.put("SIP", " ------------->  " + prof);
        }
    }

    /**
     * Halt's the SIP Interface
     *
     */
    public void haltAsync(ResultListener<Void> listener) {
        // Runs halt on a MotAsyncTask because halt sleeps while waiting for un-REGISTER replies;
        // the listener is notified through that task.
        final MotAsyncTask<Void> task = new MotAsyncTask<>(
                new Command<Void>() {
                    @Override
                    public Void execute() throws JSONException, IOException {
                        halt();
                        return null;
                    }
                }, listener, DranoRelApp.getInstance(), false);
        task.execute();
    }

    private void halt() {
        // The 2 s wait budget below starts here and is shared by all slots, so once it is spent,
        // later slots are torn down without waiting.
        long start = SystemClock.elapsedRealtime();

        LogUtils.put("SIP", "**** Engine halt(): clear stateIcon");
        NotificationHandler.cancelRegisterStatus();    // 登録ステータスアイコン非表示
        NotificationHandler.cancelOutOnly();        // 発信OKのみの場合もアイコン非表示

        // 定期アラームを削除
        Receiver.sendAlarm(AlarmType.KEEP_ALIVE, 0);
        Receiver.sendAlarm(AlarmType.KEEP_ALIVE_INCALL, 0);

        if (mRaList != null) {
            int i = 0;
            for (RegisterAgent ra : mRaList) {
                // Only slots registered under register_on get an un-REGISTER; every slot is torn
                // down regardless.
                if (ra != null && ra.user_profile != null && ra.user_profile.register_on) {
                    unregister(i);
                }
                // 登録解除完了まで最大2秒待つ
                while (ra != null && !ra.isCurrentState(State.UNREGISTERED) && SystemClock.elapsedRealtime() - start < 2000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                    }
                    if (mRegisterWakeLockList != null && mRegisterWakeLockList[i] != null) {
                        if (mRegisterWakeLockList[i].isHeld()) {
                            mRegisterWakeLockList[i].release();
                        }
                    }
                    if (mScreenOnWakeLockList != null && mScreenOnWakeLockList[i] != null) {
                        if (mScreenOnWakeLockList[i].isHeld()) {
                            mScreenOnWakeLockList[i].release();
                        }
                    }
                }

                // Released until no longer held, so all reference-counted holds are dropped; the
                // lock object itself is kept for the next start.
                if (mRegisterWakeLockList != null && mRegisterWakeLockList[i] != null) {
                    while (mRegisterWakeLockList[i].isHeld()) {
                        mRegisterWakeLockList[i].release();
                    }
                }
                // Agents, keep-alives, providers and user agents are stopped and nulled, while
                // profiles and active_index survive until the next startEngine replaces them.
                if (ra != null) {
                    ra.halt();
                }

                if (mKaList != null && mKaList[i] != null) {
                    mKaList[i].halt();
                    mKaList[i] = null;
                }

                if (mSipProviderList != null && mSipProviderList[i] != null) {
                    mSipProviderList[i].halt();
                    mSipProviderList[i] = null;
                }
                if (mUaList != null && mUaList[i] != null) {
                    mUaList[i] = null;
                }
                mRaList[i] = null;
                i++;
            }
        }

        // Cleared only after every slot is torn down, so started-checks pass during teardown.
        LogUtils.put("SIP", "Engine.halt().... set isStarted=false");
        // エンジン稼働状態を未開始に更新
        isEngineStarted = false;
    }

    /** Restart Engine */
    public void restart() {
        // Push token registration and startEngine run whether halt succeeded or failed, and the
        // engine starts again only when the phone function is available.
        LogUtils.put("SIP", "restartEngine.restart()..........");
        haltAsync(new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void param) {
                if (MotSettings.usePushMessage()) {
                    DranoRelApp.registerPushToken();
                }
                if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
                    LogUtils.put("SIP", "restart Engine: isStarted? " + isEngineStarted());
                    startEngine();
                }
            }
            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("SIP", "halt error: " + e);
                if (MotSettings.usePushMessage()) {
                    DranoRelApp.registerPushToken();
                }
                if (PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
                    LogUtils.put("SIP", "restart Engine: isStarted? " + isEngineStarted());
                    startEngine();
                }
            }
        });
    }

    /**
     * Slots 1 to 4 are the call accounts and slot 5 the transceiver. The first pair checks for any
     * registered state, the second for a successful registration.
     */
    public boolean isMotCallAccountRegistered() {
        return isRegisteredForAccounts(new int[]{1, 2, 3, 4}, false);
    }

    public boolean isMotCallAccountRegisterSucceed() {
        return isRegisteredForAccounts(new int[]{1, 2, 3, 4}, true);
    }

    public boolean isTransceiverRegistered() {
        return isRegisteredForAccounts(new int[]{5}, false);
    }

    public boolean isTransceiverRegisterSucceed() {
        return isRegisteredForAccounts(new int[]{5}, true);
    }

    /**
     * True as soon as any listed slot passes. A null agent is skipped, and a halted engine gives
     * false.
     */
    private boolean isRegisteredForAccounts(int[] targetIdx, boolean isCheckSuccess) {
        if (mRaList == null) {
            return false;
        }
        for (int idx : targetIdx) {
            RegisterAgent ra = mRaList[idx];
            if (ra == null) {
                continue;
            }
            if (isCheckSuccess) {
                if (ra.isRegisterSucceed()) {
                    return true;
                }
            } else {
                if (ra.isRegistered()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets if user is Registered
     *
     * @return boolean
     */
    public boolean isRegistered(int index) {
        // Out-of-range indices and missing agents count as not registered.
        RegisterAgent ra = null;
        if (mRaList != null && (index >= 0 && index < mRaList.length)) {
            ra = mRaList[index];
            if (ra != null) {
                return ra.isRegistered();
            }
        }
        return false;
    }

    /**
     *  Gets if user is Registered
     *
     * @return boolean
     */
    public boolean isRegisterSucceed(UserAgent ua) {
        // Finds the slot holding this exact UserAgent; an unknown UserAgent gives false.
        boolean ret = false;
        if (ua != null && mUaList != null) {
            for (int i = 0; i < mUaList.length; i++) {
                if (mUaList[i] != null && mUaList[i].equals(ua)) {
                    ret = isRegisterSucceed(i);
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Gets if user is Registered
     *
     * @param index
     * @return boolean
     */
    public boolean isRegisterSucceed(int index) {
        RegisterAgent ra = null;
        if (mRaList != null && (index >= 0 && index < mRaList.length)) {
            ra = mRaList[index];
            if (ra != null) {
                return ra.isRegisterSucceed();
            }
        }
        return false;
    }

    /**
     * PBXへLineKey利用の旨を通知する関数
     */
    public void chkLineKey() {
        // Uses the active agent from a fresh getAcviteRa scan; with no registered slot, nothing is
        // sent.
        LogUtils.put("SIP", "checkLinekey... send SUBSCRIBE");
        RegisterAgent aRa = getAcviteRa();
        if (aRa != null) {
            aRa.setLineKey();
            aRa.startSubscribe();
        }
    }

    /**
     * The wakeup alarm is set to period 0; a push incoming call in progress skips re-registration
     * so its registration is left alone.
     */
    public void screen_on() {
        Receiver.sendAlarm(AlarmType.WAKEUP, 0);
        if (PushCallManager.isIncomingState(CallConnectionManager.getCurrentUa())) {
            // プッシュ着信状態の場合、登録処理は行わない
            return;
        }
        register();
    }

    /**
     * Without push calls, a doze wakeup alarm keeps the device re-registering. The active agent's
     * subscription is stopped.
     */
    public void screen_off() {
        if (!isPushCallEnabled) {
            Receiver.sendAlarm(AlarmType.WAKEUP, MotSettings.Phone.getDozeWakeupPeriod());
        }
        if (isNetConn()) {
            RegisterAgent ra = getAcviteRa();
            if (ra != null) {
                ra.stopSubscribe();
            }
        }
    }

    /** KEEP_ALIVE の送信間隔(秒) */
    private int getKeepaliveInterval(int index) {
        // Interval in seconds: 0 with push calls, which disables keep-alive senders and alarms; 60
        // for UDP; 300 for any other transport or when the slot has no provider.
        if (isPushCallEnabled) {
            return 0;
        }

        String trns = null;
        if (mSipProviderList != null) {
            SipProvider sipProv = mSipProviderList[index];
            if (sipProv != null) {
                trns = sipProv.getDefaultTransport();
            }
        }

        if ("udp".equals(trns)) {
            return 60;
        }
        return 300;
    }

    /**
     * RegisterAgent実行結果を受け取るcallback
     *
     * @param ra accesses to tasks registering calls
     * @param from from header
     * @param to to header
     * @param contact contact url
     */
    @Override
    public void onUaRegistrationSuccess(
            RegisterAgent ra, NameAddress from, NameAddress to,  String contact) {
        // Called for both outcomes of a REGISTER exchange; isRegisterSucceed below separates
        // success from an unregistered result. OPTIONS and push-token registration go first.
        option();
        if (isPushCallEnabled) {
            if (ra.isRegisterSucceed()) {
                Receiver.registerGCM(MotSettings.getPushToken());
            }
        } else {
            Receiver.unregisterGCM();
        }

        // ChatID・PBX通信Idの関連付けを行う
        Receiver.registerChatUserInfo();

        // RegisterAgentの位置を取得
        int idx = 0;
        // If ra is not in the list, idx ends at LINES, so getRegisterAgent returns null,
        // isRegisterSucceed is false, and the wake-lock block below is skipped by its range check.
        if (mRaList != null) {
            for (RegisterAgent each : mRaList) {
                if (each != null && each.equals(ra)) {
                    break;
                }
                idx++;
            }
        }

        RegisterAgent raInList = getRegisterAgent(idx);
        UserAgentProfile nowProf = null;
        if (raInList != null) {
            nowProf = raInList.getUaProfile();
        }
        LogUtils.put("SIP", "+++++++ get response for REGISTER(i="+idx+"), isSuccess? "
                + ((raInList == null) ? "(RA is null)" : raInList.getCurrentState()) + ")"
                + "... activeIdx="+active_index);

        if (isRegisterSucceed(idx)) {

            // The first success for each slot triggers a PBX certificate update for that account
            // type, and a flag records it so later successes skip the update.
            if (!Receiver.isFirstRegAlreadySucceeded(idx)) {
                // PBX証明書の更新
                if (nowProf != null) {
                    PbxUtility.updateCertFileAsync((new int[] { nowProf.getAccountType().ordinal() }), false, DranoRelApp.getInstance(), false);
                }

                // 初回登録結果を保持するフラグを更新
                Receiver.setFirstRegSucceedFlg(idx, true);
            }

            // With a redundant PBX, re-registering repeats every register period, or is armed with
            // 0 when push incoming is enabled.
            if (MotSettings.Phone.useRedundantPbx()) {
                // 冗長化PBX オプションは一定間隔で登録チェック
                Receiver.reRegister(MotSettings.Phone.usePushIncomingCall() ? 0 : MotSettings.Phone.getRegisterPeriod(), true);
            }

            // Keep-alive alarms are armed only on Wi-Fi and only when the interval is positive,
            // i.e. push calls are off.
            if (NetworkMonitor.isWiFiConnected2() && (getKeepaliveInterval(idx) > 0)) {
                Receiver.sendAlarm(AlarmType.KEEP_ALIVE, getKeepaliveInterval(idx));
            }
            // アクティブなアカウントを更新
            getAcviteRa();

            // Slot 0 never updates the status notification. Other slots map their account type to
            // the local or global indicator.
            if (idx != 0) {
                LogUtils.put("SIP", ">>>>>>>>>>>>>>>>>>>>>>>>> reg success: (" + idx + ") " + ra.username + "@" + ra.realm + "  set stateIcon"
                        + "[notify: ** SUCCESS **]");
                RegisterStatus st1st = RegisterStatus.UNCHANGE;
                RegisterStatus st2nd = RegisterStatus.UNCHANGE;
                RegisterStatus stTran = RegisterStatus.UNCHANGE;
                switch (AccountType.fromIndex(idx)) {
                    case PRIMARY_L:
                        st1st = RegisterStatus.REG_LOCAL;
                        break;
                    case SECONDARY_L:
                        st2nd = RegisterStatus.REG_LOCAL;
                        break;
                    case PRIMARY_G:
                        st1st = RegisterStatus.REG_GLOBAL;
                        break;
                    case SECONDARY_G:
                        st2nd = RegisterStatus.REG_GLOBAL;
                        break;
                    case TRANSCEIVER:
                        stTran = RegisterStatus.REG_GLOBAL;
                        break;
                    default:
                        break;
                }
                NotificationHandler.notifyRegisterStatus(st1st, st2nd, stTran, getUIContext().getString(R.string.regok));
            }
            // Subscription attempts are reset after a successful registration; line key and
            // subscription restart only when the slot's UserAgent check below passes.
            ra.subattempts = 0;
            if (!getUserAgent(idx).statusIs(2)) {
                // 通話中でない場合のみ購読処理を行う
                ra.setLineKey();
                ra.startSubscribe();
            }

            // 自動出勤打刻チェック
            AttendanceIntentService.autoPunchInCheck();
        } else {
            // Unregistered outcome: the icon is hidden if incoming calls are refused; otherwise
            // the slot shows an error only if it was meant to register.
            if (idx != 0) {
                if (!isAcceptIncomingCall()) {
                    LogUtils.put("SIP", "**** UNREGISTERED: clear stateIcon");
                    NotificationHandler.cancelRegisterStatus(); // 登録ステータスアイコン非表示
                }
                else {
                    if (ra.user_profile.register_on) {
                        LogUtils.put("SIP", ".............Unregistered: (" + idx + ") " + ra.username + "@" + ra.realm + " ___ set stateIcon"
                                + "[notify: ERROR]");
                        RegisterStatus st1st = RegisterStatus.UNCHANGE;
                        RegisterStatus st2nd = RegisterStatus.UNCHANGE;
                        RegisterStatus stTran = RegisterStatus.UNCHANGE;
                        switch (AccountType.fromIndex(idx)) {
                            case PRIMARY_L:
                            case PRIMARY_G:
                                st1st = RegisterStatus.ERROR;
                                break;
                            case SECONDARY_L:
                            case SECONDARY_G:
                                st2nd = RegisterStatus.ERROR;
                                break;
                            case TRANSCEIVER:
                                stTran = RegisterStatus.ERROR;
                                break;
                            default:
                                break;
                        }
                        NotificationHandler.notifyRegisterStatus(st1st, st2nd, stTran, getUIContext().getString(R.string.regfailed));
                    }
                }
            }
        }

        // Both outcomes release the register and screen wake locks taken when REGISTER was sent.
        if (mRegisterWakeLockList != null && idx >= 0 && idx < mRegisterWakeLockList.length)
        {
            if (mRegisterWakeLockList[idx] != null && mRegisterWakeLockList[idx].isHeld()) {
                mRegisterWakeLockList[idx].release();
            }
            if (mScreenOnWakeLockList != null && mScreenOnWakeLockList[idx] != null &&
                    mScreenOnWakeLockList[idx].isHeld()) {
                mScreenOnWakeLockList[idx].release();
            }
        }
    }

    /**
     * Each held screen lock is released and acquired again. Unheld locks are left alone.
     */
    public static void reacquireScreenDimWakeLock() {
        if (mScreenOnWakeLockList != null) {
            for(WakeLock each : mScreenOnWakeLockList) {
                if (each != null) {
                    if (each.isHeld()) {
                        each.release();
                        each.acquire();
                    }
                }
            }
        }
    }

    @Override
    public void onUaRegistrationFailure(
            RegisterAgent ra, NameAddress from, NameAddress to, int resp) {
        // Locates the failing agent's slot; when not found, i equals LINES and the range check
        // skips all handling.
        if (mRaList != null) {
            int i = 0;
            for (RegisterAgent each : mRaList) {
                if (each != null && each.equals(ra)) {
                    break;
                }
                i++;
            }
            if (i >= 0 && i < mRaList.length) {
                LogUtils.put("SIP",
                        "RA#"+ i + "(" + ra.username + "@" + ra.realm + ")"
                                + "[state=" + ra.getCurrentState() +"]"
                                + " register Failed.... code="+resp);

                boolean fg = false;
                // A slot that was registered is marked UNREGISTERED. A slot that never registered
                // becomes a retry candidate unless a redundant PBX is in use.
                if (isRegistered(i)) {
                    ra.setCurrentState(RegisterAgent.State.UNREGISTERED);
                } else {
                    if (!MotSettings.Phone.useRedundantPbx()) {
                        fg = true;
                    }
                }
                // Example: resp 403 shows the generic failure text followed by " [403]"; 401 and
                // 408 get their own messages.
                if (i > 0) { // 0 は 登録失敗時の表示無し
                    String message;
                    switch (resp) {
                        case 401:
                            message = getUIContext().getString(R.string.regfailed_autherr);
                            break;
                        case 408:
                            message = getUIContext().getString(R.string.regfailed_timeout);
                            break;
                        default:
                            message = getUIContext().getString(R.string.regfailed) + " [" + resp + "]";
                            break;
                    }
                    AccountType acc_type = AccountType.NONE;
                    UserAgentProfile profile = ra.getUaProfile();
                    if (profile != null) {
                        acc_type = profile.getAccountType();
                    }
                    LogUtils.put("SIP", "_________ ["+acc_type+"]REGISTER failed(" + resp + ")" + " [notify: ERROR]");
                    RegisterStatus st1st = RegisterStatus.UNCHANGE;
                    RegisterStatus st2nd = RegisterStatus.UNCHANGE;
                    RegisterStatus stTran = RegisterStatus.UNCHANGE;
                    switch (AccountType.fromIndex(i)) {
                        case PRIMARY_L:
                        case PRIMARY_G:
                            st1st = RegisterStatus.ERROR;
                            break;
                        case SECONDARY_L:
                        case SECONDARY_G:
                            st2nd = RegisterStatus.ERROR;
                            break;
                        case TRANSCEIVER:
                            stTran = RegisterStatus.ERROR;
                            break;
                        default:
                            break;
                    }
                    NotificationHandler.notifyRegisterStatus(st1st, st2nd, stTran, message);
                }

                WakeLock reg = null;
                WakeLock disp = null;
                if ((mRegisterWakeLockList != null) && (i < mRegisterWakeLockList.length)) {
                    reg = mRegisterWakeLockList[i];
                }
                if ((mScreenOnWakeLockList != null) && (i < mScreenOnWakeLockList.length)) {
                    disp = mScreenOnWakeLockList[i];
                }

                // Screen-on is allowed only if the ERROR status asks for it, the channel group is
                // not blocked (checked on Android P and later), app notifications are enabled, and
                // the channel's importance is not NONE.
                boolean screenOnEnabled = NotificationHandler.RegisterStatus.ERROR.isScreenOn();
                if (screenOnEnabled) {
                    NotificationManager notificationManager = (NotificationManager) DranoRelApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationHandler.ChannelType chType = NotificationHandler.ChannelType.REGISTER_FAILED;
                    NotificationChannel channel = notificationManager.getNotificationChannel(chType.getChannelId());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(chType.getGroup().getGroupId());
                        if (group != null && group.isBlocked()) {
                            screenOnEnabled = false;
                        }
                    }
                    if (screenOnEnabled) {
                        screenOnEnabled = notificationManager.areNotificationsEnabled() && (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
                    }
                }

                // An immediate retry needs: a never-registered slot, more than 45 s since the last
                // retry, an unheld screen lock, and WLAN on. Example: a retry at uptime 100000 ms
                // blocks another until after 145000 ms. lastRegFailed is static, so the window is
                // shared by all slots.
                WakeLock wakeLock2use = screenOnEnabled ? disp : null;
                if (fg
                        && (SystemClock.uptimeMillis() > lastRegFailed + 45000)
                        && (wakeLock2use != null)
                        && !wakeLock2use.isHeld()
                        && NetworkMonitor.isWLanOn()) {
                    // 再登録を試みる
                    lastRegFailed = SystemClock.uptimeMillis();
                    if ((reg != null) && reg.isHeld()) {
                        // register()で有効にした分をここで解除
                        reg.release();
                    }
                    // The screen lock keeps the device awake for the retry only when no slot is
                    // registered.
                    if ((getAcviteRa() == null) && (wakeLock2use != null)) {
                        wakeLock2use.acquire();
                    }
                    // register() only queues the work, so the lock checks right after it see the
                    // state at queue time.
                    register();
                    if( ((reg == null) || (!reg.isHeld())) &&
                            ((wakeLock2use != null) && (wakeLock2use.isHeld())) ) {
                        wakeLock2use.release();
                    }
                } else if ((reg != null) && reg.isHeld()) {
                    reg.release();
                    if (wakeLock2use != null && wakeLock2use.isHeld()) {
                        wakeLock2use.release();
                    }
                }

                // 45秒に一回
                long now = SystemClock.uptimeMillis();
                // Connection teardown is limited to once every 45 s across all slots because
                // lasthalt is static.
                if (now > (lasthalt + 45000)) {
                    lasthalt = now;
                    if ((mSipProviderList != null) && (i < mSipProviderList.length)) {
                        mSipProviderList[i].haltConnections();
                    }
                }

                // The PBX address is re-resolved for this slot in the background so the next
                // REGISTER can use a changed address.
                updateServerIPAsync(i);
                if (MotSettings.Phone.useRedundantPbx()) {
                    // 冗長化PBX オプションはsubscribe()を停止
                    ra.stopSubscribe();
                } else {
                    // MWIのサブスクライブ処理を停止
                    ra.stopMWI();
                }
                // A Wi-Fi scan is requested after failures only when WLAN is on and push calls are
                // off.
                if (NetworkMonitor.isWLanOn() && !isPushCallEnabled) {
                    WifiManager wm = (WifiManager)getUIContext().getSystemService(Context.WIFI_SERVICE);
                    wm.startScan();
                }
            }
        } else {
            LogUtils.put("SIP", "RegisterAgent[] is null.");
        }
    }
    /**
     * Uptime stamps in milliseconds shared by all engine instances, starting at 0.
     */
    private static long lasthalt;
    private static long lastRegFailed;

    /**
     * @param ra  RegisterAgent
     * @param notified_from 通知元
     * @param to    通知先
     * @param lineKeyParam  メッセージ本文
     * */
    @Override
    public void onNotifyStateChange(
            RegisterAgent ra, NameAddress notified_from, NameAddress to,  String lineKeyParam) {
        // PARK状態を更新し、UI上に反映する
        Receiver.doPark(lineKeyParam);
    }

    /** Notify of Update Line Key State... */
    @Override
    public void onLineStateChange(RegisterAgent ra, String key, int status) {
        // Line-key state changes go straight to the receiver, which holds the line-key display
        // state.
        Receiver.setLineKey(key, status);
    }

    public void updateServerIPAsync(final int index) {
        // Refreshes one slot's PBX address without a completion listener.
        updateServerIpsAsync(new int[] { index }, null);
    }

    public void updateAllServerIpsAsync() {
        updateAllServerIpsAsync(null);
    }

    public void updateAllServerIpsAsync(ResultListener<Void> resultListener) {
        // Covers all six slots, in order 0 to 5.
        updateServerIpsAsync(new int[]{0, 1, 2, 3, 4, 5}, resultListener);
    }

    private void updateServerIpsAsync(final int[] indexes, ResultListener<Void> resultListener) {
        final MotAsyncTask<Void> task = new MotAsyncTask<>(
                new Command<Void>() {
                    @Override
                    public Void execute() throws JSONException, IOException {
                        // Does nothing before start. For each enabled slot with a username it
                        // stores a fresh PBX address (empty for slot 0) and overwrites the
                        // provider's proxy. The STUN server address is refreshed once if any such
                        // slot uses STUN.
                        if (!isEngineStarted) {
                            return null;
                        }
                        boolean stun = false;
                        for (int index : indexes) {
                            if(mUaProfileList != null && mUaProfileList[index] != null
                                    && mUaProfileList[index].isEnabled() && !TextUtils.isEmpty(mUaProfileList[index].username)){
                                MotSettings.Phone.updatePbxIp(index, (index == 0 ? "" : MotSettings.Phone.getServerAddr(index)));
                                if (mSipProviderList != null && index < mSipProviderList.length) {
                                    setOutboundProxy(mSipProviderList[index], index);
                                }
                                if (mUaProfileList[index].use_stun) {
                                    stun = true;
                                }
                            }
                        }
                        // stunが有効な場合は、stunサーバーのIPアドレスを更新する
                        if(isStunOn && stun) {
                            MotSettings.Phone.updateStunIp(MotSettings.Phone.getStunServer());
                        }
                        return null;
                    }
                }, resultListener, DranoRelApp.getInstance(), false);
        task.execute();
    }



    public void reloadSetting() {
        updateAllServerIpsAsync(new ResultListener<Void>() {
            @Override
            public void onResultsSucceded(Void data) {
                // nowlisten is reset on success and failure alike, so the next register_main_new
                // calls listen again.
                nowlisten = -1;
            }
            @Override
            public void onResultsFail(Exception e) {
                LogUtils.put("SIP", "reloadSettings failed: " + e);
                nowlisten = -1;
            }
        });
    }

    /**
     * Resets nowlisten and returns early while incoming calls are refused. Later slots overwrite
     * earlier results, and transceiver-type profiles listen without being tracked.
     */
    public void listen() {
        nowlisten = -1;
        if (!isAcceptIncomingCall()) {
            return;
        }

        if (mUaList != null) {
            for (UserAgent ua : mUaList) {
                UserAgentProfile prof = (ua==null)? null: ua.getUaProfile();
                if ((prof != null) && prof.isEnabled() && (prof.register_on)) {
                    if (prof.isGlobal()) {
                        if (ua.listen()) {
                              nowlisten = 1;
                        }
                    }
                    else if (prof.isLocal()) {
                        if (ua.listen()) {
                            nowlisten = 0;
                        }
                    }
                    else {
                        ua.listen();
                    }
                }
            }
        }
    }

    public void info(UserAgent ua, String symbol) {
        // Sends only the first character, so symbol must be non-empty.
        ua.info(symbol.charAt(0));
    }

    public void info(UserAgent ua, char symbol, int duration) {
        ua.info(symbol, duration);
    }

    /**
     * アプリ利用方：エラーメッセージ番号を取得する
     * @return R.string[idの値]
     */
    public int get_ErrorMes() {
        return error_cd;
    }

    /**
     * アプリ利用方：エラーメッセージ番号を設定する
     * @param el_cod : R.string[idの値]
     */
    private void set_ErrorMes(int el_cod) {
        error_cd = el_cod;
    }

    public boolean pushAnswerCall(String target, Bundle bundle) {
        // A non-null bundle selects the push-answer path, which picks its UserAgent from the
        // bundle and bypasses the outgoing-call gate.
        return call(target, null, null, bundle);
    }

    /**
     * Makes an Invite Request
     *
     * @param target
     * @param use_vpn
     */
    public boolean call(String target, UserAgent callUa, String use_vpn) {
        // Ordinary outgoing call; a null callUa falls back to the current call UserAgent.
        return call(target, callUa, use_vpn, null);
    }

    /**
     * INVITEをコール
     *
     * @param target ターゲット番号
     * @param callUa  指定アカウント
     * @param use_vpn カスタマイズをON/OFF
     * @param pushData プッシュデータ
     * @return 成否
     */
    private boolean call(String target, UserAgent callUa, String use_vpn, Bundle pushData) {

        // Returns false with no error code when the engine is stopped or the target is empty.
        if (!isEngineStarted) {
            return false;
        }

        if (TextUtils.isEmpty(target)) {
            return false;
        }

        // 末尾に"+"が含まれている場合は削除
        if (target.endsWith("+")) {
            // Only one trailing "+" is removed. Example: "123+" becomes "123", and "+" alone
            // becomes empty and fails the check below.
            target = target.substring(0, target.length()-1);
        }

        // 文字チェック
        if (!target.matches("[0-9\\,\\+#*@]+")) {
            // Targets may contain only digits, comma, "+", "#", "*" and "@". Example: "12-34" is
            // refused with the make-busy message.
            set_ErrorMes(R.string.makebusy);
            return false;
        }

        boolean isForPushCall = (pushData != null);
        if (!isForPushCall) {
            // 発信処理の場合は常に登録処理を試行する
            registerAsync(false);
        }

        // When incoming calls are refused or push calls are enabled, an unregistered account may
        // still place the call.
        boolean isMakeCall = (!isAcceptIncomingCall() || isPushCallEnabled);
        if (isForPushCall) {
            callUa = getPushCallUa(pushData);
        } else if (callUa == null) {
            callUa = CallConnectionManager.getCurrentUa();
        }

        // Proceeds only with a UserAgent, an account registered or allowed by isMakeCall, a
        // network, and outgoing enabled (or a push answer).
        if (callUa != null && (isMotCallAccountRegistered() || isTransceiverRegistered() || isMakeCall)
                && NetworkMonitor.isNetConnected2() && (isOutgoingEnabled() || isForPushCall)) {
            String button_key = null;
            // Push answers send no button key, set the final call flag true, and write no outgoing
            // call log.
            if (isForPushCall) {
                CallConnectionManager.setLastUseUa(callUa);
                return callUa.call(target, use_vpn, false, button_key, true);
            }

            // Example: active key "L1" with line keys enabled gives the button key "L1=outgoing".
            if (activeKey != null && SipdroidEngine.isLinekeyEnabled) {
                button_key = activeKey + "=outgoing";
            }
            CallConnectionManager.setLastUseUa(callUa);
            if (callUa == null || callUa.getUaProfile() == null) {
                return false;
            }

            String aNumber = callUa.getUaProfile().username;
            boolean retval = callUa.call(target, use_vpn, false, button_key, false);
            // Only successful non-transceiver calls are reported to the call log service, using
            // the account username as the caller.
            if (retval && (!callUa.isForTransceiver())) {
                PhoneAppliManager.sendOutgoingCallLogAsync(aNumber, target);
            }
            return retval;
        } else {
            // The error shown depends on why the call was refused: make-busy, an account not
            // registered in time, or no account at all.
            if (!isOutgoingEnabled()){    // 発信拒否の場合はタイムアウトを待たず、ここでエラー表示
                set_ErrorMes(R.string.makebusy);
            }
            else if (callUa != null && active_index != -1) {
                set_ErrorMes(R.string.notfast);
            } else {
                set_ErrorMes(R.string.regfailed_noacc);
            }
        }
        return false;
    }

    public UserAgent getPushCallUa(Bundle push) {
        // Requires a bundle whose "to" value equals an enabled, register_on profile's username. A
        // successfully registered match returns at once; otherwise a registered match whose
        // previous state was REGISTERED wins over the first registered match.
        if (push == null) {
            return null;
        }

        // for 1st/2nd and GLOBAL, search user agent by account name
        String toAcc  = push.getString("to");
        push.getString("server");
        LogUtils.put("SIP", "getPushCallUa(): toNum=" + toAcc
                + ", UA count=" + (mUaProfileList == null ? "NULL" : mUaProfileList.length));
        if (toAcc == null || mUaProfileList == null) {
            return null;
        }

        UserAgent matched = null;
        for (int i = 0; i < mUaProfileList.length; i++) {
            try {
                UserAgentProfile prof = mUaProfileList[i];
                if (prof != null && prof.isEnabled()
                        && toAcc.equals(prof.username)
                        && prof.register_on) {
                    RegisterAgent ra = (mRaList == null || i >= mRaList.length)
                            ? null : mRaList[i];
                    UserAgent ua = (mUaList == null || i >= mUaList.length)
                            ? null : mUaList[i];
                    LogUtils.put("SIP", "... UA#" + i + " is enabled. regState="
                            + ((ra == null) ? "NULL" : ra.getCurrentState()));
                    if (ra != null && ua != null) {
                        if (ra.isRegisterSucceed()) {
                            return ua;
                        }
                        if (ra.isRegistered()) {
                            if (ra.isPreviousState(RegisterAgent.State.REGISTERED)) {
                                // 前回に登録済みのものを優先
                                matched = ua;
                            } else if (matched == null) {
                                matched = ua;
                            }
                        }
                    }
                }
            } catch (NullPointerException ex) {
                LogUtils.put("SIP", "...... getPushCallUA() failed: " + ex);
            }
        }
        return matched;
    }

    /**
     * Seconds between OPTIONS; startEngine overwrites it from settings.
     */
    private int option_period = 600;

    /**
     * Sends KeepAlive Packet
     *
     */
    public void keepAlive() {
        // Sends keep-alive tokens only with push calls off and WLAN on, and only for registered
        // slots with a sender and a positive interval. Each send rearms the keep-alive alarm.
        if (isPushCallEnabled) {
            return ;
        }

        if (NetworkMonitor.isWLanOn()) {
            if (mKaList != null) {
                for (int i = 0; i < mKaList.length; i++) {
                    KeepAliveSip ka = (mKaList[i]==null)? null: mKaList[i];
                    int ka_int = getKeepaliveInterval(i);
                    if ((ka != null) && isRegistered(i) && (ka_int > 0)) {
                        try {
                            // KEEP_ALIVE
                            ka.sendToken();
                            // Reset Alarm
                            Receiver.sendAlarm(AlarmType.KEEP_ALIVE, ka_int);
                        } catch (IOException e) {
                            LogUtils.put("SIP", "send KeepAlive failed: " + e);
                        }
                    }
                }
            }
        }
    }

    /** 通話中KEEP_ALIVE OPTIONS SEND */
    public void start_keepAlive_incall() {
        // Runs only when push calls are on or incoming calls are refused. It sends "notoken"
        // OPTIONS from the agent whose profile equals the current call UserAgent's profile, then
        // rearms the in-call alarm.
        if (!isPushCallEnabled && isAcceptIncomingCall()) {
            return;
        }

        UserAgent callUa = CallConnectionManager.getCurrentUa();
        if (callUa != null) {
            if (mRaList != null) {
                for (RegisterAgent ra : mRaList) {
                    if (ra != null && ra.user_profile != null && ra.user_profile.equals(callUa.getUaProfile())) {
                        ra.option("notoken");
                        break;
                    }
                }
            }
        }
        // Falls back to 140 s when the loaded period is zero or negative.
        int ka_int = option_period<=0 ? 140 : option_period;
        Receiver.sendAlarm(AlarmType.KEEP_ALIVE_INCALL, ka_int);
    }

    /** 通話中KEEP_ALIVE OPTIONS STOP */
    public void stop_keepAlive_incall() {
        // Period 0 for the in-call keep-alive alarm, matching how halt removes the periodic
        // alarms.
        Receiver.sendAlarm(AlarmType.KEEP_ALIVE_INCALL, 0);
    }

    /**
     * 登録処理を非同期で行う。必要に応じてPBXのIPを再取得してから登録する。
     */
    private void registerAsync(final ConnMode mode,
                               boolean reloadPbxIp, final RegisterAgentListener listener, ResultListener<Boolean> resultListener) {

        // A null mode uses the last recorded mConnMode. The listener is attached only to enabled
        // agents, and is detached again if register_main_new sends nothing.
        final ConnMode cMode = (mode == null) ? mConnMode : mode;
        LogUtils.put("SIP", ".......start registerAsync[mode="+cMode+"]"
                + " (App isOn? " + MotSettings.Phone.isOn() + "/ Hangup started? " + DranoRelApp.isHangupStarted() + ")"
                + " NetworkState: wifi=" + NetworkMonitor.getWiFiConnState()
                + ", LTE=" + NetworkMonitor.getLTEConnState());

        Context ctx = DranoRelApp.getInstance();
        // The network flag is forced true before the check, so registration is always attempted
        // from here.
        setNetConn(true);
        if (isNetConn()) {
            if (listener != null && mRaList != null) {
                for (RegisterAgent ra : mRaList) {
                    if (ra != null && ra.getUaProfile() != null && ra.getUaProfile().isEnabled()) {
                        ra.addListener(listener);
                    }
                }
            }
            final MotAsyncTask<Boolean> task = new MotAsyncTask<>(new Command<Boolean>() {
                @Override
                public Boolean execute() throws JSONException, IOException {
                    boolean ret = register_main_new(cMode);
                    LogUtils.put("SIP", "-------registerAsync(): send REG done? " + ret);
                    if (!ret) {
                        // 再登録処理で登録されなかった場合に備えリスナーを削除する
                        if (listener != null) {
                            removeRegisterAgentListener(listener);
                        }
                    }
                    return ret;
                }
            }, resultListener, ctx, false);

            // Reloading PBX addresses runs first through Receiver.engine(), and the registration
            // task runs after it whether the reload succeeded or failed.
            if (reloadPbxIp) {
                LogUtils.put("SIP", "update Server IPs");
                Receiver.engine().updateAllServerIpsAsync(new ResultListener<Void>() {
                    @Override
                    public void onResultsSucceded(Void data) {
                        task.execute();
                    }

                    @Override
                    public void onResultsFail(Exception e) {
                        task.execute();
                    }
                });
            } else {
                task.execute();
            }
        } else {
            if (resultListener != null) {
                resultListener.onResultsSucceded(false);
            }
        }
    }

    /**
     * 接続状態に応じて適切な（WiFi or 3G）ConnectionMode で登録処理を行う
     *
     * @param reloadPbxIp PBXIPを再取得するかどうか
     */
    private void registerAsync(boolean reloadPbxIp) {
        // Chooses Wi-Fi when connected, otherwise mobile, then delegates without a listener.
        ConnMode mode;
        if (NetworkMonitor.isWiFiConnected()) {
            mode = ConnMode.MODE_WIFI;
        } else {
            mode = ConnMode.MODE_3G;
        }
        registerAsync(mode, reloadPbxIp);
    }

    /**
     * 特定のConnectionMode で登録処理を行う
     *
     * @param mode ConnectionMode
     * @param reloadPbxIp PBXのIPを再取得するかどうか
     */
    public void registerAsync(ConnMode mode, boolean reloadPbxIp) {
        // Registers in the given mode with no registration listener and no result listener.
        registerAsync(mode, reloadPbxIp, null);
    }

    /**
     * 特定のConnectionModeで登録処理を行う 登録完了時のリスナーを設定可能
     *
     * @param mode ConnectionMode
     * @param reloadPbxIp PBXのIPを再取得する許可
     * @param listener 登録完了時のリスナー
     */
    public void registerAsync(ConnMode mode, boolean reloadPbxIp, RegisterAgentListener listener) {
        // Same as the three-argument form but with no result listener.
        registerAsync(mode, reloadPbxIp, listener, null);
    }

    /**
     * 接続状態に応じて適切なConnectionModeで登録処理を行う。登録完了時のリスナーを設定可能。
     *
     * @param reloadPbxIp PBXのIPを再取得する許可
     * @param listener 登録完了時のリスナー
     */
    public void registerAsync(boolean reloadPbxIp, RegisterAgentListener listener, ResultListener<Boolean> resultListener) {
        // Detects the connection mode the same way as registerAsync(boolean), then delegates with
        // both listeners.
        ConnMode mode;
        if (NetworkMonitor.isWiFiConnected()) {
            mode = ConnMode.MODE_WIFI;
        } else {
            mode = ConnMode.MODE_3G;
        }
        registerAsync(mode, reloadPbxIp, listener, resultListener);
    }

    /** RegisterAgentのListenerを設定する */
    public void addRegisterAgentListener(RegisterAgentListener listener) {
        // The listener is attached only to enabled agents and only while the network flag is set;
        // otherwise it is silently not added.
        if (listener == null) {
            return;
        }
        if (isNetConn() && mRaList != null) {
            for (RegisterAgent ra : mRaList) {
                if (ra != null && ra.getUaProfile() != null && ra.getUaProfile().isEnabled()) {
                    ra.addListener(listener);
                }
            }
        }
    }

    /** RegisterAgentのListenerを解除する */
    public void removeRegisterAgentListener(RegisterAgentListener listener) {
        // Detached from every agent present, enabled or not, so it also covers agents attached
        // before their profile was disabled.
        if (listener == null) {
            return;
        }
        if (mRaList != null) {
            for (RegisterAgent ra : mRaList) {
                if (ra != null) {
                    ra.removeListener(listener);
                }
            }
        }
    }

    @Override
    public void onMWIUpdate(boolean voiceMailFlg, int newMessageCount, String messageSummary) {
        // 未使用
    }

}

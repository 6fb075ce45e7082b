/*
 * Holds the app's persisted phone settings and the defaults behind them, all reached through
 * static accessors on the nested Phone class. A static initializer picks each default once, at
 * class load, from the package type, the firmware and phone type in GlobalParam, the Android API
 * level and the device's proximity sensor. The getters read SharedPreferences and fall back to
 * those defaults, or to a fixed value when a stored string cannot be parsed. The setters write the
 * same keys back. getMakeCallUaInfo joins the stored make-call account choice with the live
 * registration state of the SIP engine's user agents to decide which account places a call.
 */
package jp.dranorel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;
import java.io.IOException;
import java.util.List;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;

/**
 * Besides being the preference screen, the activity is the ChatServerSettingsDialog listener,
 * while everything in Phone is static and usable without an activity instance.
 */
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * The account type using in making calls.
     */
    public enum MakeCallAccountType {
        /** Primary account. */
        PRIMARY,
        /** Secondary account. */
        SECONDARY,
        /** Ask. (In case both accounts are active) */
        ASK
        ;
        /**
         * The uppercased name is the string stored under "phone_makecall_account", so
         * getMakeCallAccount can turn it back with valueOf.
         */
        public String getValue() {
            return name().toUpperCase();
        }
    }

    /**
     * The DEFAULT_ fields declared final are each assigned exactly once in the static block below.
     * The non-final public ones, such as DEFAULT_ENABLED_PUSH, DEFAULT_STUN and
     * DEFAULT_MWI_ENABLED, stay writable after class load.
     */
    public static class Phone {

        protected  static String DEFAULT_ANSWER_WHILE_IP_TALKING;

        static final CallRejectMode DEFAULT_CALLREJECT_MODE;
        protected static final RejectTargetType DEFAULT_REJECT_TYPE;
        private static final IncomingNotifyDispType DEFAULT_INCOMING_NOTIFY_DISPTYPE;
        private static boolean DEFAULT_SHOW_REJECTCALL_BTN;
        protected static final boolean DEFAULT_USE_REDUNDANT_PBX;
        public static boolean DEFAULT_ENABLED_PUSH;
        private static boolean DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED;
        private static final boolean DEFAULT_NOTIFY;
        protected static final VibrateMode DEFAULT_VIBRATE;
        public static final String DEFAULT_SIPRINGTONE;

        public static final String DEFAULT_ONETOUCH_TYPE;
        private static final String DEFAULT_ONETOUCH_RECTYPE;
        private static final String DEFAULT_ONETOUCH_FWDTYPE;
        public static final String DEFAULT_ONETOUCH_FWDCOND;
        public static final String DEFAULT_ONETOUCH_PICKUP;

        private static final boolean DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK;
        protected static final VideoMode DEFAULT_VIDEOMODE;
        private static final boolean DEFAULT_MOVEHOME;
        private static final String DEFAULT_SERVER;
        private static final String DEFAULT_SERVER_3G;
        private static final String DEFAULT_STUN_SERVER;

        public static boolean DEFAULT_MWI_ENABLED;
        public static boolean DEFAULT_STUN;
        public static String DEFAULT_STUN_SELECT;
        public static final String DEFAULT_OPTION_PERIOD;
        public static final String DEFAULT_PREFIX_REC;
        private static final String DEFAULT_PREFIX_REC_OFF;
        public static final String DEFAULT_PREFIX_REC_PLAY;

        public static final String DEFAULT_PREFIX_PICKUP;
        public static final OutgoingMobileType DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP;


        public enum IncomingNotifyDispType { CALL_STYLE, ACTION_BUTTON, CUSTOM_VIEW }

        static {

            // The default is kept as the string "true" or "false" rather than a boolean, and is
            // "true" only on API 26 and 27.
            if (Build.VERSION_CODES.O == Build.VERSION.SDK_INT || Build.VERSION_CODES.O_MR1 == Build.VERSION.SDK_INT) {
                DEFAULT_ANSWER_WHILE_IP_TALKING = Boolean.toString(true);
            }
            else {
                DEFAULT_ANSWER_WHILE_IP_TALKING = Boolean.toString(false);
            }

            DEFAULT_CALLREJECT_MODE = CallRejectMode.MOBILE;
            DEFAULT_REJECT_TYPE = RejectTargetType.CALLER;
            DEFAULT_INCOMING_NOTIFY_DISPTYPE = IncomingNotifyDispType.CUSTOM_VIEW;
            DEFAULT_SHOW_REJECTCALL_BTN		 = true;

            DEFAULT_USE_REDUNDANT_PBX
                    = PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU);

            // A reserve-check build always enables push; otherwise the choice rests on the package
            // type's ordinal, so reordering or inserting PackageType constants silently changes
            // which builds get push by default.
            if (PackageUtils.isMelriNorApp()) {
                DEFAULT_ENABLED_PUSH = true;
            } else {
                // package types that enable push by default, selected by ordinal
                switch (PackageUtils.getPackageType().ordinal()) {
                    case 2:
                    case 3:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        DEFAULT_ENABLED_PUSH = true;
                        break;
                    default:
                        DEFAULT_ENABLED_PUSH = false;
                }
            }

            // Apart from reserve-check builds, only the OEM_ISLENET and OEM_TAYORERU package types
            // activate the app when a push call arrives.
            if (PackageUtils.isMelriNorApp()) {
                DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = true;
            } else {
                switch (PackageUtils.getPackageType()) {
                    case OEM_ISLENET:
                    case OEM_TAYORERU:
                        DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = true;
                        break;
                    default:
                        DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = false;
                }
            }

            // Notifications default to on from API 26 (Android O) upward.
            DEFAULT_NOTIFY = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;

            DEFAULT_VIBRATE = VibrateMode.FOLLOW_TERMINAL_SETTINGS;
            DEFAULT_SIPRINGTONE = Settings.System.DEFAULT_RINGTONE_URI.toString();

            DEFAULT_ONETOUCH_TYPE   = OneTouchKey.Type.NONE.getValue();
            DEFAULT_ONETOUCH_RECTYPE= OneTouchKey.RecordType.REC_ON.getValue();
            DEFAULT_ONETOUCH_FWDTYPE= OneTouchKey.ForwardType.OFF.getValue();
            DEFAULT_ONETOUCH_FWDCOND= OneTouchKey.ForwardCondType.UNCOND.getValue();
            DEFAULT_ONETOUCH_PICKUP = OneTouchKey.PickupType.ALL.getValue();

            // The MOT_ENTRANCE, MOT_ENTRANCE_CLIENT and MOT_RECEPTION package types never default
            // to the proximity wake lock. Other package types need both a proximity sensor and
            // platform support for PROXIMITY_SCREEN_OFF_WAKE_LOCK.
            boolean wakeLockSupported;
            switch (PackageUtils.getPackageType()) {
                case MOT_ENTRANCE:
                case MOT_ENTRANCE_CLIENT:
                case MOT_RECEPTION:
                    wakeLockSupported = false;
                    break;
                default:
                    SensorManager sensorManager = (SensorManager) DranoRelApp.getSystemServiceInstance(Context.SENSOR_SERVICE);
                    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
                    if (sensors != null && sensors.size() > 0) {
                        PowerManager pm = (PowerManager) DranoRelApp.getSystemServiceInstance(Context.POWER_SERVICE);
                        // isWakeLockLevelSupported appeared in API 21, so on older platforms the
                        // call throws NoSuchMethodError, which is treated as unsupported.
                        try {
                            wakeLockSupported = pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK);
                        } catch (NoSuchMethodError e) {
                            wakeLockSupported = false;
                        }
                    } else {
                        wakeLockSupported = false;
                    }
                    break;
            }
            DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK = wakeLockSupported;
            DEFAULT_VIDEOMODE = VideoMode.NONE;
            // Moving to home is on by default for every package type except BRARIRO, OEM_FAVHOTEL
            // and BRARIRO_LITE.
            DEFAULT_MOVEHOME
                    = !PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_FAVHOTEL)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.BRARIRO_LITE);
            DEFAULT_SERVER = "192.168.10.200";
            DEFAULT_SERVER_3G = "192.168.10.200";
            DEFAULT_STUN_SERVER = "stun.voip-vendor.example";

            // Every branch must assign tmpMobileType, which feeds the final outgoing default at
            // the end. MWI and the "default" STUN selection come out the same in all branches;
            // only STUN use and the outgoing type differ, and on V3 firmware they are STUN on with
            // PSTN.
            OutgoingMobileType tmpMobileType;
            switch (PackageUtils.getPackageType()) {
                case MOT_RECEPTION:
                case OEM_ISLENET:
                case OEM_TAYORERU:
                    DEFAULT_MWI_ENABLED = true;
                    tmpMobileType = OutgoingMobileType.PSTN;
                    DEFAULT_STUN = false;
                    DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    break;
                default:
                    DEFAULT_MWI_ENABLED = true;
                    if (GlobalParam.isFirmType_V3()) {
                        tmpMobileType = OutgoingMobileType.PSTN;
                        DEFAULT_STUN = true;
                        DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    } else {
                        tmpMobileType = OutgoingMobileType.ASK;
                        DEFAULT_STUN = false;
                        DEFAULT_STUN_SELECT = StunSelect.DEFAULT.toString().toLowerCase();
                    }
                    break;
            }

            DEFAULT_OPTION_PERIOD = "140";
            DEFAULT_PREFIX_REC = "91";
            DEFAULT_PREFIX_REC_OFF = null;
            DEFAULT_PREFIX_REC_PLAY = "92";
            DEFAULT_PREFIX_PICKUP  = "*3";

            // When GlobalParam.isPhoneType(1005) holds, PSTN overrides whatever the package switch
            // chose.
            DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP = GlobalParam.isPhoneType(1005) ? OutgoingMobileType.PSTN : tmpMobileType;
        }

        public enum VideoMode {
            NONE, MPEG_4, QVGA, QCIF, RECEIVE_ONLY;
            /**
             * Out-of-range ordinals map to NONE, so a stored 7 or -1 gives NONE instead of
             * throwing.
             */
            public static VideoMode fromOrdinal(int ordinal) {
                final VideoMode[] TYPES = values();
                if(ordinal >= 0 && ordinal < TYPES.length) {
                    return TYPES[ordinal];
                }
                return NONE;
            }
        }
        protected enum VibrateMode {
            FOLLOW_TERMINAL_SETTINGS, ON, OFF;
            /**
             * A bad ordinal falls back to index 0, FOLLOW_TERMINAL_SETTINGS.
             */
            public static VibrateMode fromOrdinal(int ordinal) {
                final VibrateMode TYPES[] = values();
                if (ordinal < 0 || ordinal >= TYPES.length) {
                    ordinal = 0;
                }
                return TYPES[ordinal];
            }
        }

        protected enum RejectTargetType { CALLER, CALLEE }

        public enum CallRejectMode {
            PBX, MOBILE;
            /**
             * Matching ignores case, so "mobile" gives MOBILE. Null or an unknown string gives
             * PBX, even though DEFAULT_CALLREJECT_MODE is MOBILE.
             */
            public static CallRejectMode fromValue(String value) {
                for (final CallRejectMode item: values()) {
                    if (item.name().equalsIgnoreCase(value)) {
                        return item;
                    }
                }
                return PBX; // default
            }
        }

        public enum OutgoingMobileType {
            SIPONLY, SIP, PSTN, ASK, FORCE;
            /**
             * Matching is case-sensitive on the constant name, so "ask" is not ASK and falls
             * through to PSTN, as does null.
             */
            public static OutgoingMobileType fromValue(String value) {
                for (final OutgoingMobileType item: values()) {
                    if (item.toString().equals(value)) {
                        return item;
                    }
                }
                return PSTN; // default
            }
        }

        /** STUN使用時の選択種別（DEFAULT: 標準、PBX: PBX内包STUN） */
        public enum StunSelect {
            DEFAULT, PBX;
        }

        public static String getTenantCode(int accountIdx) {
            return getTenantCode(AccountType.fromIndex(accountIdx));
        }
        /**
         * NONE has no tenant key and yields null. A stored value is trimmed, and a null default
         * passes through untouched.
         */
        private static String getTenantCode(AccountType accountType) {
            switch(accountType) {
               case NONE:
                    return null;
                default:
                    String string = getSharedPreferences().getString(accountType.getKey_tenantCode(), accountType.getDefault_tenantCode());
                    return string == null ? string : string.trim();
            }
        }
        /**
         * Writes for NONE are dropped. apply() updates memory at once and saves to disk in the
         * background.
         */
        public static void setTenantCode(int accountIdx, String tenantCode) {
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putString(accountType.getKey_tenantCode(), tenantCode).apply();
            }
        }

        /**
         * TRANSCEIVER is reported disabled whenever the package lacks the TRANSCEIVER function,
         * whatever is stored; NONE is always disabled. Other types read their own enable key.
         */
        public static boolean isAccountEnabled(AccountType accountType) {
            switch(accountType) {
                case TRANSCEIVER:
                    if (!PackageUtils.isFunctionEnabled(PackageUtils.Function.TRANSCEIVER)) {
                        return false;
                    }
                    break;
                case NONE:
                    return false;
                default:
                    break;
            }
            return getSharedPreferences().getBoolean(accountType.getKey_enable(), accountType.getDefault_enable());
        }
        public static void setAccountEnable(int accountIdx, boolean enable) {
            setAccountEnable(AccountType.fromIndex(accountIdx), enable);
        }
        private static void setAccountEnable(AccountType accountType, boolean enable) {
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putBoolean(accountType.getKey_enable(), enable).apply();
            }
        }

        public static boolean isUseStun() {
            return getSharedPreferences().getBoolean("stun", DEFAULT_STUN);
        }

        public static void setUseStun(boolean enable) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("stun", enable).apply();
        }

        public static void setStunSelect(String select) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("stun_select", select).apply();
        }

        /**
         * A stored selection is uppercased before valueOf, so "pbx" becomes PBX. A missing, null
         * or unknown value leaves DEFAULT. With PBX the STUN host is the "server_3g" value, the
         * PBX-side server; otherwise it is the fixed DEFAULT_STUN_SERVER.
         */
        public static String getStunServer() {
            SharedPreferences sharedPreferences = getSharedPreferences();
            StunSelect stunSelectValue = StunSelect.DEFAULT;
            try {
                String stunSelect = sharedPreferences.getString("stun_select", DEFAULT_STUN_SELECT).toUpperCase();
                stunSelectValue = StunSelect.valueOf(stunSelect);
            } catch (Exception e) {}

            if (stunSelectValue == StunSelect.PBX) {
                return sharedPreferences.getString("server_3g", DEFAULT_SERVER_3G);
            } else {
                return DEFAULT_STUN_SERVER;
            }
        }

        /**
         * The port is stored as a string; an unparsable value such as "abc" returns 6060.
         */
        public static int getStunServerPort() {
            String _port = getSharedPreferences().getString("stun_server_port", "6060");
            try {
                return Integer.valueOf(_port);
            } catch (Exception e) {
                return Integer.valueOf("6060");
            }
        }

        public static void setSipNatType(int type) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("sipnat_select", String.valueOf(type)).apply();
        }

        /**
         * The NAT type is stored as a string too; a missing or non-numeric value gives 0.
         */
        public static int getSipNatType() {
            String natSelect = getSharedPreferences().getString("sipnat_select", String.valueOf(0));
            try {
                return Integer.valueOf(natSelect);
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Cached resolved addresses live under "dns" plus the index, e.g. "dns1" for index 1; ""
         * means nothing is cached.
         */
        public static String getPbxIpAddr(int idx) {
            String key = "dns" + idx;
            return getSharedPreferences().getString(key, "");
        }
        /**
         * When the cached address already equals the server string, for instance an IP literal
         * that was stored before, no lookup is done and true is returned.
         */
        public static boolean updatePbxIp(int idx, String server) {
            String currentPbx = getPbxIpAddr(idx);
            if (!TextUtils.isEmpty(currentPbx) && currentPbx.equals(server)) {
                return true;
            }

            String key = "dns" + idx;
            String value = "";
            // A failed or null lookup stores "", which clears a stale address instead of keeping
            // it.
            try {
                value = DranoRelApp.host2Ip(server);
                if(value == null) {
                    value = "";
                }
            } catch (Exception e) {
                LogUtils.put("SIP", "get PBX(" + idx + ") [" + server + "] ipaddr failed: " + e);
            }
            // commit() writes synchronously, so the result reports whether the value reached
            // storage.
            return getSharedPreferences().edit().putString(key, value).commit();
        }
        public static String getStunIpAddr() {
            return getSharedPreferences().getString("dns_stun", "");
        }
        /**
         * Unlike updatePbxIp, a lookup exception writes nothing and returns false, so the previous
         * "dns_stun" value survives; a null result still stores "".
         */
        public static boolean updateStunIp(String server) {

            try {
                String ip = DranoRelApp.host2Ip(server);
                if (ip == null) {
                    ip = "";
                }
                LogUtils.put("SIP", "update STUN IP[" + server + "] => " + ip);
                return getSharedPreferences().edit().putString("dns_stun", ip).commit();

            } catch (Exception e) {
                LogUtils.put("SIP", "update STUN IP[" + server + "] failed: " + e);
                return false;
            }
        }

        /**
         * The lookup and write are wrapped in a Command run through MotAsyncTask. Nothing here
         * reads the Boolean result, so callers cannot learn whether it succeeded.
         */
        public static void updateStunIpAsync(String stunServer) {
            new MotAsyncTask<>(new jp.dranorel.asynctask.Command<Boolean>() {

                @Override
                public Boolean execute() throws JSONException, IOException {
                    return Phone.updateStunIp(stunServer);
                }
            }, null, DranoRelApp.getInstance(), false).execute();
        }

        /**
         * Only the PRIMARY_L and SECONDARY_L accounts can force Wi-Fi, and only while
         * isAccountEnabled is true for them; every other case answers false.
         */
        public static boolean isForceWifi(AccountType accountType) {
            if (isAccountEnabled(accountType)) {
                switch(accountType){
                case PRIMARY_L:
                case SECONDARY_L:
                    return getSharedPreferences().getBoolean(
                            accountType.getKey_forceWiFi(),
                            accountType.getDefault_forceWiFi());
                default:
                    break;
                }
            }
            return false;
        }

        /**
         * Always writes "force_localwifi" no matter which account it is meant for.
         */
        public static void setForceWiFi(boolean enable) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("force_localwifi", enable).apply();
        }

        /** Default account type in making calls */
        public static final MakeCallAccountType DEFAULT_MAKECALL_ACCOUNT = MakeCallAccountType.ASK;

        /**
         * Set the account type using in making calls.
         *
         * @param accountType    The account type.
         */
        public static void setMakeCallAccount(MakeCallAccountType accountType) {
            Editor editor = getSharedPreferences().edit();
            editor.putString("phone_makecall_account", accountType.getValue()).apply();
        }

        /**
         * Get the account type using in making calls.
         *
         * @return    The account type.
         */
        public static MakeCallAccountType getMakeCallAccount() {
            // A missing key yields ASK, while a stored string that valueOf rejects yields PRIMARY.
            // The two fallbacks differ on purpose.
            final String key = "phone_makecall_account";
            final String defVal = DEFAULT_MAKECALL_ACCOUNT.getValue();
            final String value = getSharedPreferences().getString(key, defVal);
            try {
                return MakeCallAccountType.valueOf(value);
            }
            catch (Exception e) {
                return MakeCallAccountType.PRIMARY;
            }
        }

        /**
         * Set whether to check the registration state of account when making calls.
         * <b>Will be used when checking the UserAgent instances for calling.</b>
         *
         * @param check    Whether to check the registration state of account.
         */
        public static void setMakeCallAccountRegCheck(boolean check) {
            Editor editor = getSharedPreferences().edit();
            editor.putBoolean("phone_makecall_check_regStat", check).apply();
        }

        /**
         * Get whether to check the registration state of account when making calls.
         * <b>Will be used when checking the UserAgent instances for calling.</b>
         *
         * @return    Whether to check the registration state of account.
         */
        public static boolean isCheckMakeCallRegStat() {
            // The registration check is on unless turned off explicitly.
            return getSharedPreferences().getBoolean("phone_makecall_check_regStat", true);
        }

        /**
         * Decide which account to use in making calls.
         *
         * @return    A pair of (use the secondary account, ask the account), or null if no engine.
         */
        public static Pair<Boolean, Boolean> getMakeCallUaInfo() {

            // First element: place the call on the secondary user agent. Second: ask the user
            // which account to use. Both are false while a PRIMARY or SECONDARY choice is being
            // evaluated.
            final MakeCallAccountType acType = getMakeCallAccount();
            final boolean checkStat = isCheckMakeCallRegStat();

            final SipdroidEngine engine = Receiver.engine();
            if (engine == null) {
                return null;
            }

            final UserAgent primaryUa = engine.getActivePrimaryUa();
            final UserAgent secondaryUa = engine.getActiveSecondaryUa();

            boolean useSecondary = false;
            boolean askAccount = true;

            switch (acType) {
            // PRIMARY moves to the secondary only when a secondary UA exists, the primary is not
            // registered and the check is on.
            case PRIMARY:
                askAccount = false;
                useSecondary = secondaryUa != null
                        && !engine.isRegisterSucceed(primaryUa)
                        && checkStat;
                break;
            // SECONDARY stays on the secondary unless a primary exists, the secondary is not
            // registered and the check is on; only then does the call fall back to primary.
            case SECONDARY:
                askAccount = false;
                useSecondary = primaryUa == null
                        || engine.isRegisterSucceed(secondaryUa)
                        || !checkStat;
                break;
            // ASK needs both user agents to prompt. With the check on, an unregistered primary
            // forces the secondary and an unregistered secondary forces the primary; with the
            // check off, both present gives (false, true).
            default:
                if (secondaryUa == null) {
                    askAccount = false;
                    break;
                }

                if (primaryUa == null) {
                    askAccount = false;
                    useSecondary = true;
                    break;
                }

                if (checkStat) {
                    final boolean uaPriStat = engine.isRegisterSucceed(primaryUa);
                    final boolean uaSecStat = engine.isRegisterSucceed(secondaryUa);
                    // The primary is tested first, so when neither UA is registered the result is
                    // (true, false), the secondary.
                    if (!uaPriStat) {
                        askAccount = false;
                        useSecondary = true;
                        break;
                    }
                    if (!uaSecStat) {
                        askAccount = false;
                    }
                }
                break;
            }

            return new Pair<Boolean, Boolean>(useSecondary, askAccount);
        }

        /**
         * Store the data of the specified account.
         *
         * @param accountIdx        The index of account.
         * @param userName          The user name.
         * @param password          The password.
         * @param server            The server host.
         */
        public static void setAccountData(int accountIdx, String userName, String password, String server) {
            // All three values go through one editor, so a single apply() stores them together.
            // NONE writes nothing.
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            if (accountType != AccountType.NONE) {
                Editor editor = getSharedPreferences().edit();
                editor.putString(accountType.getKey_userName(), userName)
                        .putString(accountType.getKey_password(), password)
                        .putString(accountType.getKey_server(), server)
                        .apply();
            }
        }

        /**
         * Return the specified user name.
         *
         * @return The user name.
         */
        public static String getUserName(int accountIdx) {
            return getUserName(AccountType.fromIndex(accountIdx));
        }

        /**
         * NONE gives "" rather than null. Other types return the stored or default name trimmed,
         * or null if both are null.
         */
        public static String getUserName(AccountType accountType) {
            switch(accountType) {
                case NONE:
                    return "";

                default:
                    final SharedPreferences preference = getSharedPreferences();
                    final String username = preference.getString(accountType.getKey_userName(), accountType.getDefault_userName());
                    if (username != null) {
                        return username.trim();
                    }
                    return username;
            }
        }

        /**
         * Return the specified display name.
         *
         * @return The display name.
         */
        public static String getDisplayName(int accountIdx) {
            return getDisplayName(AccountType.fromIndex(accountIdx));
        }
        /**
         * Same fallbacks as getUserName, but read from the display-name key.
         */
        private static String getDisplayName(AccountType accountType) {
            if (accountType == AccountType.NONE) return "";
            final SharedPreferences preference = getSharedPreferences();
            final String displayName = preference.getString(accountType.getKey_dispName(), accountType.getDefault_dispName());
            if (displayName != null) {
                return displayName.trim();
            }
            return displayName;
        }

        /**
         * Return the specified password.
         *
         * @return The password.
         */
        public static String getPassword(int accountIdx) {
            return getPassword(AccountType.fromIndex(accountIdx));
        }
        /**
         * The fallback is always "", not a per-account default, so an unset password reads as
         * empty.
         */
        private static String getPassword(AccountType accountType) {
            if (accountType == AccountType.NONE) return "";
            final SharedPreferences preference = getSharedPreferences();
            final String password = preference.getString(accountType.getKey_password(), "");
            if (password != null) {
                return password.trim();
            }
            return password;
        }

        /**
         * Only PRIMARY_L and PRIMARY_G carry a domain; every other account type, NONE included,
         * returns null.
         */
        public static String getDomain(int accountIdx) {
            final AccountType accountType = AccountType.fromIndex(accountIdx);
            switch(accountType) {
                case PRIMARY_L:
                case PRIMARY_G:
                    final SharedPreferences preference = getSharedPreferences();
                    final String domain = preference.getString(accountType.getKey_domain(), accountType.getDefault_domain());
                    if (domain != null) {
                        return domain.trim();
                    }
                    return domain;
                default:
                    return null;
            }
        }
    }
}

/*
 * Keeps the phone's user settings as static accessors over one shared preference store, grouped
 * into nested classes for the transceiver account, line keys, a headset option and one-touch keys,
 * plus enums that turn stored strings or ordinals back into typed values. Most getters read one
 * key with a fixed default. Where a number is stored as a string, the getter parses it and falls
 * back to a sentinel or default when parsing fails. The transceiver account accessors pass
 * AccountType.TRANSCEIVER to outer MotSettings methods, so that account shares their storage
 * logic. A few getters return fixed constants and never read storage.
 */
package jp.dranorel.preference;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.weltenex.TransceiverUtils;

/**
 * PreferenceActivity belongs to the deprecated android.preference API, so the annotation silences
 * the warnings this class's use of it would raise.
 */
@SuppressWarnings("deprecation")
public class MotSettings extends PreferenceActivity implements ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    public static class Phone {
        /**
         * Most accessors here only bind the account-type argument to TRANSCEIVER. The port rules,
         * the permission flags and the unmute mode are handled locally against the same preference
         * store.
         */
        public static class Transceiver {
            /**
             * The mode is stored as the string form of its ordinal, so this default is written as
             * String.valueOf(HOLD.ordinal()) when read; reordering the enum changes what stored
             * values mean.
             */
            public static final TransceiverUtils.UnmuteActionMode DEFAULT_UNMUTE_ACTION_MODE = TransceiverUtils.UnmuteActionMode
                    .HOLD;
            public static final boolean DEFAULT_ACCOUNT_ENABLE = true;
            public static final String PREF_UNMUTE_ACTION_MODE = "transceiver_unmuteActionMode";
            public static final String PREF_ACCOUNT_TENANTCODE = "transceiver_acc_tenantCode";
            public static final String PREF_ACCOUNT_USERNAME = "transceiver_acc_userName";
            public static final String PREF_ACCOUNT_PASSWORD = "transceiver_acc_password";
            public static final String PREF_ACCOUNT_DISPLAYNAME = "transceiver_acc_dispName";
            public static final String PREF_ACCOUNT_SIP_PROTOCOL = "transceiver_sipProtocol";
            public static final String PREF_ACCOUNT_SERVER = "transceiver_acc_server";
            public static final String PREF_ACCOUNT_SIP_PORT = "transceiver_acc_sipPort";
            /**
             * Holds a port that is not in the allowed list, paired with PREF_ACCOUNT_SIP_PORT set
             * to "0" by setSipPortManual.
             */
            public static final String PREF_ACCOUNT_SIP_PORT_MANUAL = "transceiver_acc_sipPort_manual";
            public static final String PREF_ACCOUNT_ENABLE = "transceiver_acc_enable";

            /**
             * These flags are written only together through setPermissions and read with a default
             * of false, so an unset flag reads as no permission.
             */
            private static final String PREF_CAN_EDIT_CONFERERNCE_INFO = "transceiver_permission_editGroup";
            private static final String PREF_CAN_INVITE_TO_CONFERRENCE = "transceiver_permission_invite";
            private static final String PREF_CAN_FORCE_OUT = "transceiver_permission_forceOut";

            public static boolean isAccountEnable() {
                return isAccountEnabled(MotSettings.AccountType.TRANSCEIVER);
            }

            public static void setAccountEnable(boolean enable) {
                MotSettings.setAccountEnable(MotSettings.AccountType
                        .TRANSCEIVER, enable);
            }

            public static String getTenantCode() {
                return MotSettings.getTenantCode(MotSettings
                        .AccountType.TRANSCEIVER);
            }

            public static String getUserName() {
                return MotSettings.getUserName(MotSettings .AccountType.TRANSCEIVER);
            }

            public static String getPassword() {
                return MotSettings.getPassword(MotSettings .AccountType.TRANSCEIVER);
            }

            public static String getDisplayName() {
                return MotSettings.getDisplayName(MotSettings.AccountType.TRANSCEIVER);
            }

            public static String getServer() {
                return MotSettings.getServerAddr(MotSettings .AccountType.TRANSCEIVER);
            }

            public static String getSipProtocol() {
                return MotSettings.getSipProtocol(MotSettings.AccountType.TRANSCEIVER);
            }

            public static int getSipPort() {
                return MotSettings.getSipPort(MotSettings.AccountType.TRANSCEIVER);
            }

            private static void setSipPort(int port) {
                MotSettings.setSipPort(MotSettings.AccountType.TRANSCEIVER, port);
            }

            /**
             * Accepts any int but stores it one of two ways, decided by whether it appears in
             * R.array.port_values. Each array entry is parsed with Integer.parseInt, so a
             * non-numeric entry throws NumberFormatException here. Example: if the array holds
             * "5060", setSipPortManual(5060) goes through setSipPort, while 5099 stores "0" under
             * the port key and 5099 under the manual key.
             */
            public static void setSipPortManual(int port) {
                boolean isFound = false;
                String[] ports = DranoRelApp.getInstance().getResources().getStringArray(jp.dranorel.R.array.port_values);
                for (String p : ports) {
                    if (port == Integer.parseInt(p)) {
                        isFound = true;
                        break;
                    }
                }
                if (isFound) {
                    setSipPort(port);
                } else {
                    // Both keys go in one editor so they are written together; the port key is
                    // stored as a String while the manual key is an int, and apply writes to disk
                    // asynchronously.
                    getSharedPreferences().edit()
                            .putString(PREF_ACCOUNT_SIP_PORT, "0")
                            .putInt(PREF_ACCOUNT_SIP_PORT_MANUAL, port)
                            .apply();
                }
            }

            /**
             * 管理者権限をセットする
             * @param canEditConferenceInfo グループ情報変更権限
             * @param canInviteMember メンバー招待権限
             * @param canForceOutMember メンバー強制退席権限
             */
            public static void setPermissions(boolean canEditConferenceInfo, boolean canInviteMember, boolean canForceOutMember) {
                // All three flags are put in one edit so a reader never sees them half updated
                // through this path.
                getSharedPreferences().edit()
                        .putBoolean(PREF_CAN_EDIT_CONFERERNCE_INFO, canEditConferenceInfo)
                        .putBoolean(PREF_CAN_INVITE_TO_CONFERRENCE, canInviteMember)
                        .putBoolean(PREF_CAN_FORCE_OUT, canForceOutMember)
                        .apply();
            }

            /**
             * グループ情報の変更を許可しているかを返す
             * @return グループ情報変更権限が有る場合のみtrueを返す
             */
            public static boolean canEditConferenceInfo() {
                // Defaults to false so that an install that never received permissions grants
                // none.
                return getSharedPreferences().getBoolean(PREF_CAN_EDIT_CONFERERNCE_INFO, false);
            }

            /**
             * メンバーのグループへの招待を許可しているかを返す
             * @return メンバー招待権限がある場合のみtrueを返す
             */
            public static boolean canInviteMember() {
                return getSharedPreferences().getBoolean(PREF_CAN_INVITE_TO_CONFERRENCE, false);
            }

            /**
             * 音声通話中メンバー退席させることが可能な場合のみtrueを返す
             * @return メンバー強制退席権限がある場合のみtrueを返す
             */
            public static boolean canForceOutMember() {
                return getSharedPreferences().getBoolean(PREF_CAN_FORCE_OUT, false);
            }

            /**
             * Reads the ordinal as a string, defaulting to the string of HOLD's ordinal, then
             * converts it to an Integer and maps it through fromOrdinal.
             */
            public static TransceiverUtils.UnmuteActionMode getUnmuteActionMode() {
                String strMode = getSharedPreferences().getString(
                        PREF_UNMUTE_ACTION_MODE,
                        String.valueOf(DEFAULT_UNMUTE_ACTION_MODE.ordinal()));
                try {
                    // The catch takes any Exception, covering NumberFormatException as well as
                    // anything fromOrdinal throws. Example: a stored "abc" fails to parse and
                    // yields HOLD.
                    return TransceiverUtils.UnmuteActionMode.fromOrdinal(Integer.valueOf(strMode));
                } catch (Exception e) {
                    // 数値に変換できないなど
                    return DEFAULT_UNMUTE_ACTION_MODE;
                }
            }

            /**
             * Indexes the names array by ordinal, so the resource array order must match the enum
             * order; an array shorter than the enum throws ArrayIndexOutOfBoundsException.
             */
            public static String getUnmuteActionModeName() {
                TransceiverUtils.UnmuteActionMode mode = getUnmuteActionMode();
                return DranoRelApp.getInstance().getResources()
                        .getStringArray(jp.dranorel.R.array.transceiver_unmuteActionMode_names)[mode.ordinal()];
            }
        }

        /**
         * A null default means getLineRingtone returns null when a line has no ringtone stored.
         */
        public static final String DEFAULT_SIPRINGTONE = null;

        /**
         * Keys in this class are string literals, so renaming one leaves previously stored values
         * unread and the getter falls back to its default.
         */
        public static boolean isShowRegisterFailedReason() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("showRegFailedReason", false);
        }

        public static boolean isShowCallingFailedReason() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("showCallingFailedReason", false);
        }

        public static boolean useCallsignIntercom() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("useCallsignIntercom", false);
        }

        public static int getAudioSrc() {
            SharedPreferences prefs = getSharedPreferences();
            // Stored as a string and parsed here; -1 marks a missing or non-numeric value.
            // Example: "3" gives 3, while "" or "x" gives -1.
            String src = prefs.getString("audio_src", String.valueOf(-1));
            int value;
            try {
                value = Integer.parseInt(src);
            } catch (Exception e) {
                value = -1;
            }
            return value;
        }

        public static void setAudioSrc(int i) {
            getSharedPreferences().edit().putString("audio_src", String.valueOf(i)).apply();
        }

        public static float getTransmitBuffer() {
            SharedPreferences prefs = getSharedPreferences();
            // Same pattern as getAudioSrc with floats: "0.5" gives 0.5f, and a missing or
            // unparsable value gives -1.0f.
            String buf = prefs.getString("audio_buf", String.valueOf(-1.0f));
            float value;
            try {
                value = Float.parseFloat(buf);
            } catch (Exception e) {
                // 数値に変換できないなど
                value = -1.0f;
            }
            return value;
        }

        public static float getReceiveBuffer() {
            SharedPreferences prefs = getSharedPreferences();
            // Mirrors getTransmitBuffer under the key "play_buf", with the same -1.0f fallback.
            String buf = prefs.getString("play_buf", String.valueOf(-1.0f));
            float value;
            try {
                value = Float.parseFloat(buf);
            } catch (Exception e) {
                // 数値に変換できないなど
                value = -1.0f;
            }
            return value;
        }

        public static boolean useViaHeaderReceived() {
            SharedPreferences prefs = getSharedPreferences();
            // Unlike most flags here, this defaults to true when never set.
            return prefs.getBoolean("useViaReceived", true);
        }

        /**
         * PSTNでの着信中に他の着信もしくは切替を受け付けるかどうか
         *
         * @return PSTNでの着信中に他の着信もしくは切替を受け付ける場合は true。
         *         PSTNでの着信中に他の着信もしくは切替を行わない場合は false。
         */
        public static boolean isPstnCallWaitingHandlingFlgOn() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("pstnCallWaitingHandlingFlg", false);
        }

        /**
         * The flag is negative: true means the network monitor is not used, and the default false
         * keeps it in use.
         */
        public static boolean isNotUseNetworkMonitor() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("notUseNetworkMonitorFlg", false);
        }

        public static boolean isRestartSipPortOnRegTimedOut() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("restartSipPort", false);
        }

        /**
         * Returns false whenever GlobalParam.isPhoneType(332) holds, whatever the stored flag
         * says.
         */
        public static boolean isForceBTSco() {
            // 特定の機種では取得しない
            if (GlobalParam.isPhoneType(332)) {
                return false;
            }
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("forciblyGetBTSco", false);
        }

        public static boolean isIgnoreBluetoothDeviceEvent() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("ignoreBluetoothDeviceEvent", false);
        }

        public static boolean isSendCallEndedEvent() {
            SharedPreferences prefs = getSharedPreferences();
            // Defaults to true, so the event is sent unless the flag has been cleared.
            return prefs.getBoolean("sendCallEndedEvent", true);
        }

        /**
         * The stored flag counts only while the PHONE function is available; otherwise the result
         * is false even if "on" is stored as true.
         */
        public static boolean isOn() {
            if (!PackageUtils.isFunctionAvailable(PackageUtils.Function.PHONE)) {
                return false;
            }
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("on", false);
        }

        /**
         * Returns true only on an off-to-on change. Example: current false and on true writes, may
         * register the push token, and returns true; current true and on true returns false.
         * Because current comes from isOn, when the PHONE function is unavailable every
         * setOn(true) returns true.
         */
        public static boolean setOn(boolean on) {
            // Must be read before the write below, or the previous state would be lost.
            boolean current = isOn();
            SharedPreferences prefs = getSharedPreferences();
            // commit writes synchronously, so the new value is already stored before the push
            // token registration that follows.
            prefs.edit().putBoolean("on", on).commit();
            if (!current && on) {
                if (usePushMessage()) {
                    DranoRelApp.registerPushToken();
                }
                return true;
            }
            return false;
        }

        public static void setSetModeFlg(boolean setModeFlg) {
            getSharedPreferences().edit().putBoolean("setmode", setModeFlg).apply();
        }

        public static boolean isSetModeFlgOn() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("setmode", false);
        }

        /**
         * This getter and the three after it return fixed values and read no preference, so no
         * stored setting can change them.
         */
        public static String getQValue() {
            return "1.00";
        }

        public static boolean isMmtelOn() {
            return false;
        }

        public static boolean isSaveIpHistoryOnly() {
            return true;
        }

        public static int getDozeWakeupPeriod() {
            return 120;
        }

        protected enum RejectTargetType {
            CALLER, CALLEE
        };

        public enum StunSelect {
            DEFAULT, PBX
        }

        /**
         * SIP NAT を使うかの判定
         *
         * @param useStun
         *            use_stun の設定値
         * @param isSimActivated
         *            SIMカードステータス Activated -> true
         * @return true: 使用する
         */
        public static boolean isSipNatOn(int useStun, boolean isSimActivated) {

            // Acts as a small table on useStun: 3 always enables NAT, 2 only with an activated
            // SIM, 1 only without one, and any other value never. Example: useStun 2 with
            // isSimActivated false gives false.
            return ((useStun == 3)
                    || (useStun == 2 && isSimActivated)
                    || (useStun == 1 && !isSimActivated));

        }

        /**
         * 固定音量を使用するかの判定
         *
         * @return true: 固定音量を使用
         */
        public static boolean useFixedVol() {
            // false : 通常の処理を実施（ユーザのリングボリューム設定に従う）
            // true : 一定の音量
            return false;
        }

        public enum VideoMode {
            NONE, MPEG_4, QVGA, QCIF, RECEIVE_ONLY;

            /**
             * Out-of-range ordinals fall back to NONE instead of throwing. Example: 2 gives QVGA,
             * while -1 or 7 gives NONE.
             */
            public static VideoMode fromOrdinal(int ordinal) {
                VideoMode[] values = VideoMode.values();
                if (ordinal < 0 || ordinal >= values.length) {
                    return NONE;
                }
                return values[ordinal];
            }
        }

        public enum IncomingNotifyDispType {
            /**
             * 着信通知 : 着信中時の通知をCallStyle通知に変更
             */
            CALL_STYLE,
            /**
             * 着信通知 : 着信中時の通知をアクションボタン通知に変更
             */
            ACTION_BUTTON,
            /**
             * 着信通知 : 着信中時の通知をカスタムViewを用いた通知に変更
             */
            CUSTOM_VIEW,;
        }

        /**
         * Each key is a prefix plus the 1-based position padded to two digits by %02d: position 0
         * gives "linekey_01" and position 9 gives "linekey_10"; from position 99 on the number has
         * three digits.
         */
        public static class LineKey {
            protected static final String PREF_PARK_POS_PREFIX = "lineppos_";
            protected static final String PREF_LINE_POS_PREFIX = "linekpos_";
            protected static final String PREF_KEYTYPE_PREFIX = "linekey_";
            protected static final String PREF_LINE_TELNUM_PREFIX = "linetelnum_";
            protected static final String PREF_LINE_RINGTONE_PREFIX = "sipringtone_";

            public static final String DEFAULT_LINE = "line";
            public static final String DEFAULT_PARK = "park";

            /**
             * Only a stored value exactly equal to "line" counts; a missing, empty or other value
             * is treated as park and gives false.
             */
            public static boolean isType_Line(int pos) {
                String type = getKeyType(pos);
                if (TextUtils.isEmpty(type)) {
                    type = DEFAULT_PARK;
                }
                return DEFAULT_LINE.equals(type);
            }

            private static String getKeyType(int pos) {
                String key = String.format("%1$s%2$02d", PREF_KEYTYPE_PREFIX, pos + 1);
                return getSharedPreferences().getString(key, DEFAULT_PARK);
            }

            /**
             * Returns "0" when no park number is stored for that key.
             */
            public static String getParkKeyNo(int keyPos) {
                String key = String.format("%1$s%2$02d", PREF_PARK_POS_PREFIX, keyPos + 1);
                return getSharedPreferences().getString(key, "0");
            }

            /**
             * 回線番号を取得する
             *
             * @param keyPos
             *            物理キー（オプションのLinekey含む）の位置
             * @return "L"に続く回線番号の文字列
             */
            public static String getLineNo(int keyPos) {
                // An unset key yields "L00"; otherwise the stored string is used as is. Example:
                // keyPos 2 with "5" stored under "linekpos_03" gives "L5".
                String key = String.format("%1$s%2$02d", PREF_LINE_POS_PREFIX, keyPos + 1);
                return "L" + getSharedPreferences().getString(key, "00");
            }

            /**
             * ハードキーに設定した官線の番号を取得する
             *
             * @param keyPos
             *            物理キー（オプションのLinekey含む）の位置
             * @return 官線番号
             */
            public static String getLineTelNum(int keyPos) {
                String key = String.format("%1$s%2$02d", PREF_LINE_TELNUM_PREFIX, keyPos + 1);
                // Returns an empty string, not null, when the key has no number stored.
                return getSharedPreferences().getString(key, "");
            }

            /**
             * ハードキーに設定した着信音を取得する
             *
             * @param lineNumber
             *            物理キー（オプションのLinekey含む）の位置
             * @return ハードキーの着信音の設定
             */
            public static String getLineRingtone(int lineNumber) {
                // Although the parameter is named lineNumber, it gets the same +1 offset as the
                // key positions above, so 0 reads "sipringtone_01".
                String key = String.format("%1$s%2$02d", PREF_LINE_RINGTONE_PREFIX, lineNumber + 1);
                return getSharedPreferences().getString(key, DEFAULT_SIPRINGTONE);
            }
        }

        public static class JabraBP {
            public static final String USE_HEADSET = "jabra_useHeadset";

            /**
             * A single boolean option defaulting to false; the setter below writes it with apply,
             * which is asynchronous.
             */
            public static boolean isUseHeadset() {
                SharedPreferences prefs = getSharedPreferences();
                return prefs.getBoolean(USE_HEADSET, false);
            }

            public static void setUseHeadset(boolean useHeadset) {
                getSharedPreferences().edit().putBoolean(USE_HEADSET, useHeadset).apply();
            }
        }

        public enum OutgoingMobileType {
            SIPONLY, SIP, PSTN, ASK, FORCE;

            /**
             * Matches on toString, which equals the constant name since it is not overridden, and
             * the match is case-sensitive. Example: "SIP" gives SIP, but "sip", null or any
             * unknown value gives PSTN.
             */
            public static OutgoingMobileType fromValue(String value) {
                OutgoingMobileType[] values = values();
                for (OutgoingMobileType type : values) {
                    if (type.toString().equals(value)) {
                        return type;
                    }
                }
                return PSTN;
            }
        }

        public enum MotionType {
            TAP, SLIDE, KEY
        }

        /**
         * Each enum here stores a short lowercase code and maps it back with a case-sensitive
         * equals. A null or unknown code gives a fixed default: NONE, REC_ON, OFF, UNCOND or ALL.
         */
        public static class OneTouchKey {
            public enum Type {
                NONE("none"),
                RECORD("rec"),
                FORWARD("forward"),
                PICKUP("pickup"),
                OUTONLY("outonly"),
                REJECT_EXTCALL("reject_extcall"),
                MANUAL("manual");

                private String mValue;

                Type(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                /**
                 * Example: "rec" gives RECORD, while "REC" or null gives NONE, because equals is
                 * called on the stored code and returns false for null.
                 */
                public static Type fromValue(String value) {
                    for (Type type : Type.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return Type.NONE;
                }
            }

            public enum RecordType {
                REC_ON("on"),
                REC_OFF("off"),
                PLAY("play");

                private String mValue;

                RecordType(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }

                /**
                 * An unrecognized value falls back to REC_ON, not to REC_OFF.
                 */
                public static RecordType fromValue(String value) {
                    for (RecordType type : RecordType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return RecordType.REC_ON;
                }
            }

            public enum ForwardType {
                OFF("off"),
                ON("on");

                private String mValue;

                ForwardType(String value) {
                    mValue = value;
                }

                public String getValue() {
                    return mValue;
                }

                public static ForwardType fromValue(String value) {
                    for (ForwardType type : ForwardType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return ForwardType.OFF;
                }
            }

            public enum ForwardCondType {
                UNCOND("uncond"),
                NO_ANSWER("noanswer"),
                BUSY("busy"),
                NO_REPLY("noreply");

                private String mValue;

                ForwardCondType(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                public static ForwardCondType fromValue(String value) {
                    for (ForwardCondType type : ForwardCondType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return UNCOND;
                }
            }

            public enum PickupType {
                ALL("all"),
                OUT("out"),
                EXT("ext");

                private String mValue;

                PickupType(String value) {
                    mValue = value;
                }

                private String getValue() {
                    return mValue;
                }

                public static PickupType fromValue(String value) {
                    for (PickupType type : PickupType.values()) {
                        if (type.getValue().equals(value)) {
                            return type;
                        }
                    }

                    return PickupType.ALL;
                }
            }
        }

        protected enum VibrateMode {
            FOLLOW_TERMINAL_SETTINGS, ON, OFF;

            /**
             * Same range check as VideoMode.fromOrdinal, so -1 or 3 gives
             * FOLLOW_TERMINAL_SETTINGS.
             */
            public static VibrateMode fromOrdinal(int ordinal) {
                VibrateMode[] values = VibrateMode.values();
                if (ordinal < 0 || ordinal >= values.length) {
                    return FOLLOW_TERMINAL_SETTINGS;
                }
                return values[ordinal];
            }
        }

        public enum CallRejectMode {
            /**
             * PBXに代理応答依頼する場合
             */
            PBX,
            /**
             * 携帯圏外にて着信に失敗させる場合
             */
            MOBILE;

            /**
             * Unlike the other lookups this ignores case, so "mobile" gives MOBILE. A null value
             * gives PBX, because equalsIgnoreCase returns false for null.
             */
            public static CallRejectMode fromValue(String value) {
                for (CallRejectMode mode : CallRejectMode.values()) {
                    if (mode.name().equalsIgnoreCase(value)) {
                        return mode;
                    }
                }
                return PBX;
            }
        }
    }
}

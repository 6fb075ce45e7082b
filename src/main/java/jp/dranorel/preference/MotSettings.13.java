/*
 * Reads and writes the phone's call, ringtone, codec, one-touch key, video and display settings
 * through static accessors over the SharedPreferences store that getSharedPreferences() returns.
 * Most getters read a key with a fixed default and convert the stored string to an int, float or
 * enum, falling back to a hard-coded value when parsing fails. Setters mostly write with apply().
 * Several results also depend on the package type from PackageUtils, on live headset or Bluetooth
 * state in Receiver, or on system audio settings. Those results are computed again on every call
 * and are not cached. One-touch key settings are kept per key by appending the key number to a key
 * prefix.
 */
package jp.dranorel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.text.TextUtils;
import java.util.List;
import jp.dranorel.GlobalParam;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.codecs.Codec;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.ui.Receiver;
import jp.raldatec.preference.PreferenceUtils;

/**
 * Preference activity that also listens to the chat server settings dialog; its nested Phone class
 * holds the static call-setting accessors.
 */
public class MotSettings extends PreferenceActivity implements
        ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * Stateless holder of static getters and setters; every call reads the current preference
     * values again, so a change written by one setter is seen by the next getter.
     */
    public static class Phone {

        public static boolean DEFAULT_MWI_ENABLED = true;

        public static boolean DEFAULT_ENABLED_PUSH = true;
        private static boolean DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED = true;

        private static final boolean DEFAULT_NOTIFY = true;

        protected static final VideoMode DEFAULT_VIDEOMODE = VideoMode.NONE;

        /**
         * VibrateMode order is FOLLOW_TERMINAL_SETTINGS, ON, OFF, so index 1 makes ON the default.
         */
        protected static final VibrateMode DEFAULT_VIBRATE = VibrateMode.values()[1];

        public static final String DEFAULT_SIPRINGTONE = "default";

        /**
         * The one-touch defaults are the enums' string values, because the preferences store
         * strings that fromValue converts back.
         */
        public static final String DEFAULT_ONETOUCH_TYPE = OneTouchKey.Type.MANUAL_CALL_SETTINGS.getValue();
        private static final String DEFAULT_ONETOUCH_RECTYPE = OneTouchKey.RecordType.START.getValue();
        private static final String DEFAULT_ONETOUCH_FWDTYPE = OneTouchKey.ForwardType.ON.getValue();
        public static final String DEFAULT_ONETOUCH_FWDCOND = OneTouchKey.ForwardCondType.AWAY.getValue();
        public static final String DEFAULT_ONETOUCH_PICKUP = OneTouchKey.PickupType.ALL.getValue();

        private static final boolean DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK = true;

        private static final boolean DEFAULT_MOVEHOME = false;

        private static final String DEFAULT_SERVER = "";
        private static final String DEFAULT_SERVER_3G = "";

        protected static final boolean DEFAULT_USE_REDUNDANT_PBX = true;

        /**
         * 冗長PBXを使用するかどうかを返す。
         * 
         * @return true 2つ目のアカウント(3G または WLAN)にユーザ名とサーバが設定されている
         */
        public static boolean useRedundantPbx() {
            // For the OEM_ISLENET and OEM_TAYORERU packages the "useRedundantPbx" flag is never
            // read, so those packages always go on to check the second accounts.
            SharedPreferences prefs = getSharedPreferences();
            if (!PackageUtils.isPackageType(PackageUtils.PackageType.OEM_ISLENET)
                    && !PackageUtils.isPackageType(PackageUtils.PackageType.OEM_TAYORERU)
                    && !prefs.getBoolean("useRedundantPbx", DEFAULT_USE_REDUNDANT_PBX)) {
                return false;
            }

            // A second account counts only when it is enabled and has both a non-empty user name
            // and a non-empty server; the 3G one is checked first, but either one is enough to
            // return true.
            if (prefs.getBoolean("3g2", false)) {
                String username = prefs.getString("username_3g2", "");
                String servername = prefs.getString("server_3g2", DEFAULT_SERVER_3G);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(servername)) {
                    return true;
                }
            }
            if (prefs.getBoolean("wlan2", false)) {
                String username = prefs.getString("username2", "");
                String servername = prefs.getString("server2", DEFAULT_SERVER);
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(servername)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * プッシュ着信で着信通知を受け取るかどうかの設定値を返す。
         * 
         * @return true プッシュ着信で着信通知を受け取る
         * @see MotSettings.Phone#isIgnoreInvitePacket()
         */
        public static boolean usePushIncomingCall() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("enabled_pushcall", DEFAULT_ENABLED_PUSH);
        }

        public static boolean isActivateWhenPushCallReceived() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("activate_when_incoming_pushcall", DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED);
        }

        /**
         * inviteパケットを無視するか
         * 
         * @return true inviteパケットを無視する
         * @see MotSettings.Phone#usePushIncomingCall()
         */
        public static boolean isIgnoreInvitePacket() {
            // The variable holds the "ignore" flag, which defaults to true, so with push calls on
            // and nothing stored, INVITE packets are ignored.
            boolean useInvite = getSharedPreferences().getBoolean("ignore_invite_packet_when_using_pushcall", true);
            return usePushIncomingCall() && useInvite;
        }

        /**
         * プッシュ着信通知を受け取った後の呼び出しのタイムアウト
         * 
         * @return 設定値。数値でない場合は150
         */
        public static int getPushCallCallingTimeout() {
            SharedPreferences prefs = getSharedPreferences();
            // The default is also stored as a string, because the value is kept as text; a stored
            // "abc" makes parseInt throw, and the method returns 150.
            String value = prefs.getString("pushcallCallingTimeout", String.valueOf(150));
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return 150;
            }
        }

        /**
         * 着信時に自動応答するか
         * 
         * @return true 自動応答する
         */
        public static boolean isAutoAnswerOn() {
            return getSharedPreferences().getBoolean("auto_on", false);
        }

        /**
         * イヤホンを接続していれば自動応答する
         * 
         * @return true イヤホンを接続していれば自動応答する
         * @see Receiver#headset
         */
        public static boolean isAutoAnswerHeadsetOn() {
            // Both conditions must hold at call time: the preference alone does not auto-answer
            // when Receiver.headset is 0 or below.
            return getSharedPreferences().getBoolean("auto_headset", false) && Receiver.headset > 0;
        }

        /**
         * Bluetoothヘッドセットから着信音を鳴らすか
         * 
         * @return true 着信の音声をBluetoothヘッドセットから出力させる
         */
        public static boolean isRingingFromBluetoothDevice() {
            return getSharedPreferences().getBoolean("ringtone_from_bt_headset", false);
        }

        /**
         * 着信相手の電話番号(P-CPI)を表示するか
         * 
         * @return true 着信相手の電話番号を表示する
         */
        public static boolean isShownArrivalNumber() {
            return getSharedPreferences().getBoolean("visible_pcpinumber", false);
        }

        /**
         * 相手が通話中だった場合のログを保存するか
         * 
         * @return true 相手が通話中の場合、その旨をログとして保存する
         */
        public static boolean isSaveBusyLog() {
            return getSharedPreferences().getBoolean("saveBusyLog", false);
        }

        /**
         * 着信拒否のログを保存するか
         * 
         * @return true 着信拒否のログを保存する
         */
        public static boolean isSaveRejectedLog() {
            return getSharedPreferences().getBoolean("saveRejectedLog", false);
        }

        /**
         * 不在着信がLEDで通知されるかどうか
         * 
         * @return true 不在着信がLEDで通知される
         */
        public static boolean isMissedCallNotificationLedOn() {
            return getSharedPreferences().getBoolean("notify", DEFAULT_NOTIFY);
        }

        public static String getAnswerMotion() {
            // 未設定または空の場合はタップ
            String defaultValue = "tap";
            String answerMotion = getSharedPreferences().getString("answer_motion", defaultValue);
            // The second check covers a key that is present but holds an empty string, which
            // getString returns in place of the default.
            return !TextUtils.isEmpty(answerMotion) ? answerMotion : "tap";
        }

        public static String getEndCallMotion() {
            // 未設定または空の場合はスライド
            String defaultValue = "slide";
            String endcallMotion = getSharedPreferences().getString("endcall_motion", defaultValue);
            return !TextUtils.isEmpty(endcallMotion) ? endcallMotion : "slide";
        }

        public static float getEarGain() {
            // The headset gain and the earpiece gain are stored under separate keys, so the same
            // call can return different values after a headset is plugged in.
            String key = Receiver.headset > 0 ? "heargain" : "eargain";
            try {
                Object value = getSharedPreferences().getString(key, "32.0");
                return Float.valueOf((String) value);
            } catch (NumberFormatException e) {
                // Reached for a stored value such as "loud"; the fallback matches the "32.0"
                // default.
                return 32;
            }
        }

        public static float getMicGain() {
            // MOT_RECEPTIONのみmicVolume に依存(MOT_RECEPTION では micgain は使わない)
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                // For this package the gain is the reception mic volume shifted by 16, so a volume
                // of 4 gives 20.0, which is the same as the micgain default.
                return PreferenceUtils.getMicVolume() + 16;
            } else {
                String key;
                // A wired headset or a Bluetooth audio link both select the headset mic gain key.
                if (Receiver.headset > 0 || Receiver.hasBluetoothAudioConnection()) {
                    key = "hmicgain";
                } else {
                    key = "micgain";
                }
                try {
                    String value = getSharedPreferences().getString(key, "20.0");
                    return Float.valueOf(value);
                } catch (NumberFormatException e) {
                    return 20;
                }
            }
        }

        public static void setMicGain(int micgain) {
            // MOT_RECEPTIONのみmicVolume に依存 (MOT_RECEPTION では micgain は使わない )
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_RECEPTION)) {
                PreferenceUtils.setMicVolume(micgain);
            } else {
                // Only the non-headset "micgain" key is written, so the headset gain read by
                // getMicGain under "hmicgain" stays unchanged.
                getSharedPreferences().edit().putString("micgain", String.valueOf(micgain)).apply();
            }
        }

        public static boolean isVibrate() {
            Context context = DranoRelApp.getInstance();
            VibrateMode mode;
            try {
                // The mode is stored as its ordinal in string form, so the default is "1", which
                // is ON.
                String modestr = getSharedPreferences()
                        .getString("ip_vibrate", String.valueOf(DEFAULT_VIBRATE.ordinal()));
                // An out-of-range number such as "7" becomes FOLLOW_TERMINAL_SETTINGS through
                // fromOrdinal, while a non-numeric string falls to the catch and becomes ON.
                mode = VibrateMode.fromOrdinal(Integer.valueOf(modestr));
            } catch (Exception e) {
                mode = DEFAULT_VIBRATE;
            }
            switch (mode) {
            // The default label shares the OFF branch, so any mode not listed is treated as no
            // vibration.
            default:
            case OFF:
                return false;
            case ON:
                return true;
            case FOLLOW_TERMINAL_SETTINGS:
                // In this mode the system ringer state decides, so the result can change between
                // calls without any preference change.
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();
                switch (ringerMode) {
                case AudioManager.RINGER_MODE_VIBRATE:
                    // Vibrate mode
                    return true;
                case AudioManager.RINGER_MODE_SILENT:
                case AudioManager.RINGER_MODE_NORMAL:
                    // Do "vibrate when ringing" setting check for silent and normal Ringer Mode
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // From Jelly Bean on, the system "vibrate when ringing" setting decides
                        // for both silent and normal ringer modes; a missing setting reads as 0,
                        // meaning no vibration.
                        int v = Settings.System.getInt(context.getContentResolver(), "vibrate_when_ringing", 0);
                        return v != 0;
                    } else {
                        // Before Jelly Bean the legacy per-type vibrate setting for the ringer is
                        // used.
                        int callsVibrate = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);

                        if (callsVibrate == AudioManager.VIBRATE_SETTING_OFF) {
                            // Do not vibrate
                            return false;
                        } else if (callsVibrate == AudioManager.VIBRATE_SETTING_ON) {
                            // Vibrate
                            return true;
                        } else if (callsVibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
                            // Vibrate only when silent
                            return ringerMode == AudioManager.RINGER_MODE_SILENT;
                        } else {
                            // Undefined flag
                            return false;
                        }

                    }
                default:
                    // Undefined Ringer Mode
                    return false;
                }
            }
        }

        public static boolean useCustomeRingtone() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("useCustomeRingtone", false);
        }

        public static String getRingtone() {
            SharedPreferences prefs = getSharedPreferences();
            // "default" is returned when no ringtone has been chosen; callers get the string and
            // not a resolved URI.
            return prefs.getString("sipringtone", DEFAULT_SIPRINGTONE);
        }

        public static void setRingtone(String pref) {
            getSharedPreferences().edit().putString("sipringtone", pref).apply();
        }

        public static String getRingtoneExt() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("sipringtone_ext", DEFAULT_SIPRINGTONE);
        }

        public static void setRingtoneExt(String pref) {
            getSharedPreferences().edit().putString("sipringtone_ext", pref).apply();
        }

        /**
         * Extra ringtones are kept in numbered pairs: "ext_num_N" holds the extension number and
         * "sipringtone_ext_N" holds its ringtone, with N the user_seqno.
         */
        public static String getExtraRingtoneExtnum(int user_seqno) {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("ext_num_" + String.valueOf(user_seqno), "");
        }

        public static String getExtraRingtone(int user_seqno) {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getString("sipringtone_ext_" + String.valueOf(user_seqno), DEFAULT_SIPRINGTONE);
        }

        public static String getCodecs() {
            SharedPreferences prefs = getSharedPreferences();
            // The value is a space-separated list of codec numbers, the same format that setCodecs
            // writes.
            return prefs.getString("codecs_new", "0 103");
        }

        /**
         * Codecs whose numbers are 0 and 103 give "0 103", matching the getCodecs default; an
         * empty list stores "", not the default.
         */
        public static void setCodecs(List<Codec> list) {
            // コーデック番号を空白区切りで保存する
            StringBuilder sb = new StringBuilder();
            for (Codec codec : list) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(codec.number());
            }
            // commit() で同期的に保存する
            getSharedPreferences().edit().putString("codecs_new", sb.toString()).commit();
        }

        public static boolean useParkKey() {
            SharedPreferences prefs = getSharedPreferences();
            // Park key use is read from the MWI_enabled key, the same flag that getParkPrefix
            // checks.
            return prefs.getBoolean("MWI_enabled", DEFAULT_MWI_ENABLED);
        }

        public static boolean useLineKey() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("LINEKEY_enabled", false);
        }

        public static String getParkPrefix() {
            SharedPreferences prefs = getSharedPreferences();
            // With the flag off, the prefix is empty even if "prefix_park" is stored.
            if (prefs.getBoolean("MWI_enabled", DEFAULT_MWI_ENABLED)) {
                return prefs.getString("prefix_park", "6");
            } else {
                return "";
            }
        }

        public static int getOneTouchKeyNo(String key) {
            try {
                if (key != null) {
                    // The number is whatever follows the first nine characters, so "onetouch_3"
                    // gives 3; a key that is shorter or not numeric there is logged and gives 0,
                    // and null gives 0 without logging.
                    return Integer.valueOf(key.substring(9));
                }
            } catch (Exception e) {
                LogUtils.put(null, "Invalid keyName: " + key);
            }
            return 0;
        }

        public static OneTouchKey.Type getOneTouchKeyType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_type_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_TYPE);
            // fromValue maps the stored string back to the enum; the default string is
            // MANUAL_CALL_SETTINGS's value.
            return OneTouchKey.Type.fromValue(strValue);
        }

        public static void setOneTouchKeyType(int key_no, OneTouchKey.Type type) {
            String key = "onetouch_type_" + key_no;
            getSharedPreferences().edit().putString(key, type.getValue()).apply();
        }

        public static OneTouchKey.RecordType getOneTouchKeyRecType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_rec_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_RECTYPE);
            return OneTouchKey.RecordType.fromValue(strValue);
        }

        public static String getOneTouchKeyRecNum(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_rec_number_" + key_no;
            return prefs.getString(key, "");
        }

        /**
         * The record type and the number are written in one editor, so both change together when
         * it is applied.
         */
        public static void setOneTouchKeyRec(int key_no, OneTouchKey.RecordType type, String number) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString("onetouch_rec_" + key_no, type.getValue());
            editor.putString("onetouch_rec_number_" + key_no, number);
            editor.apply();
        }

        public static OneTouchKey.ForwardType getOneTouchKeyForwardType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_type_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_FWDTYPE);
            return OneTouchKey.ForwardType.fromValue(strValue);
        }

        public static OneTouchKey.ForwardCondType getOneTouchKeyForwardCondType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_cond_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_FWDCOND);
            return OneTouchKey.ForwardCondType.fromValue(strValue);
        }

        public static String getOneTouchKeyForwardNum(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_forward_number_" + key_no;
            return prefs.getString(key, "");
        }

        public static void setOneTouchKeyForwardTypeNum(int key_no, String number) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // The forward type is derived from the number: an empty number stores "off", any other
            // stores "on", so the two keys stay consistent.
            editor.putString("onetouch_forward_type_" + key_no, number.length() > 0 ? "on" : "off");
            editor.putString("onetouch_forward_number_" + key_no, number);
            editor.apply();
        }

        public static OneTouchKey.PickupType getOneTouchKeyPickupType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_pickup_" + key_no;
            String strValue = prefs.getString(key, DEFAULT_ONETOUCH_PICKUP);
            return OneTouchKey.PickupType.fromValue(strValue);
        }

        public static AccountType getOneTouchKeyRejectExtAccType(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "reject_ext_acc_" + key_no;
            // The account is stored as an index string; "0" is used when nothing has been stored.
            String strIndex = prefs.getString(key, "0");
            AccountType type = null;
            if (null != strIndex) {
                try {
                    type = AccountType.fromIndex(Integer.valueOf(strIndex));
                    // Only the four listed account types are kept; fromIndex returning any other
                    // type gives null.
                    switch (type) {
                    case PRIMARY_L:
                    case PRIMARY_G:
                    case SECONDARY_L:
                        break;
                    case SECONDARY_G:
                        // redundant-pbxを使用する場合は、2->1 に変更
                        if (useRedundantPbx()) {
                            type = AccountType.PRIMARY_G;
                        }
                        break;
                    default:
                        type = null;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            return type;
        }

        public static String getOneTouchKeyManualCallTo(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_manual_num_" + key_no;
            return prefs.getString(key, "");
        }

        public static String getOneTouchKeyManualName(int key_no) {
            SharedPreferences prefs = getSharedPreferences();
            String key = "onetouch_manual_name_" + key_no;
            return prefs.getString(key, "");
        }

        public static boolean isRingCallQualityWarning() {
            return getSharedPreferences().getBoolean("q_warning", false);
        }

        public static boolean isShowCallQuality() {
            return getSharedPreferences().getBoolean("q_value", false);
        }

        public static final boolean useNotifyWiFiDisconnected() {
            return getSharedPreferences().getBoolean("notifyWifiDisconn", false);
        }

        public static int getRegisterPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // The period is stored as text; a missing or non-numeric value gives 1200.
            String value = prefs.getString("register_period", "1200");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("1200");
            }
        }

        public static int getOptionPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // DEFAULT_OPTION_PERIOD is declared below, which is fine because a static final String
            // constant is set before any method runs; "60" is also the fallback for non-numeric
            // values.
            String value = prefs.getString("option_period", DEFAULT_OPTION_PERIOD);
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf(DEFAULT_OPTION_PERIOD);
            }
        }

        public static final String DEFAULT_OPTION_PERIOD = "60";

        public static int getSubscribePeriod() {
            SharedPreferences prefs = getSharedPreferences();
            String value = prefs.getString("subscribe_period", "1200");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("1200");
            }
        }

        public static int getJitterBufferSize() {
            SharedPreferences prefs = getSharedPreferences();
            // 0 is both the default and the fallback when the stored size is not a number.
            String value = prefs.getString("jitterBufferSize", "0");
            try {
                return Integer.valueOf(value);
            } catch (Exception e) {
                return Integer.valueOf("0");
            }
        }

        /**
         * keepalive 機能のping 周期を秒で取得
         * 
         * @return 0以上の値:keepalive 機能のping 周期
         */
        public static int getPushHeartbeatPeriod() {
            SharedPreferences prefs = getSharedPreferences();
            // The stored value is in minutes and the result is in seconds, so "5" gives 300; a
            // missing or non-numeric value gives 0.
            String value = prefs.getString("heartbeat_period", "0");
            int min = 0;
            try {
                min = Integer.parseInt(value);
            } catch (NumberFormatException ignored) {
            }
            return min * 60;
        }

        public static int getPtime() {
            SharedPreferences prefs = getSharedPreferences();
            String value = prefs.getString("ptime", "20");
            return Integer.valueOf(value);
        }

        public static boolean isAlwaysShownSettingsMenu() {
            return getSharedPreferences().getBoolean("showSettings", true);
        }

        public static boolean isRingDisconnectTone() {
            SharedPreferences prefs = getSharedPreferences();
            return prefs.getBoolean("ringDisconnectTone", true);
        }

        public static String getTheme(boolean allowUseLandscapeScreem) {
            // When landscape is not allowed the default theme is the empty string rather than the
            // global default theme name.
            String defValue = allowUseLandscapeScreem ? GlobalParam.getDefaultThemeName() : "";
            return getSharedPreferences().getString("theme", defValue);
        }

        public static void setTheme(String pref) {
            getSharedPreferences().edit().putString("theme", pref).apply();
        }

        public static boolean useLandscapeScreen() {
            return getSharedPreferences().getBoolean("useLandscapeScreen", false);
        }

        public static void setUseLandscapeScreen(boolean useLandscapeScreen) {
            getSharedPreferences().edit().putBoolean("useLandscapeScreen", useLandscapeScreen).apply();
        }

        public static boolean isHideMenuTab() {
            return getSharedPreferences().getBoolean("hideMenuTab", true);
        }

        public static boolean isUnactivateMenuInBlueTheme() {
            return getSharedPreferences().getBoolean("unactivateMenuButton_blueTheme", false);
        }

        public static boolean isProximityScreenOffWakeLock() {
            // The entrance and reception packages never use the proximity wake lock, whatever is
            // stored.
            switch (PackageUtils.getPackageType()) {
            case MOT_ENTRANCE:
            case MOT_ENTRANCE_CLIENT:
            case MOT_RECEPTION:
                return false;
            default:
                return getSharedPreferences().getBoolean("proximityScreenOffWakeLock", DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK);
            }
        }

        public static boolean useMicMute() {
            // Landscape-screen use forces mic mute on and skips the stored preference.
            if (GlobalParam.useLandscapeScreen()) {
                return true;
            }

            return getSharedPreferences().getBoolean("useMicMute", true);
        }

        /**
         * エコーキャンセラを使用するかの設定値を返す。
         * 
         * @return true エコーキャンセラを使用する
         */
        public static boolean isUseEchoCanceller() {
            return getSharedPreferences().getBoolean("useEchoCanceller", true);
        }

        public static void setUseEchoCanceller(boolean useEchoCanceller) {
            getSharedPreferences().edit().putBoolean("useEchoCanceller", useEchoCanceller).apply();
        }

        /**
         * Stored by ordinal, so the order of these constants must not change or saved settings
         * would map to other modes.
         */
        public static enum VideoMode {
            NONE, MPEG_4, QVGA, QCIF, RECEIVE_ONLY;

            public static VideoMode fromOrdinal(int ordinal) {
                VideoMode[] values = VideoMode.values();
                // Out-of-range ordinals fall back to NONE, which disables video.
                return (ordinal < 0 || ordinal >= values.length) ? NONE : values[ordinal];
            }
        }

        public static void setVideoMode(VideoMode value) {
            getSharedPreferences().edit().putString("videoMode", String.valueOf(value.ordinal())).apply();
        }

        public static VideoMode getVideoMode() {
            SharedPreferences prefs = getSharedPreferences();
            // The stored ordinal string "0" means NONE; a non-numeric value is caught below and
            // also gives NONE.
            String modeString = prefs.getString("videoMode", String.valueOf(DEFAULT_VIDEOMODE.ordinal()));
            VideoMode videoMode = VideoMode.NONE;
            try {
                videoMode = VideoMode.fromOrdinal(Integer.valueOf(modeString));
            } catch (Exception e) {
            }
            return videoMode;
        }

        public static boolean useVideo() {
            // The entrance packages always use video; other packages use it for any mode other
            // than NONE, including RECEIVE_ONLY.
            return PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE)
                    || getVideoMode() != VideoMode.NONE;
        }

        public static boolean enableMakeVideoCall() {
            if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)
                    || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE)) {
                return true;
            }
            VideoMode videoMode = getVideoMode();
            // RECEIVE_ONLY allows video in useVideo but not making video calls, so the two methods
            // differ for that mode only.
            return videoMode != VideoMode.NONE && videoMode != VideoMode.RECEIVE_ONLY;
        }

        public static void setUseVideoCallWithInnerCamera(boolean value) {
            // The flag is stored under "camera_type" as a boolean.
            getSharedPreferences().edit().putBoolean("camera_type", value).apply();
        }

        public static boolean isMoveHomeAfterOutgoingCall() {
            return getSharedPreferences().getBoolean("moveHome", DEFAULT_MOVEHOME);
        }

        /**
         * Stored by ordinal in "ip_vibrate", so the constant order fixes the meaning of saved
         * values and of DEFAULT_VIBRATE.
         */
        protected enum VibrateMode {
            FOLLOW_TERMINAL_SETTINGS, ON, OFF;

            public static VibrateMode fromOrdinal(int ordinal) {
                VibrateMode[] values = VibrateMode.values();
                // Out-of-range ordinals fall back to index 0, FOLLOW_TERMINAL_SETTINGS, unlike
                // VideoMode, which falls back to NONE.
                return values[(ordinal < 0 || ordinal >= values.length) ? 0 : ordinal];
            }
        }
    }
}

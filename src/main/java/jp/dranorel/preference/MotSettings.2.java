/*
 * Fills in default values for the app's shared preferences and gives read access to two
 * Centrex-related keys. setDefaultValues checks a long list of keys. For each missing key it
 * stages a default on one SharedPreferences.Editor and sets needCommit whenever it stages
 * something. A few keys are instead overwritten or corrected on every call, according to device,
 * build or package checks. At the end there is one synchronous commit, followed by a call to
 * Receiver.engine().reloadSetting(), so every staged write takes effect at once. Some defaults go
 * through static setters on other classes rather than through this editor, and those do not set
 * needCommit.
 */
package jp.dranorel.preference;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;

import jp.co.prirolix.fragment.AppFunctionMenu;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.codecs.Codecs;
import jp.dranorel.dialog.ChatServerSettingsDialog;
import jp.dranorel.sipua.ui.Receiver;

/**
 * Preference screen activity that also receives callbacks from ChatServerSettingsDialog; its
 * static helpers and setDefaultValues share the same no-argument getSharedPreferences() store.
 */
@SuppressWarnings("deprecation")
public class MotSettings extends PreferenceActivity implements
        ChatServerSettingsDialog.ChatServerSettingsDialogListener {

    /**
     * Default written for "outputDebugLog" when that key is absent; it is read only once, during
     * default filling.
     */
    private static final boolean DEFAULT_OUTPUT_DEBUGLOG;

    /**
     * contains Centrex related settings.
     */
    public static class Centrex {
        /**
         * The key name of SharedPreferences for using MOT-PBX
         */
        protected static final String PREF_USE_MOTPBX = "useMotPbx";
        /**
         * Seeded into the store by setDefaultValues when the key is absent, and also used as the
         * fallback when reading, so both paths agree on false.
         */
        private static final boolean DEFAULT_USE_MOTPBX = false;

        /**
         * The key name of SharedPreferences for OutNumber
         */
        protected static final String PREF_OUTNUM = "outNumber";
        public static final String PREF_SHOW_EXTNUMLIST = "extNumList";
        protected static final String DEFAULT_OUTNUM = "";

        /**
         * Returns the stored flag, or false when the key has never been written, for example
         * before setDefaultValues has committed.
         */
        public static boolean isUseMotPBX() {
            return getSharedPreferences().getBoolean(PREF_USE_MOTPBX, DEFAULT_USE_MOTPBX);
        }

        /**
         * Returns the stored outgoing number string, falling back to DEFAULT_OUTNUM when the key
         * is absent.
         */
        public static String getOutNumber() {
            return getSharedPreferences().getString(PREF_OUTNUM, DEFAULT_OUTNUM);
        }
    }

    /**
     * Idempotent for most keys: each is written only when sharedPreferences.contains reports it
     * missing, so user-changed values survive. The exceptions are the push-call flags when push is
     * unavailable, LINEKEY_enabled, answer_while_ip_talking, eargain/heargain on V3 firmware, the
     * useAlriNor migration and useLandscapeScreen, which are corrected even when present.
     */
    private void setDefaultValues() {
        // Runs first, before any preference is read or staged.
        Codecs.check();
        // Set by every branch that stages an edit, so commit and reload happen only when something
        // actually changed.
        boolean needCommit = false;
        // All contains/get checks below read this snapshot. Edits staged on the editor are not
        // visible through it until commit, so a later check never sees an earlier staged value.
        SharedPreferences sharedPreferences = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Both branches seed the four server slots, "pref", protocols, prefix_park and
        // MWI_enabled. Only the Centrex branch adds caller_select_length and the MOT-PBX flag.
        // Only the other branch adds dns_stun and videoMode.
        if(GlobalParam.isUseCentrex()) {
            // The port, protocol and HTTP port for a slot are written only when that slot's server
            // key is missing. A stored server with a missing port is therefore left without a port
            // here.
            if(!sharedPreferences.contains("server")) {
                needCommit = true;
                editor.putString("port", Phone.DEFAULT_PORT_SIP);
                editor.putString("server", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http", "http");
                editor.putString("port_http", "18080");
            }
            // Second slot of the same pattern, with the _3g suffix and its own default server and
            // port.
            if(!sharedPreferences.contains("server_3g")) {
                needCommit = true;
                editor.putString("port_3g", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g", "http");
                editor.putString("port_http_3g", "18080");
            }
            // Slot 2 keys follow an irregular naming: "port2"/"server2" but
            // "protocol_http_2"/"port_http_2".
            if(!sharedPreferences.contains("server2")) {
                needCommit = true;
                editor.putString("port2", Phone.DEFAULT_PORT_SIP);
                editor.putString("server2", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http_2", "http");
                editor.putString("port_http_2", "18080");
            }
            // Fourth slot, combining both suffixes ("_3g" plus "2"); its HTTP keys end in "_3g2".
            if(!sharedPreferences.contains("server_3g2")) {
                needCommit = true;
                editor.putString("port_3g2", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g2", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g2", "http");
                editor.putString("port_http_3g2", "18080");
            }
            if(!sharedPreferences.contains("pref")) {
                needCommit = true;
                // Stored as the string form of the default, so readers must parse a String, not a
                // typed value.
                editor.putString("pref", Phone.DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP.toString());            
            }
            if(!sharedPreferences.contains("MWI_enabled")) {
                editor.putBoolean("MWI_enabled", Phone.DEFAULT_MWI_ENABLED);
                needCommit = true;
            }

            // Stored as the string "5", as are the other numeric values in this method, so readers
            // parse them from strings.
            if (!sharedPreferences.contains("caller_select_length")) {
                editor.putString("caller_select_length", "5");
                needCommit = true;
            }
            if (!sharedPreferences.contains("prefix_park")) {
                editor.putString("prefix_park", "6");
            needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_1")) {
                editor.putString("protocol_1", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_2")) {
                editor.putString("protocol_2", "udp");
                needCommit = true;
            }
        	//Centrex.use_motPBX
            if (!sharedPreferences.contains(Centrex.PREF_USE_MOTPBX)) {
                // Seeds the same default that Centrex.isUseMotPBX() falls back to, so reading
                // before or after this commit gives the same answer.
                editor.putBoolean(Centrex.PREF_USE_MOTPBX, Centrex.DEFAULT_USE_MOTPBX);
                needCommit = true;
            }

        } else {
            // Same four-slot server seeding as the Centrex branch, with identical defaults.
            if(!sharedPreferences.contains("server")) {
                needCommit = true;
                editor.putString("port", Phone.DEFAULT_PORT_SIP);
                editor.putString("server", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http", "http");
                editor.putString("port_http", "18080");
            }
            if(!sharedPreferences.contains("server_3g")) {
                needCommit = true;
                editor.putString("port_3g", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g", "http");
                editor.putString("port_http_3g", "18080");
            }
            if(!sharedPreferences.contains("server2")) {
                needCommit = true;
                editor.putString("port2", Phone.DEFAULT_PORT_SIP);
                editor.putString("server2", Phone.DEFAULT_SERVER);
                editor.putString("protocol_http_2", "http");
                editor.putString("port_http_2", "18080");
            }
            if(!sharedPreferences.contains("server_3g2")) {
                needCommit = true;
                editor.putString("port_3g2", Phone.DEFAULT_PORT_3G);
                editor.putString("server_3g2", Phone.DEFAULT_SERVER_3G);
                editor.putString("protocol_http_3g2", "http");
                editor.putString("port_http_3g2", "18080");
            }
            if(!sharedPreferences.contains("pref")) {
                needCommit = true;
                editor.putString("pref", Phone.DEFAULT_OUTGOING_FROM_MOBILEPHONE_APP.toString());
            }
            // STUN server host is seeded only outside Centrex mode; in Centrex mode this key stays
            // absent unless set elsewhere.
            if (!sharedPreferences.contains("dns_stun")) {
                needCommit = true;
                editor.putString("dns_stun", Phone.DEFAULT_STUN_SERVER);
            }

            if (!sharedPreferences.contains("protocol_1")) {
                editor.putString("protocol_1", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("protocol_2")) {
                editor.putString("protocol_2", "udp");
                needCommit = true;
            }
            if (!sharedPreferences.contains("videoMode")) {
                // Saved as the enum's ordinal in decimal text. Reordering the constants of that
                // enum would change what existing stored values mean.
                editor.putString("videoMode", String.valueOf(Phone.DEFAULT_VIDEOMODE.ordinal()));
                needCommit = true;
            }

            if (!sharedPreferences.contains("prefix_park")) {
                editor.putString("prefix_park", "6");
                needCommit = true;
            }
            if(!sharedPreferences.contains("MWI_enabled")) {
                editor.putBoolean("MWI_enabled", Phone.DEFAULT_MWI_ENABLED);
                needCommit = true;
            }
        }
        // When push messages are unavailable, both flags are forced to false and needCommit is set
        // on every call. A commit and engine reload therefore always happen in that case, even if
        // nothing changed.
        if (!DranoRelApp.isAvailablePushMessage()) {
    		editor.putBoolean("enabled_pushcall", false);
    		// save MOTchaTab Enable for user not support pushcall
    		editor.putBoolean("showDorleRiaTab", false);
    		needCommit = true;
        } else if (!sharedPreferences.contains("enabled_pushcall")) {
            editor.putBoolean("enabled_pushcall",
                    Phone.DEFAULT_ENABLED_PUSH);
            needCommit = true;
        }
       	//pushcall activate by incoming push message(if not activated)
        if (!sharedPreferences.contains("activate_when_incoming_pushcall")) {
            editor.putBoolean("activate_when_incoming_pushcall", Phone.DEFAULT_ACTIVATE_WHEN_PUSHCALL_RECEIVED);
            needCommit = true;
        }

        // パケット競合時、先に着信したパケットを無視する。
        if (!sharedPreferences.contains("ignore_invite_packet_when_using_pushcall")) {
            editor.putBoolean("ignore_invite_packet_when_using_pushcall", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("pushcallCallingTimeout")) {
            // Kept as text, "150", matching how the preference screen stores list and edit values.
            editor.putString("pushcallCallingTimeout", String.valueOf(150));
            needCommit = true;
        }

        // Default network enablement: only "3g" (the first slot's mobile network) starts true, and
        // the other three slot/network combinations start false.
        if(!sharedPreferences.contains("wlan")) {
            needCommit = true;
            editor.putBoolean("wlan", false);
        }
        if(!sharedPreferences.contains("3g")) {
            needCommit = true;
            editor.putBoolean("3g", true);
        }
        if(!sharedPreferences.contains("wlan2")) {
            needCommit = true;
            editor.putBoolean("wlan2", false);
        }
        if(!sharedPreferences.contains("3g2")) {
            needCommit = true;
            editor.putBoolean("3g2", false);
        }


        // These defaults are applied through Phone's setters rather than the local editor and do
        // not set needCommit. On their own they do not trigger the commit and reload at the end.
        if (!sharedPreferences.contains("phone_makecall_account")) {
            Phone.setMakeCallAccount(Phone.DEFAULT_MAKECALL_ACCOUNT);
        }
        if (!sharedPreferences.contains("phone_makecall_check_regStat")) {
            Phone.setMakeCallAccountRegCheck(true);
        }

        if (!sharedPreferences.contains("reject_mode")) {
            Phone.setCallRejectMode(Phone.DEFAULT_CALLREJECT_MODE);
        }
        // Covers reject_type1 through reject_type9; the bound 10 is exclusive. Each is stored by
        // enum name.
        for (int i = 1; i < 10; i++) {
        	if (!sharedPreferences.contains("reject_type" + i)) {
                editor.putString("reject_type" + i, Phone.DEFAULT_REJECT_TYPE.name());
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("showRejectCallBtn")) {
            editor.putBoolean("showRejectCallBtn", Phone.DEFAULT_SHOW_REJECTCALL_BTN);
            needCommit = true;
        }
        if (!sharedPreferences.contains("camera_type")) {
            editor.putBoolean("camera_type", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("moveHome")) {
            editor.putBoolean("moveHome", Phone.DEFAULT_MOVEHOME);
            needCommit = true;
        }
        if (!sharedPreferences.contains("useViaReceived")) {
            editor.putBoolean("useViaReceived", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("sendCallEndedEvent")) {
            editor.putBoolean("sendCallEndedEvent", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("forciblyGetBTSco")) {
            editor.putBoolean("forciblyGetBTSco", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("saveBusyLog")) {
            editor.putBoolean("saveBusyLog", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("saveRejectedLog")) {
            editor.putBoolean("saveRejectedLog", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("pstn_call")) {
            editor.putBoolean("pstn_call", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("stun")) {
            editor.putBoolean("stun", Phone.DEFAULT_STUN);
            needCommit = true;
        }
        if (!sharedPreferences.contains("stun_select")) {
            editor.putString("stun_select", Phone.DEFAULT_STUN_SELECT);
            needCommit = true;
        }
        if (!sharedPreferences.contains("sipnat_select")) {
            editor.putString("sipnat_select", String.valueOf(0));
            needCommit = true;
        }
        if (!sharedPreferences.contains("option_period")) {
            editor.putString("option_period", Phone.DEFAULT_OPTION_PERIOD);
            needCommit = true;
        }

        // ラインキーは常に無効にする
        if (!sharedPreferences.contains("LINEKEY_enabled") || sharedPreferences.getBoolean("LINEKEY_enabled", false)) {
            needCommit = true;
            editor.putBoolean("LINEKEY_enabled", false);
        }
        // For each of KEY_COUNT keys, i is turned into a two-digit suffix. For example i=6 gives
        // "07", so linekey_07="line" (only indexes 0–5 get "park"), lineppos_07="7" (not
        // zero-padded) and linekpos_07="07".
        for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {
            String number = String.format("%1$02d", (i + 1));
            if (!sharedPreferences.contains("linekey_" + number)) {
                needCommit = true;
                editor.putString("linekey_" + number, i < 6 ? "park" : "line");
            }
            if (!sharedPreferences.contains("lineppos_" + number)) {
                needCommit = true;
                editor.putString("lineppos_" + number, String.valueOf(i + 1));
            }
            if (!sharedPreferences.contains("linekpos_" + number)) {
                needCommit = true;
                editor.putString("linekpos_" + number, number);
            }
        }

        // Seeds six one-touch slots with suffixes 1 to 6, unpadded, unlike the two-digit line-key
        // suffixes. The per-slot reject_ext_acc_ keys are filled in the same loop.
        for (int i = 0; i < 6; i++) {
        	if (!sharedPreferences.contains("onetouch_type_" + (i + 1))) {
                editor.putString("onetouch_type_" + (i + 1), Phone.DEFAULT_ONETOUCH_TYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_rec_" + (i + 1))) {
        	    editor.putString("onetouch_rec_" + (i + 1), Phone.DEFAULT_ONETOUCH_RECTYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_forward_type_" + (i + 1))) {
                editor.putString("onetouch_forward_type_" + (i + 1), Phone.DEFAULT_ONETOUCH_FWDTYPE);
                needCommit = true;
            }
        	if (!sharedPreferences.contains("onetouch_forward_cond_" + (i + 1))) {
                editor.putString("onetouch_forward_cond_" + (i + 1), Phone.DEFAULT_ONETOUCH_FWDCOND);
        	    needCommit = true;
        	}
            if (!sharedPreferences.contains("onetouch_pickup_" + (i + 1))) {
                editor.putString("onetouch_pickup_" + (i + 1), Phone.DEFAULT_ONETOUCH_PICKUP);
                needCommit = true;
            }
            if (!sharedPreferences.contains("reject_ext_acc_" + (i + 1))) {
                editor.putString("reject_ext_acc_" + (i + 1), "0");
                needCommit = true;
            }

        }
        if (!sharedPreferences.contains("ip_vibrate")) {
            // Like videoMode, stored as an enum ordinal in text form.
            editor.putString("ip_vibrate", String.valueOf(Phone.DEFAULT_VIBRATE.ordinal()));
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_while_pstn_talking")) {   // 通話中の着信検出(PSTN電話)
            // Stored as the String "false", not a boolean. Reading it with getBoolean would throw
            // ClassCastException, so readers must use getString.
            editor.putString("answer_while_pstn_talking", "false");
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_while_ip_talking")) {   // 通話中の着信検出(IP電話)
            // On first fill the plain default is written and the OS/setting correction below is
            // not applied. That correction only acts once a value already exists, that is, on a
            // later call.
            editor.putString("answer_while_ip_talking", Phone.DEFAULT_ANSWER_WHILE_IP_TALKING);
            needCommit = true;
        } else {
            // すでに設定されている場合は OS バージョンと設定に合わせて補正する
            String value = sharedPreferences.getString("answer_while_ip_talking", "");
            // API levels 26 and 27 force "true", and this check wins over
            // isDenyPstnCallWhileIpTalking. On other levels the deny setting forces "false".
            // Otherwise the stored value is left alone.
            if (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) {
                // Android 8.0 / 8.1 では "true" とする
                if (!"true".equals(value)) {
                    editor.putString("answer_while_ip_talking", "true");
                    needCommit = true;
                }
            } else if (GlobalParam.isDenyPstnCallWhileIpTalking()) {
                if (!"false".equals(value)) {
                    editor.putString("answer_while_ip_talking", "false");
                    needCommit = true;
                }
            }
        }
        if (!sharedPreferences.contains("erase_after_call")) {
            editor.putBoolean("erase_after_call", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("answer_motion")) {
        	editor.putString("answer_motion", "tap");
        	needCommit = true;
        }
        if (!sharedPreferences.contains("endcall_motion")) {
        	editor.putString("endcall_motion", "slide");
        	needCommit = true;
        }
        // Creates ext_num_1 through ext_num_6, inclusive bounds here, as empty entries so the keys
        // exist.
        for (int i = 1; i <= 6; i++) {
            if (!sharedPreferences.contains("ext_num_" + i)) {
                editor.putString("ext_num_" + i, "");
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("ptime")) {
            editor.putString("ptime", "20");
            needCommit = true;
        }
        if (!sharedPreferences.contains("useRedundantPbx")) {
            editor.putBoolean("useRedundantPbx", Phone.DEFAULT_USE_REDUNDANT_PBX);
            needCommit = true;
        }
        if (!sharedPreferences.contains("register_period")) {
            // register_period and subscribe_period both default to the string "1200".
            editor.putString("register_period", "1200");
            needCommit = true;
        }
        if (!sharedPreferences.contains("subscribe_period")) {
            editor.putString("subscribe_period", "1200");
            needCommit = true;
        }
        if (!sharedPreferences.contains("jitterBufferSize")) {
            editor.putString("jitterBufferSize", "0");
            needCommit = true;
        }
        if (!sharedPreferences.contains("ringDisconnectTone")) {
            editor.putBoolean("ringDisconnectTone", true);
            needCommit = true;
        }

        if(!sharedPreferences.contains("notify")){
            editor.putBoolean("notify", Phone.DEFAULT_NOTIFY);            
            needCommit = true;
        }

        if (!sharedPreferences.contains("theme")) {
            editor.putString("theme", GlobalParam.getDefaultThemeName());
            needCommit = true;
        }
        if (!sharedPreferences.contains("hideMenuTab")) {
            editor.putBoolean("hideMenuTab", true);
            needCommit = true;
        }
        if(!sharedPreferences.contains("unactivateMenuButton_blueTheme")){
            editor.putBoolean("unactivateMenuButton_blueTheme", false);
            needCommit = true;
        }

        if (!sharedPreferences.contains("proximityScreenOffWakeLock")) {
        	editor.putBoolean("proximityScreenOffWakeLock", Phone.DEFAULT_PROXIMITY_SCREEN_OFF_WAKE_LOCK);
        	needCommit = true;
        }

        if (!sharedPreferences.contains("audio_src")) {
            // audio_src, audio_buf and play_buf all start at "-1".
            editor.putString("audio_src", "-1");
            needCommit = true;
        }
        if (!sharedPreferences.contains("audio_buf")) {
            editor.putString("audio_buf", "-1");
            needCommit = true;
        }
        if (!sharedPreferences.contains("play_buf")) {
            editor.putString("play_buf", "-1");
            needCommit = true;
        }

        if (!sharedPreferences.contains("outputDebugLog")){
            // Taken from DEFAULT_OUTPUT_DEBUGLOG, so the debug-log default is decided once per
            // class rather than in this method.
            editor.putBoolean("outputDebugLog", DEFAULT_OUTPUT_DEBUGLOG);
            needCommit = true;
        }
        if (!sharedPreferences.contains("debugLogGenerations")) {
            editor.putString("debugLogGenerations", "3");
            needCommit = true;
        }

        // firmtype_v3 では小さすぎるゲイン値を補正する
        if (GlobalParam.isFirmType_V3()) {
            // Raises stored gains below 16 to "32.0". For example "8.5" becomes "32.0", while "16"
            // or an empty value is left unchanged. A non-empty value that is not a number makes
            // Float.valueOf throw NumberFormatException, which leaves this method before commit.
            if (!TextUtils.isEmpty(sharedPreferences.getString("eargain", "")) && Float.valueOf(sharedPreferences.getString("eargain", "")) < 16) {
                editor.putString("eargain", "32.0");
                needCommit = true;
            }
            if (!TextUtils.isEmpty(sharedPreferences.getString("heargain", "")) && Float.valueOf(sharedPreferences.getString("heargain", "")) < 16) {
                editor.putString("heargain", "32.0");
                needCommit = true;
            }
        }
        if (!sharedPreferences.contains("auto_firmcheck")) {
            editor.putBoolean("auto_firmcheck", VersionInfo.DEFAULT_FIRMUP_CHECK);
            needCommit = true;
        }

        if (!sharedPreferences.contains("useEchoCanceller")) {
            editor.putBoolean("useEchoCanceller", true);
            needCommit = true;
        }

        if (!sharedPreferences.contains("useMicMute")) {
            editor.putBoolean("useMicMute", true);
            needCommit = true;
        }

        // The menu defaults depend on package type. MelriNor apps get one boolean per
        // MelriNor constant. Every other package except MY_SEMINAR gets one per displayed
        // FunctionMenu. MY_SEMINAR gets none.
        if (PackageUtils.isMelriNorApp()) {
            // ReserveCheckメニュー表示のアプリの場合
            for (AppFunctionMenu.MelriNor reserve : AppFunctionMenu.MelriNor.values()) {
                String pref = MelriNor.getMenuKey(reserve);
                // Constants whose menu key is empty have no stored preference and are skipped.
                if (!TextUtils.isEmpty(pref)) {
                    if (!sharedPreferences.contains(pref)) {
                        editor.putBoolean(pref, MelriNor.getMenuDefVal(reserve));
                        needCommit = true;
                    }
                }
            }
        } else if (!PackageUtils.isPackageType(PackageUtils.PackageType.MY_SEMINAR)) {
            // MY_SEMINAR以外
            for (FunctionMenu menu : SelectApp.getDisplayMenuList()) {
                // Menus with an empty key are skipped. The contains check runs first, but the &&
                // means an empty key is never written.
                if (!sharedPreferences.contains(menu.getKey()) && !TextUtils.isEmpty(menu.getKey())) {
                    editor.putBoolean(menu.getKey(), menu.getDefaultVal());
                    needCommit = true;
                }
            }
        }
        if (!sharedPreferences.contains("contact_useOtherAppForCall")) {
            editor.putBoolean("contact_useOtherAppForCall", false);
            needCommit = true;
        }
        // 旧設定 useAlriNor を useOtherAppContactEditor に移行する
        if (sharedPreferences.contains("useAlriNor")) {
            // Migrates the old key by inverting it: useAlriNor=true becomes
            // useOtherAppContactEditor=false. The old key is then removed, so the migration runs
            // only once, and it overwrites any existing new value.
            editor.putBoolean("useOtherAppContactEditor", !sharedPreferences.getBoolean("useAlriNor", true));
            editor.remove("useAlriNor");
            needCommit = true;
        } else if (!sharedPreferences.contains("useOtherAppContactEditor")) {
            editor.putBoolean("useOtherAppContactEditor", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("showSettings")) {
            editor.putBoolean("showSettings", SelectApp.DEFAULT_ALWAYS_SHOW_SETTINGS);
            needCommit = true;
        }

        if (!sharedPreferences.contains("motchaServerSelect")) {
            // Applied through MotCha's setter rather than this editor, so it does not set
            // needCommit.
            MotCha.setServerSelect(MotCha.getDefaultServerSelect());
        }

        if (!sharedPreferences.contains("motchaServerTimeout")) {
            editor.putString("motchaServerTimeout", String.valueOf(20));
            needCommit = true;
        }

        if (!sharedPreferences.contains("motcha_firstAccountType")) {
            editor.putString("motcha_firstAccountType", MotCha.DEFAULT_FIRST_ACCOUNT_TYPE);
            needCommit = true;
        }
        // 勤怠通知
        if (!sharedPreferences.contains("attendance_notification")) {
            editor.putString("attendance_notification", "0");
            needCommit = true;
        }
        // 位置情報通知
        if (!sharedPreferences.contains("attendance_send_location")) {
            editor.putBoolean("attendance_send_location", true);
            needCommit = true;
        }
        // 出勤通知
        if (!sharedPreferences.contains("attendance_punchInNotice")) {
            editor.putBoolean("attendance_punchInNotice", false);
            needCommit = true;
        }
        // contact search
        if (!sharedPreferences.contains("contact_searchItem_nickname")) {
            // Only the nickname key is checked, but all four search-item flags are written
            // together. If nickname exists and another of the four is missing, that other flag is
            // not filled here.
            editor.putBoolean("contact_searchItem_nickname", true);
            editor.putBoolean("contact_searchItem_note", true);
            editor.putBoolean("contact_searchItem_organization", true);
            editor.putBoolean("contact_searchItem_postal", true);
            needCommit = true;
        }
        // 写真呼び出し
        if (!sharedPreferences.contains("contact_showPhoto")){
            editor.putBoolean("contact_showPhoto", false);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_historyShowIPOnly")) {
            editor.putBoolean("contact_historyShowIPOnly", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_favoriteListOrder")) {
            editor.putString("contact_favoriteListOrder", Favorite.DEFAULT_FAVORITE_LIST_ORDER);
            needCommit = true;
        }
        // コンタクト: 共有連絡先タイプ
        if (!sharedPreferences.contains("contact_sharedContactType")) {
            // SharedContact.DEFAULT_TYPE is stored through toString(), so readers must parse that
            // same text form.
            editor.putString("contact_sharedContactType", SharedContact.DEFAULT_TYPE.toString());
            needCommit = true;
        }
        // コンタクト: PBX電話帳メッセージ表示
        if (!sharedPreferences.contains("contact_pbxContactShowMsg")) {
            editor.putBoolean("contact_pbxContactShowMsg", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("contact_pbxContactShowMsgOnlyOnActive")) {
            editor.putBoolean("contact_pbxContactShowMsgOnlyOnActive", false);
            needCommit = true;
        }
        // コンタクト: クラウド電話帳編集
        if (!sharedPreferences.contains("contact_cloudContactEditable")) {
            editor.putBoolean("contact_cloudContactEditable", false);
            needCommit = true;
        }

        // MOTchaチャット
        if (!sharedPreferences.contains("motcha_notification_led")) {
            editor.putBoolean("motcha_notification_led", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("motcha_notification_sound")) {
            editor.putBoolean("motcha_notification_sound", true);
            needCommit = true;
        }
        if (!sharedPreferences.contains("motcha_notification_vibrate")) {
            editor.putBoolean("motcha_notification_vibrate", true);
            needCommit = true;
        }
        // QRCode対応
        if (!sharedPreferences.contains("qrcode_type")) {
            // Like the other setter-based defaults, this one does not go through the editor and
            // does not set needCommit.
            QRCode.setType(QRCode.DEFAULT_TYPE);
        }
        // お知らせ機能 ポップアップ表示
        if (!sharedPreferences.contains("announceShowPopup")) {
            editor.putBoolean("announceShowPopup", true);
            needCommit = true;
        }
        // ロックサービス
        if (!sharedPreferences.contains("entranceUnlock_makecall_account")) {
            // Stored by enum name. Renaming a constant breaks existing values, but reordering does
            // not.
            editor.putString("entranceUnlock_makecall_account", EntranceUnlock.DEFAULT_MAKECALL_ACCOUNT.name());
            needCommit = true;
        }
        // ロックサービス
        if (!sharedPreferences.contains("entranceUnlock_absence_action")) {
            editor.putString("entranceUnlock_absence_action", EntranceUnlock.DEFAULT_ABSENCE_ACTION.name());
            needCommit = true;
        }
        // 画面回転設定
        if (GlobalParam.useLandscapeScreen(true) && !sharedPreferences.getBoolean("useLandscapeScreen", false)) {
            editor.putBoolean("useLandscapeScreen", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_notice")) {
            editor.putBoolean("brariro_showMenu_notice", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_hotelGuide")) {
            editor.putBoolean("brariro_showMenu_hotelGuide", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_stayTerms")) {
            editor.putBoolean("brariro_showMenu_stayTerms", true);
            needCommit = true;
        }
        // メニュー表示切替
        if (!sharedPreferences.contains("brariro_showMenu_website")) {
            editor.putBoolean("brariro_showMenu_website", false);
            needCommit = true;
        }
        // WIFI状態変化通知音
        if (!sharedPreferences.contains("wifiDisconnRingtone")) {
            editor.putString("wifiDisconnRingtone", "PROP_ACK");
            needCommit = true;
        }

        // Changes go out in one batch at the end.
        if (needCommit) {
            // commit() writes synchronously and returns false on failure. The failure is only
            // logged under the "MOTP/" plus class-name tag, and nothing is retried.
            if(!editor.commit()) {
                Log.e("MOTP/"+this.getClass().getSimpleName(), "committing preferences failed!");
            }
            // Called whenever something was staged, even if the commit failed, so the engine
            // re-reads whatever the store now holds.
            Receiver.engine().reloadSetting();

        }
    }
}

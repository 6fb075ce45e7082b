/*
 * Applies settings that other apps hand over in Intents: which activity to launch when a call
 * ends, whether incoming calls are rejected with optional exempt numbers, and a bulk import of
 * tenant codes, account credentials and SIP/HTTP transport settings. Each nested class reads named
 * extras from the Intent and passes them on to Receiver, SipdroidEngine or MotSettings, keeping no
 * state of its own apart from the call scheme string. The Intent-based import first writes tenant
 * codes and accounts through the String-based overload, then writes protocol and port values for
 * four slots, and calls DranoRelApp.restart only after every value has been stored.
 */
package jp.garlerix;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.ui.Receiver;

public class ExtAppUtils {

    /**
     * 発着信操作
     */
    public static class Call {

        /**
         * Extra keys an external Intent must use to name the package and class of the activity to
         * launch after a call.
         */
        private static final String EXTRA_ENDCALL_ACTIVITY_PKGNAME = "ENDCALL_PKGNAME";
        private static final String EXTRA_ENDCALL_ACTIVITY_CLSNAME = "ENDCALL_CLSNAME";

        // スキーマ
        public static String SCHEME_MOTCALL = "dranorel";

        static {
            // SCHEME_MOTCALL is public and non-final; this block runs once when Call is first
            // loaded and switches it to "ismart" only for OEM_ISLENET, leaving "dranorel" for
            // every other package type.
            switch (PackageUtils.getPackageType()) {
                case OEM_ISLENET:
                    SCHEME_MOTCALL = "ismart";
                    break;
            }
        }

        /**
         * 発着信終了時に起動するアクティビティを設定
         * @param intent パッケージ名・クラス名を含むインテント
         */
        public static void setCallEndActivity(Intent intent) {
            // A null intent is accepted: both names become null and are still passed to Receiver,
            // as they are when the extras are missing.
            String pkgName = intent == null ? null : intent.getStringExtra(EXTRA_ENDCALL_ACTIVITY_PKGNAME);
            String clsName = intent != null ? intent.getStringExtra(EXTRA_ENDCALL_ACTIVITY_CLSNAME) : null;
            Receiver.setExtAppCallEndActivity(pkgName, clsName);
        }

        /**
         * 発着信終了時に起動するアクティビティのインテントを取得
         */
        public static Intent getCallEndActivityIntent() {
            // Forwards to Receiver, so it returns whatever setCallEndActivity stored there most
            // recently.
            return Receiver.getExtAppCallEndActivityIntent();
        }
    }

    /**
     * 着信拒否設定
     */
    public static class RejectIncomingCall {
        /**
         * Action string under which an external app asks for incoming-call rejection to be
         * switched.
         */
        public static final String ACTION_REJECT_INCOMING_CALL = "jp.dranorel.action.REJECT_INCOMING_CALL";

        private static final String EXTRA_REJECT_ON = "REJECT_ON"; // 着信拒否設定Boolean
        private static final String EXTRA_EXCLUDE_NUM_LIST = "EXCLUDE_NUM_LIST"; // 着信拒否除外番号文字列(カンマ区切り)(オプション)

        /**
         * 着信拒否設定
         */
        public static void setRejectIncomingCall(Intent intent) {
            // Unlike setCallEndActivity, this dereferences intent directly, so callers must pass a
            // non-null Intent; a missing REJECT_ON extra reads as false.
            boolean isOn = intent.getBooleanExtra(EXTRA_REJECT_ON, false);
            String excludeNumListStr = intent.getStringExtra(EXTRA_EXCLUDE_NUM_LIST);

            List<String> excludeNumList = null;
            // A missing or empty exclude string leaves the list null; otherwise the string is
            // split on commas with no trimming, so "110,119" gives ["110", "119"], "110, 119"
            // keeps a leading space on the second number, and a trailing comma adds no empty
            // entry.
            if (!TextUtils.isEmpty(excludeNumListStr)) {
                excludeNumList = Arrays.asList(excludeNumListStr.split(","));
            }

            // The flag and the possibly null list are passed together, even when rejection is
            // being switched off.
            SipdroidEngine.setRejectIncomingCallFlg(isOn, excludeNumList);
        }
    }

    /**
     * 設定自動登録
     */
    public static class AutoConfig {
        /**
         * Action string for the bulk import handled by importSettings(Intent).
         */
        public static final String ACTION_AUTO_CONFIG = "jp.dranorel.action.MOT_PUT_SETTINGS";

        private static final String EXTRA_TENANTCODE = "TENANTCODE";
        private static final String EXTRA_TENANTCODE2 = "TENANTCODE_2";

        /**
         * Each account's extras are keyed by a prefix plus one of these suffixes, e.g. "L1" +
         * "_SIP_PORT" gives "L1_SIP_PORT"; the prefixes L1, G1, L2 and G2 are read below.
         */
        private static final String EXTRA_SUFFIX_USERNAME = "_USERNAME";
        private static final String EXTRA_SUFFIX_PASSWD = "_PASSWORD";
        private static final String EXTRA_SUFFIX_SERVER = "_SERVER";
        private static final String EXTRA_SUFFIX_SIP_PROTO = "_SIP_PROTOCOL";
        private static final String EXTRA_SUFFIX_SIPPORT = "_SIP_PORT";
        private static final String EXTRA_SUFFIX_HTTP_PROTO = "_HTTP_PROTOCOL";
        private static final String EXTRA_SUFFIX_HTTPPORT = "_HTTP_PORT";

        /**
         * 設定インポート
         * @param intent 設定値を含むインテント
         */
        public static void importSettings(Intent intent) {
            // Expects a non-null intent, since every extra is read from it directly.
            final String tenantCode1 = intent.getStringExtra(EXTRA_TENANTCODE);
            final String tenantCode2 = intent.getStringExtra(EXTRA_TENANTCODE2);

            final String l1UserName = intent.getStringExtra("L1" + EXTRA_SUFFIX_USERNAME);
            final String l1Passwd = intent.getStringExtra("L1" + EXTRA_SUFFIX_PASSWD);
            final String l1Server = intent.getStringExtra("L1" + EXTRA_SUFFIX_SERVER);
            final String l1SipProto = intent.getStringExtra("L1" + EXTRA_SUFFIX_SIP_PROTO);
            // Absent ports default to 5060 for SIP and 18080 for HTTP, while absent protocols come
            // back null and are replaced in the loop below.
            final int l1SipPort = intent.getIntExtra("L1" + EXTRA_SUFFIX_SIPPORT, 5060);
            final String l1HttpProto = intent.getStringExtra("L1" + EXTRA_SUFFIX_HTTP_PROTO);
            final int l1HttpPort = intent.getIntExtra("L1" + EXTRA_SUFFIX_HTTPPORT, 18080);

            final String g1UserName = intent.getStringExtra("G1" + EXTRA_SUFFIX_USERNAME);
            final String g1Passwd = intent.getStringExtra("G1" + EXTRA_SUFFIX_PASSWD);
            final String g1Server = intent.getStringExtra("G1" + EXTRA_SUFFIX_SERVER);
            final String g1SipProto = intent.getStringExtra("G1" + EXTRA_SUFFIX_SIP_PROTO);
            final int g1SipPort = intent.getIntExtra("G1" + EXTRA_SUFFIX_SIPPORT, 5060);
            final String g1HttpProto = intent.getStringExtra("G1" + EXTRA_SUFFIX_HTTP_PROTO);
            final int g1HttpPort = intent.getIntExtra("G1" + EXTRA_SUFFIX_HTTPPORT, 18080);

            final String l2UserName = intent.getStringExtra("L2" + EXTRA_SUFFIX_USERNAME);
            final String l2Passwd = intent.getStringExtra("L2" + EXTRA_SUFFIX_PASSWD);
            final String l2Server = intent.getStringExtra("L2" + EXTRA_SUFFIX_SERVER);
            final String l2SipProto = intent.getStringExtra("L2" + EXTRA_SUFFIX_SIP_PROTO);
            final int l2SipPort = intent.getIntExtra("L2" + EXTRA_SUFFIX_SIPPORT, 5060);
            final String l2HttpProto = intent.getStringExtra("L2" + EXTRA_SUFFIX_HTTP_PROTO);
            final int l2HttpPort = intent.getIntExtra("L2" + EXTRA_SUFFIX_HTTPPORT, 18080);

            final String g2UserName = intent.getStringExtra("G2" + EXTRA_SUFFIX_USERNAME);
            final String g2Passwd = intent.getStringExtra("G2" + EXTRA_SUFFIX_PASSWD);
            final String g2Server = intent.getStringExtra("G2" + EXTRA_SUFFIX_SERVER);
            final String g2SipProto = intent.getStringExtra("G2" + EXTRA_SUFFIX_SIP_PROTO);
            final int g2SipPort = intent.getIntExtra("G2" + EXTRA_SUFFIX_SIPPORT, 5060);
            final String g2HttpProto = intent.getStringExtra("G2" + EXTRA_SUFFIX_HTTP_PROTO);
            final int g2HttpPort = intent.getIntExtra("G2" + EXTRA_SUFFIX_HTTPPORT, 18080);

            // Passes null for the third tenant code and the TRANSCEIVER account, so an import
            // through this path stores "" for both and leaves that account disabled.
            importSettings(tenantCode1,
                    l1UserName, l1Passwd, l1Server,
                    g1UserName, g1Passwd, g1Server,
                    tenantCode2,
                    l2UserName, l2Passwd, l2Server,
                    g2UserName, g2Passwd, g2Server,
                    null,
                    null, null, null);

            // SIPプロトコルとHTTPプロトコル、ポートの情報も設定する
            for (int i = 1; i <= 4; i++) {
                // Slots 1 to 4 take the L1, G1, L2 and G2 values in that order; these initial
                // values are always overwritten because the switch covers every i in the loop.
                String sipProt = null;
                int sipPort = 5060;
                String httpProt = null;
                int httpPort = 18080;
                switch (i) {
                    case 1:
                        sipProt = l1SipProto;
                        sipPort = l1SipPort;
                        httpProt = l1HttpProto;
                        httpPort = l1HttpPort;
                        break;
                    case 2:
                        sipProt = g1SipProto;
                        sipPort = g1SipPort;
                        httpProt = g1HttpProto;
                        httpPort = g1HttpPort;
                        break;
                    case 3:
                        sipProt = l2SipProto;
                        sipPort = l2SipPort;
                        httpProt = l2HttpProto;
                        httpPort = l2HttpPort;
                        break;
                    case 4:
                        sipProt = g2SipProto;
                        sipPort = g2SipPort;
                        httpProt = g2HttpProto;
                        httpPort = g2HttpPort;
                        break;
                }

                // An absent or empty protocol becomes "udp", while the port keeps the value read,
                // so a slot with no extras at all ends up as udp on 5060 and http on 18080.
                if (TextUtils.isEmpty(sipProt)) {
                    sipProt = "udp";
                }
                MotSettings.Phone.setSipProtocol(i, sipProt);
                MotSettings.Phone.setSipPort(i, sipPort);

                if (TextUtils.isEmpty(httpProt)) {
                    httpProt = "http";
                }
                MotSettings.Phone.setHttpProtocol(i, httpProt);
                MotSettings.Phone.setHttpPort(i, httpPort);
            }

            // Called only after every tenant, account and transport value above has been written;
            // moving it earlier would restart before the import is complete.
            DranoRelApp.restart();
        }

        /**
         * 設定のインポート(テナントコードとアカウント情報)
         */
        public static void importSettings(
                String tenantcode1,
                String priLUserName, String priLPasswd, String priLServer,
                String priGUserName, String priGPasswd, String priGServer,
                String tenantcode2,
                String secLUserName, String secLPasswd, String secLServer,
                String secGUserName, String secGPasswd, String secGServer,
                String tenantcode3,
                String infoUserName, String infoPasswd, String infoServer) {

            // Tenant codes go to slots 1, 3 and 5, and a null code is stored as "", so any earlier
            // value is cleared rather than kept.
            MotSettings.Phone.setTenantCode(1, tenantcode1 == null ? "" : tenantcode1);
            MotSettings.Phone.setTenantCode(3, tenantcode2 == null ? "" : tenantcode2);
            MotSettings.Phone.setTenantCode(5, tenantcode3 == null ? "" : tenantcode3);

            // The index i passed to setAccountEnable and setAccountData is the constant's position
            // in AccountType.values(), counted from 0, not the 1-to-4 slot numbers used for
            // protocols in importSettings(Intent).
            MotSettings.Phone.AccountType[] accountTypes = MotSettings.Phone.AccountType.values();
            for (int i=0;i<accountTypes.length;i++) {
                String userName = null;
                String passwd = null;
                String server = null;

                MotSettings.Phone.AccountType accountType = accountTypes[i];
                switch (accountType) {
                    case PRIMARY_L:
                        userName = priLUserName;
                        passwd = priLPasswd;
                        server = priLServer;
                        break;
                    case PRIMARY_G:
                        userName = priGUserName;
                        passwd = priGPasswd;
                        server = priGServer;
                        break;
                    case SECONDARY_L:
                        userName = secLUserName;
                        passwd = secLPasswd;
                        server = secLServer;
                        break;
                    case SECONDARY_G:
                        userName = secGUserName;
                        passwd = secGPasswd;
                        server = secGServer;
                        break;
                    case TRANSCEIVER:
                        userName = infoUserName;
                        passwd = infoPasswd;
                        server = infoServer;
                        break;
                    // Any other AccountType constant is skipped, so its enable flag and data stay
                    // as they were.
                    default:
                        continue;
                }

                // An account is enabled only when user name, password and server are all
                // non-empty; a user name and server with a null password are stored with password
                // "" and the account disabled.
                boolean enable = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(passwd) && !TextUtils.isEmpty(server);
                MotSettings.Phone.setAccountEnable(i, enable);
                // Null values are written as "", so a missing credential overwrites any earlier
                // one instead of leaving it in place.
                MotSettings.Phone.setAccountData(i,
                        userName == null ? "" : userName,
                        passwd == null ? "" : passwd,
                        server == null ? "" : server);
            }
        }
    }

}

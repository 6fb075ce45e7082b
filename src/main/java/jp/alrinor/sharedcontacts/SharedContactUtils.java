/*
 * Fetches the shared contact list from the cloud service or from the PBX, chosen by the
 * shared-contact type setting, and returns a message for the caller to show, or null when there is
 * none. Without a network connection it returns the connection-failed message at once. The cloud
 * path logs in first and, when a login returns user info that is not valid, clears the stored
 * shared contacts. The PBX path registers the SIP engine, waits briefly, then fetches through one
 * active user agent, or, with two agents active, a non-auto request and a fragment given, shows an
 * account choice dialog instead. getPBXContactAsync runs the same fetch for one account index on a
 * background task.
 */
package jp.alrinor.sharedcontacts;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;

import jp.alrinor.Utility;
import jp.alrinor.service.AlriNorIntentService;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.UserAgentProfile;
import jp.dranorel.sipua.ui.Receiver;

import org.json.JSONException;

public class SharedContactUtils {

    /**
     * 内線連絡先更新タイプ
     */
    public enum SyncType {
        /**
         * AUTO never leads to the account choice dialog; MANUAL can when both accounts are active.
         */
        AUTO, MANUAL,
    };

    /**
     * 内線連絡先を取得
     *
     * @param type 同期種別
     */
    public static void syncSharedContact(SyncType type) {

        // With no fragment the account dialog is never shown, and the returned message is dropped.
        syncSharedContact(type, null);
    }

    /**
     * 内線連絡先を取得(複数アカウント対応版)
     *
     * @param type 同期種別
     * @param targetFragment ダイアログ表示時のfragment指定用
     * @return メッセージ
     */
    public static String syncSharedContact(SyncType type, Fragment targetFragment) {

        String result = null;

        if (! NetworkMonitor.hasNetworkConnection()) {
            // ネットワークが無い場合
            result = DranoRelApp.getInstance().getString(R.string.msg_failed_to_connect);

        } else {

            LogUtils.put("CONTACT", "---- syncSharedContact: type=" + MotSettings.SharedContact.getType());

            if (MotSettings.SharedContact.isType(MotSettings.SharedContact.Type.CLOUD)) {

                // Cloudから連絡先取得 ///////////////////////////////////////////////////////////////

                result = syncCloudContact(type);

            } else {

                // PBXから連絡先取得 /////////////////////////////////////////////////////////////////

                result = syncPBXContact(type, targetFragment);
            }
        }

        return result;
    }

    // Cloud連絡先取得
    private static String syncCloudContact(SyncType type) {

        String msg = null;
        Context context = DranoRelApp.getInstance();

        CloudUserInfo userInfo = CloudUtility.loginCheck(context);

        // Only a non-null, valid login goes on to the sync.
        if (userInfo != null && userInfo.isValid()) {

            LogUtils.put("CONTACT", "getSharedContact(CLOUD)[" + type + "] :");

            msg = CloudUtility.syncSharedContacts(type, userInfo);

        } else {

            // A null userInfo leaves stored contacts alone and gives the generic auth-failed text;
            // a non-null invalid one clears them and uses its own error message when that is not
            // empty.
            if (userInfo != null) {
                LogUtils.put("CONTACT", "********** Cloud Auth failed. (clear SharedContacts)");

                AlriNorIntentService.clearSharedContacts();

                msg = userInfo.getErrorMsg();
            }

            if (TextUtils.isEmpty(msg)) {
                msg = context.getString(R.string.msg_auth_failed);
            }
        }

        return msg;
    }

    // PBX連絡先取得
    private static String syncPBXContact(SyncType type, Fragment targetFragment) {

        Context context = DranoRelApp.getInstance();

        SipdroidEngine engine = Receiver.engine();
        if (engine == null) {
            // Without an engine nothing is fetched and the caller gets no message.
            return null;
        }

        engine.setNetConn(true);
        engine.register();

        // register後に少し待つ
        try {
            // A fixed 700 ms pause after register, before the active user agents are read; an
            // interrupt only ends it early.
            Thread.sleep(700);

        } catch (InterruptedException ignore) {
        }

        UserAgent uaPrimary = engine.getActivePrimaryUa();
        UserAgent uaSecondary = engine.getActiveSecondaryUa();

        String msg = null;

        // With at most one agent active, that agent is used, or the no-account message is returned
        // when there is none.
        if (uaPrimary == null || uaSecondary == null) {

            if (uaPrimary != null) {
                // プライマリの時
                msg = getPBXContact(type, uaPrimary);

            } else if (uaSecondary != null) {
                // セカンダリの時
                msg = getPBXContact(type, uaSecondary);

            } else {
                // どっちもnullの時
                msg = context.getString(R.string.msg_sip_account_not_exists);
            }

        } else if (type != SyncType.AUTO && targetFragment != null) {

            // Auto以外かつFragmentが存在する場合はアカウント選択ダイアログ
            ArrayList<Integer> uaTypeList = new ArrayList<Integer>(2);

            // Collects the account type index of each agent that has a profile for the dialog; msg
            // stays null on this branch.
            for (UserAgent ua : new UserAgent[] { uaPrimary, uaSecondary }) {

                UserAgentProfile profile = ua != null ? ua.getUaProfile() : null;

                if (profile != null) {
                    uaTypeList.add(profile.getAccountType().getIndex());
                }
            }

            Utility.showSelectAccountDialog(targetFragment, uaTypeList);

        } else {
            // Auto指定か選択ダイアログが表示できなかった時はプライマリから取得
            msg = getPBXContact(type, uaPrimary);
        }

        return msg;
    }

    /**
     * 非同期で内線連絡先を取得する
     *
     * @param syncType 同期種別
     * @param accountIdx アカウントインデックス
     * @param listener リスナー
     * @param context コンテキスト
     */
    public static void getPBXContactAsync(final SyncType syncType, final int accountIdx,
                                          ResultListener<String> listener, Context context) {

        MotAsyncTask<String> task = new MotAsyncTask<String>(new Command<String>() {

            @Override
            public String execute() throws JSONException, IOException {

                SipdroidEngine engine = Receiver.engine();
                // A missing engine gives a null agent, which getPBXContact turns into the
                // no-account message.
                UserAgent ua = engine == null ? null : engine.getUserAgent(accountIdx);

                return getPBXContact(syncType, ua);
            }
        }, listener, context, true);

        task.execute();
    }

    /**
     * 指定のUAで内線連絡先を取得する
     *
     * @param syncType 同期種別
     * @param ua UserAgent
     * @return 処理結果を示すメッセージ
     */
    private static String getPBXContact(final SyncType syncType, UserAgent ua) {

        Context context = DranoRelApp.getInstance();
        UserAgentProfile profile = ua != null ? ua.getUaProfile() : null;

        String msg;

        // An agent without a profile is treated the same as no account.
        if (profile != null) {
            // 連絡先取得
            msg = PbxUtility.getSharedContacts(syncType, ua);

        } else {
            // アカウントが無い場合のエラーメッセージ
            msg = context.getString(R.string.msg_sip_account_not_exists);
        }

        return msg;
    }
}

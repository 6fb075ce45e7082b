/*
 * Routes a launch to the chat account type and screen it needs, and finishes itself once another
 * screen is started. onCreate shows a toast and finishes when the intent is null or both chat
 * functions are disabled. Otherwise it takes the account type from the "cflag" extra, or, for a
 * PDF VIEW/SEND intent, from the stored auth flags, and saves it to chat preferences.
 * getNextActivity then picks the target: push notifications lead to a group profile, a wall or an
 * async group lookup, PDF intents lead to PDFViewerActivity, and anything else falls back to
 * MainMenuActivity. If no account type is chosen, onCreate starts nothing.
 */
package jp.dorleria;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Group;
import jp.dorleria.couchdb.model.User;
import jp.dorleria.management.UsersManagement;
import jp.dorleria.utils.ChatPreferences;
import jp.dorleria.utils.DataUtils;
import jp.dorleria.utils.DorleriaUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.sipua.R;

/**
 * ストレージに保存された認証情報等セッション開始に必要な要素のチェックを行う
 */
public class Authentication extends BaseActivity {
    /**
     * Key of the boolean extra that onCreate sets to true on the intent returned by
     * getNextActivity before starting it.
     */
    public static final String EXTRA_AUTH = "auth";

    private static final String TAG = "Authentication";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // テーマタイトルを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // -1 means no account type was chosen; only a value of 0 or more leads to the preference
        // update and navigation below.
        int accountType = -1;

        // MOT機能は無効か？
        if (intent == null
            || (!PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT)
            && !PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT))) {
            // The app title for the toast is read from the theme's CustomTheme attributes, and the
            // TypedArray is recycled once it has been read.
            TypedArray ta = obtainStyledAttributes(null, R.styleable.CustomTheme);
            String appTitle = ta.getString(126);
            ta.recycle();
            DranoRelApp.showToast(getString(jp.dranorel.R.string.msg_dorleria_is_off, appTitle), Toast.LENGTH_LONG);
            finish();
            return;
        }

        // An explicit "cflag" wins over PDF detection, so a PDF intent that carries "cflag" uses
        // that value as is.
        if (intent.hasExtra("cflag")) {
            // 通常起動
            accountType = intent.getIntExtra("cflag", 0);
        } else if (("android.intent.action.VIEW".equals(intent.getAction()) ||
            "android.intent.action.SEND".equals(intent.getAction())) &&
            "application/pdf".equals(intent.getType())) {
            // 文書閲覧アプリから起動
            ChatPreferences pref = DranoRelApp.getChatPreferences();
            // Example: CHAT is enabled but neither SMS nor PBX auth succeeded, while CLOUD_CHAT is
            // enabled and cloud auth succeeded, so the type becomes 1; every other combination
            // gives 0.
            boolean enableChat = PackageUtils.isFunctionEnabled(PackageUtils.Function.CHAT) &&
                (pref.getSmsAuthSuccess() || pref.getPbxAuthSuccess());
            boolean enableCloudChat = PackageUtils.isFunctionEnabled(PackageUtils.Function.CLOUD_CHAT) && pref.getCloudAuthSuccess();

            //文書閲覧用はCHAT優先
            if(!enableChat && enableCloudChat){
                accountType = 1;
            }else{
                accountType = 0;
            }
        }

        if (accountType >= 0) {
            // The active account type is stored before routing, so getNextActivity and the next
            // screen see the same account.
            DranoRelApp.getChatPreferences().setActiveAccountType(accountType);
            Intent nextIntent = getNextActivity(accountType, intent);
            // A null result comes only from the async group path; this activity then stays open
            // until that callback finishes it or opens the group wall.
            if (nextIntent != null) {
                // 認証が必要な画面に遷移する場合はtrueを格納した"auth"を渡す
                // これを受け取ったActivityは同じActivityを重ねて起動しない様処理する
                nextIntent.putExtra(EXTRA_AUTH, true);
                startActivity(nextIntent);
                finish();
            }
        }
    }

    private Intent getNextActivity(final int accType, Intent intent) {
        Intent nextIntent = null;

        // intentがpush通知の場合はwallなど通知のActivityを起動する
        // それ以外の場合は通常のMainMenuActivityを起動する。
        if (intent != null) {
            if (intent.getBooleanExtra("push_intent", false)) {
                String targetType = intent.getStringExtra("messageTargetType");
                String accion = intent.getStringExtra("action");

                if ("user".equals(targetType) ||
                    "group".equals(targetType)) {
                    // The notification counter key is groupId when it is non-empty, otherwise
                    // fromUser; a direct message without groupId clears the sender's counter.
                    String clearCounterId = !TextUtils.isEmpty(intent.getStringExtra("groupId")) ?
                        intent.getStringExtra("groupId") :
                        intent.getStringExtra("fromUser");
                    DorleriaUtils.clearNotificationCounter(clearCounterId);

                    // These membership actions go to the group profile whether targetType is
                    // "user" or "group", before any user/group split.
                    if ("invite".equals(accion) ||
                        "inviteCancel".equals(accion) ||
                        "unInvite".equals(accion) ||
                        "subscribe".equals(accion) ||
                        "unSubscribe".equals(accion) ||
                        "dismissal".equals(accion)) {
                        User loginUser;
                        Class<?> cls = null;
                        // Invite and subscribe always open the profile; the other four do so only
                        // when the sender is not this account's login user, otherwise cls stays
                        // null and the MainMenu fallback applies.
                        switch (accion) {
                            case "invite":
                            case "subscribe":
                                // ユーザがグループ招待を受けた場合はグループプロフィールを開く
                                cls = GroupProfileActivity.class;
                                break;
                            default:
                                // 送信者が自分以外の場合はグループプロフィールを開く
                                loginUser = DranoRelApp.getUsersManagement().getLoginUser(accType);
                                if (!intent.getStringExtra("fromUser").equals(loginUser.getId())) {
                                    cls = GroupProfileActivity.class;
                                }
                                break;
                        }
                        if (cls != null) {
                            nextIntent = new Intent(this, cls);
                            nextIntent.putExtra("to_group_id", intent.getStringExtra("groupId"));
                        }
                    } else if ("user".equals(targetType)) {
                        UsersManagement usersManagement = DranoRelApp.getUsersManagement();
                        // ログインアカウントの接触者以外はダイレクトトークできない
                        String userId = intent.getStringExtra("fromUser");
                        if (usersManagement.getLoginUser(accType).hasUserInContacts(userId)) {
                            // ログインアカウントの接触者の場合
                            nextIntent = intent;
                            nextIntent.setClass(this, WallActivity.class);
                        } else {
                            // 接触者以外の場合は直接ウォールで開けないのでメインメニューを開き
                            // 選択済ユーザとして設定
                            nextIntent = new Intent(this, MainMenuActivity.class);
                            nextIntent.putExtra("acquaintance_flag", true);
                            nextIntent.putExtra("acquaintance_user_id", userId);
                        }


                    } else { // groupの場合
                        // 参加しているかはAsyncでDBから取り出す
                        DataUtils.getCachedGroupByIdAsync(accType, intent.getStringExtra("groupId"), new ResultListener<Group>() {
                            @Override
                            public void onResultsSucceded(Group group) {
                                if (group != null && !group.isDeleted()) {
                                    DorleriaUtils.openGroupWall(Authentication.this, accType, group, true);
                                } else {
                                    finish();
                                }
                            }

                            @Override
                            public void onResultsFail() {
                                finish();
                            }
                        }, this, false);
                        return null;
                    }
                }
            } else if (("android.intent.action.VIEW".equals(intent.getAction()) ||
                "android.intent.action.SEND".equals(intent.getAction())) &&
                "application/pdf".equals(intent.getType())) {
                // PDFファイル送信の場合
                nextIntent = intent;
                nextIntent.setClass(this, PDFViewerActivity.class);
                // The display mode is sent as an ordinal, so the receiver must map it back by
                // position in DispMode.
                nextIntent.putExtra("dispMode", PDFViewerActivity.DispMode.SEND_FAX.ordinal());
            }
        }

        // Intentが無い場合、又は処理できない
        // IntentActionが存在した場合はMainMenuを起動
        if (nextIntent == null) {
            nextIntent = new Intent(this, MainMenuActivity.class);
        }

        return nextIntent;
    }
}

/*
 * Holds the reply of a member ID check, filled by Gson from JSON whose keys are given by each
 * @SerializedName. The class has no setters, so its values come only from deserialization and are
 * read back through the getters. A key missing from the JSON leaves its field at the Java default
 * (false, 0 or null).
 */
package jp.melrinor.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberInfo {
    //メンバーIDチェックの結果判定：True:有効 False:無効（エラー）
    @Expose
    @SerializedName("result")
    private boolean mIsValid;

    //エラーメッセージ
    @Expose
    @SerializedName("message")
    private String mMessage;

    //ユーザーID
    @Expose
    @SerializedName("client_id")
    private String mUserId;

    //ユーザー名
    @Expose
    @SerializedName("client_name")
    private String mUserName;

    //ユーザーのチャットアカウント解錠コード
    @Expose
    @SerializedName("client_pwd")
    private String mUnlockCode;

    //認証タイプ
    @Expose
    @SerializedName("contract_auth_type_id")
    private int mAuthType;

    //チャットクライアント（アカウント）ID
    @Expose
    @SerializedName("cont_client_cd")
    private String mChatClientCode;

    //Chat Server接続用のアドレス
    @Expose
    @SerializedName("chat_server_addr")
    private String mChatServerAddr;

    //Web版予約チェックのURL
    @Expose
    @SerializedName("user_web_url")
    private String mUserWebUrl;

    /*
    ==============================
      Getter Methods
    ==============================
     */

    public boolean isValid() {
        // Returns the JSON "result" flag; when it is false, getErrorMsg carries the reason. A
        // reply lacking "result" reads as false.
        return mIsValid;
    }

    //エラーメッセージ
    public String getErrorMsg() {
        return mMessage;
    }

    //ユーザーID
    public String getUserId() {
        return mUserId;
    }

    //ユーザー名
    public String getUserName() {
        return mUserName;
    }

    //解錠コード
    public String getUnlockCode() {
        return mUnlockCode;
    }

    //Auth Type
    public int getAuthType() {
        return mAuthType;
    }

    //Chat Client ID (チャットサーバに接続するときに用いるIDです）
    public String getChatClientId() {
        // Backed by the "cont_client_cd" key, not by "client_id", which getUserId returns.
        return mChatClientCode;
    }

    //Chatサーバのアドレス
    public String getChatServerAddr() {
        return mChatServerAddr;
    }

    //予約チェックのURL
    public String getUserWebUrl() {
        return mUserWebUrl;
    }
}

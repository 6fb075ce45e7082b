/*
 * Wraps an account's type and name together with a display label that the constructor resolves
 * from string resources, and decides which account types are usable. The constructor calls
 * isValidAccount first, so only accepted types reach the type-specific labels and every other type
 * gets the no-account label. ACCOUNT_TYPE_LOCAL and ACCOUNT_TYPE_SIM are fetched from PhoneUtils
 * when the class loads, and isValidAccount checks them for null before comparing. getAccountIcon
 * works on its own and maps only the Gmail type to a drawable.
 */
package jp.alrinor.data;

import android.accounts.Account;
import android.content.Context;

import java.io.Serializable;

import jp.alrinor.PhoneUtils;
import jp.dranorel.R;

/**
 * アカウント情報格納クラス
 *
 */
public class AccountData implements Serializable {
    private static final long serialVersionUID = -3097680518852339606L;

    /** アカウントタイプ: Gmail */
    public static final String ACCOUNT_TYPE_GMAIL
            = "com.google";
    /** アカウントタイプ: Docomoクラウド */
    private static final String ACCOUNT_TYPE_DOCOMO
            = "com.android.nttdocomo";
    /** アカウントタイプ：Skype */
    public static final String ACCOUNT_TYPE_SKYPE = "com.skype.contacts.sync";
    /** アカウントタイプ: 端末 */
    public static final String ACCOUNT_TYPE_LOCAL = PhoneUtils.getAccountType_Local();
    /** アカウントタイプ: SIM */
    public static final String ACCOUNT_TYPE_SIM = PhoneUtils.getAccountType_SIM();


    private final String type;
    private final String name;
    private final String displayName;

    /**
     * アカウントに対応したアイコンを取得します
     * @param type アカウントタイプ
     * @return アイコンResource、または0（対応アイコン無し）
     */
    public static int getAccountIcon(String type) {
        // The constant is the receiver, so a null type returns 0 instead of throwing.
        if (ACCOUNT_TYPE_GMAIL.equals(type)) {
            return R.drawable.icon_google;
        }
        return 0; // 対応アイコン無し
    }

    /**
     * アカウント情報からアカウントオブジェクトを生成します
     * @param context
     * @param account アカウント情報
     */
    public AccountData(final Context context, final Account account) {
        // account must not be null; its type and name fields are passed on unchanged.
        this(context, account.type, account.name);
    }

    /**
     * アカウント情報からアカウントオブジェクトを生成します
     * @param context
     * @param type アカウントタイプ
     * @param name アカウント名
     */
    public AccountData(final Context context, final String type, final String name) {
        this.type = type;
        this.name = name;

        // Only Gmail, Docomo, local and SIM types pass this check.
        if (isValidAccount(type, name)) {
            if (type == null) {
                displayName = context.getString(R.string.acc_name_noaccount);
            } else if (type.equals(ACCOUNT_TYPE_GMAIL)) {
                displayName = context.getString(R.string.account_name_gmail, name);
            } else if (type.equals(ACCOUNT_TYPE_SKYPE)) {
            	displayName = context.getString(R.string.account_name_skype, name);
            } else if (type.equals(ACCOUNT_TYPE_LOCAL)) {
                displayName = context.getString(R.string.account_name_local_contacts);
            } else if (type.equals(ACCOUNT_TYPE_SIM)) {
                displayName = context.getString(R.string.account_name_sim);
            } else {
                // A Docomo account passes the validity check but matches none of the branches
                // above, so its raw account name is shown, for example the address itself.
                displayName = name; // 未対応
            }
        } else {
            // Types rejected by isValidAccount, such as null or Skype, all show the no-account
            // label.
            displayName = context.getString(R.string.acc_name_noaccount);
        }
    }

    /**
     * 対象アカウントが、利用設定可能アカウントか判定します
     * @return true: 利用可能、false: 利用不可能
     */
    public static boolean isValidAccount(final String type, final String name) {
        // Each comparison has a constant as its receiver, so a null type yields false rather than
        // an exception. The local and SIM constants are null-checked because they are computed at
        // run time.
        return (ACCOUNT_TYPE_GMAIL.equals(type)
                || ACCOUNT_TYPE_DOCOMO.equals(type)
                || (ACCOUNT_TYPE_LOCAL != null && ACCOUNT_TYPE_LOCAL.equals(type))
                || (ACCOUNT_TYPE_SIM != null && ACCOUNT_TYPE_SIM.equals(type)));
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        // Starts with Object's class-and-hash text, so two accounts with equal fields still print
        // differently.
        return super.toString() + "[" + displayName + "/" + type + "]";
    }
}

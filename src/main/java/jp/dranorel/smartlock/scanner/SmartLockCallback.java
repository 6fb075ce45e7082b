/*
 * Base for DoorConciergeCallback implementations that adds two things: turning numeric unlock
 * result codes into localized message strings, and holding the number of the door being handled.
 * The code table is a static SparseIntArray, filled once when the class loads and only read
 * afterwards, so every instance shares it. The door number is per-instance state, set and read
 * through setDoorNo and getDoorNo.
 */
package jp.dranorel.smartlock.scanner;

import android.util.SparseIntArray;

import jp.co.quaralia.dc_library.DoorConciergeCallback;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

public abstract class SmartLockCallback implements DoorConciergeCallback {

    /**
     * Maps a result code to a string resource id. Keys are appended in ascending order, which is
     * the cheap path for SparseIntArray.append. Apart from 0, all keys lie between 1529090 and
     * 1529343.
     */
    private static final SparseIntArray UNLOCK_RESULT_MSG = new SparseIntArray();

    /**
     * Null until setDoorNo is called.
     */
    private String mDoorNo;

    // CHECKSTYLE:OFF
    static {
        // code (dec)    result (hex)   description
        // 0:          0x00000000       成功
        UNLOCK_RESULT_MSG.append(0,
                R.string.smartlock_result_success);
        // 1529090:    0x00175502       アドレス不正
        UNLOCK_RESULT_MSG.append(1529090,
                R.string.smartlock_result_err_address_not_suitable);
        // 1529091:    0x00175503       シリアル不正（シリアルが長すぎる）
        UNLOCK_RESULT_MSG.append(1529091,
                R.string.smartlock_result_err_serial_not_suitable);
        // 1529092:    0x00175504       パスワード不正
        UNLOCK_RESULT_MSG.append(1529092,
                R.string.smartlock_result_err_passcode_not_suitable);
        // 1529095:    0x00175507       接続失敗
        UNLOCK_RESULT_MSG.append(1529095,
                R.string.smartlock_result_err_connect_failed);
        // 1529096:    0x00175508       サービス一致せず
        UNLOCK_RESULT_MSG.append(1529096,
                R.string.smartlock_result_err_service_not_found);
        // 1529099:    0x0017550B       スマートロック無応答
        UNLOCK_RESULT_MSG.append(1529099,
                R.string.smartlock_result_err_no_response_lock);
        // 1529100:    0x0017550C       ライブラリ無応答
        UNLOCK_RESULT_MSG.append(1529100,
                R.string.smartlock_result_err_no_response_library);
        // 1529101:    0x0017550D       ライブラリエラー
        UNLOCK_RESULT_MSG.append(1529101,
                R.string.smartlock_result_err_library_error);
        // 1529102:    0x0017550E       認証失敗
        UNLOCK_RESULT_MSG.append(1529102,
                R.string.smartlock_result_err_authentication_failed);

        // System Error Code
        // 1529154:    0x00175542       システムエラー：Android システムコール： discoverService 呼び出し失敗（サービス特定失敗）
        UNLOCK_RESULT_MSG.append(1529154,
                R.string.smartlock_result_err_system_discover_service);
        // 1529156:    0x00175544       システムエラー：Android システムコール： 通知設定 失敗
        UNLOCK_RESULT_MSG.append(1529156,
                R.string.smartlock_result_err_system_update_notify);

        // スマートキーロックのエラーコード
        // 1529217:    0x00175581       無効な ID が指定された
        UNLOCK_RESULT_MSG.append(1529217,
                R.string.smartlock_result_err_lock_invalid_serial);
        // 1529218:    0x00175582       無効なパスワードが指定された
        UNLOCK_RESULT_MSG.append(1529218,
                R.string.smartlock_result_err_lock_invalid_password);
        // 1529219:    0x00175583       無効なコントローラが指定された
        UNLOCK_RESULT_MSG.append(1529219,
                R.string.smartlock_result_err_lock_invalid_controller);
        // 1529220:    0x00175584       スマートロックの内部エラー
        UNLOCK_RESULT_MSG.append(1529220,
                R.string.smartlock_result_err_lock_internal_error);
        // 1529221:    0x00175585       解錠不能
        UNLOCK_RESULT_MSG.append(1529221,
                R.string.smartlock_result_err_lock_unable_unlock);

        // 1529262:    0x001755AE       対象のスマートロックの型番が異なる
        UNLOCK_RESULT_MSG.append(1529262,
                R.string.smartlock_result_err_unsupported_lock);
        // other error codes
        // 1529343:    0x001755FF       動作中
        UNLOCK_RESULT_MSG.append(1529343,
                R.string.smartlock_result_err_in_progress);
    }
    // CHECKSTYLE:ON

    /**
     * 解錠結果コードを既定のメッセージ文字列に変換する。
     * @param code  解錠結果コード
     * @return  解錠結果文字列
     */
    public String code2String(int code) {
        int msgResId;
        // indexOfKey is checked first because SparseIntArray.get returns 0 for a missing key, and
        // 0 is no valid resource id. For example, 1529092 maps to the passcode message, while
        // 1529093 is not in the table and falls back to R.string.unknown.
        if (UNLOCK_RESULT_MSG.indexOfKey(code) >= 0) {
            msgResId = UNLOCK_RESULT_MSG.get(code);
        } else {
            msgResId = R.string.unknown;
        }
        // Resolves the text through the application singleton, so DranoRelApp must already be
        // initialized when this runs.
        return DranoRelApp.getInstance().getString(msgResId);
    }

    /**
     * 処理対象の扉番号を設定する
     * @param doorNo 扉番号
     */
    public void setDoorNo(String doorNo) {
        mDoorNo = doorNo;
    }

    /**
     * 設定された処理対象扉番号を取得する。
     * @return 扉番号
     */
    public String getDoorNo() {
        return mDoorNo;
    }
}

/*
 * Groups two QR helpers. QrAttendance posts attendance QR data with the same key renaming and
 * result building as QrAttendanceUtils. AdmissionTimeclock handles visitor QR data:
 * parseReservedVisitorData pulls a reserve code and an encrypted payload out of name=value pairs,
 * derives the key text from the reserve code, decrypts it with decryptData and splits the text
 * into e-mail, name and extension number. encryptData instead encrypts with a freshly generated
 * 8-character code and returns that code for later decryption. Both directions derive a 24-byte
 * DESede key and an 8-byte IV through truncateHash with the settings in Const.AdmissionTimeclock,
 * so they must stay in step.
 */
package jp.raldatec.facilityreserve;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.dranorel.HttpConnUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.Command;
import jp.dranorel.asynctask.MotAsyncTask;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.management.CipherUtils;
import jp.raldatec.admissiontimeclock.data.ReservedVisitorInfo;
import jp.raldatec.facilityreserve.data.QrAttendanceResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * qrコード読み取り結果の処理補助クラス
 */
public class QrReaderUtils {

    /**
     * qr打刻クラウド接続補助
     */
    public static class QrAttendance {

        /**
         * 指定したurlおよびパラメータ群に対し、qr情報をポストする
         *
         * @param url      urlqr打刻APIを呼び出すためのurl
         * @param params   パラメータ群qr情報
         * @param listener qr打刻APIをを呼び出しする処理のリスナ
         * @param context  コンテキスト
         * @param isShow   プログレスバーの表示有無
         * @param resId    プログレスバーに表示するメッセージ
         */
        public static void sendAttendanceInfoAsync(final String url, final Map<String, String> params,
                                                   ResultListener<QrAttendanceResult> listener, Context context,
                                                   boolean isShow, int resId) {
            // The request and result handling match QrAttendanceUtils; a change to one copy must
            // be made in the other to keep the two consistent.
            MotAsyncTask<QrAttendanceResult> task = new MotAsyncTask<QrAttendanceResult>(new Command<QrAttendanceResult>() {
                @Override
                public QrAttendanceResult execute() throws JSONException, IOException {
                    return sendAttendanceInfo(url, params);
                }
            }, listener, context, isShow);
            if (resId > 0) {
                task.setProgressMessage(DranoRelApp.getInstance().getString(resId));
            }
            task.execute();
        }

        /**
         * 指定したurlおよびパラメータ群に対し、qr情報をポストする
         *
         * @param url    urlqr打刻APIを呼び出すためのurl
         * @param params パラメータ群qr情報
         */
        private static QrAttendanceResult sendAttendanceInfo(String url, Map<String, String> params) {
            Context context = DranoRelApp.getInstance();
            QrAttendanceResult resInfo = null;

            Map<String, String> qrParams = new HashMap<String, String>();
            // Input keys cid and token are renamed to ContClientCd and token; a missing input key
            // is sent with a null value.
            qrParams.put(ApiParams.PARAM_CUSTOMER_CODE, params.get(QrParams.PARAMS_CUSTOMER_CODE));
            qrParams.put(ApiParams.PARAM_TOKEN, params.get(QrParams.PARAMS_TOKEN));
            // API呼び出し
            HttpURLConnection urlConn = HttpConnUtils.sendPostRequest(url,
                    "application/json", qrParams);
            // A null connection yields the connection-timeout message, an empty body or a parse
            // failure the stamping-failure message.
            if (urlConn != null) {
                String response = HttpConnUtils.getHttpResponse(urlConn);
                if (!TextUtils.isEmpty(response)) {
                    try {
                        // 打刻APIのレスポンスから情報を取得
                        Gson gson = new Gson();
                        resInfo = gson.fromJson(response, QrAttendanceResult.class);
                        JSONObject result = new JSONObject(response);
                        if (result.has(Const.Response.QrAttendance.ERROR_MSG)) {
                            JSONArray errors = result.getJSONArray(Const.Response.QrAttendance.ERROR_MSG);
                            StringBuilder errmsg = new StringBuilder();
                            // errmsg entries are joined with newlines, e.g. ["A","B"] becomes
                            // "A\nB", and set as the error message of the mapped result.
                            for (int i = 0; i < errors.length(); i++) {
                                if (errmsg.length() > 0) {
                                    errmsg.append("\n");
                                }
                                errmsg.append(errors.get(i));
                            }
                            resInfo.setErrorMessage(errmsg.toString());
                        }
                    } catch (Exception e) {
                        LogUtils.put("", "sendAttendanceInfo failed: " + e + "\nresponse=" + response);
                        String failemsg = context.getString(R.string.facilityReserve_msg_attendance_stamp_failed);
                        resInfo = new QrAttendanceResult(false, failemsg);
                    }
                } else {
                    resInfo = new QrAttendanceResult(false, context.getString(R.string.facilityReserve_msg_attendance_stamp_failed));
                }
            } else {
                // ネットワークエラーが発生した場合
                resInfo = new QrAttendanceResult(false, context.getString(R.string.msg_connection_timeout));
            }
            return resInfo;
        }

        private static class QrParams {
            public static final String PARAMS_CUSTOMER_CODE = "cid";
            public static final String PARAMS_TOKEN = "token";
        }

        private static class ApiParams {
            private static final String PARAM_CUSTOMER_CODE = "ContClientCd";
            private static final String PARAM_TOKEN = "token";
        }
    }

    /**
     * 入退管理用qrデータの暗号化・復号
     */
    public static class AdmissionTimeclock {

        /**
         * 予約済みの来訪者情報を復号する
         *
         * @param data 入退記録用のqrコード
         * @return 予約済み来訪者情報
         */
        public static ReservedVisitorInfo parseReservedVisitorData(String data) {
            // Returned even on failure, so the caller gets an object with no fields set, not null,
            // when the QR text lacks either parameter or decryption yields nothing.
            ReservedVisitorInfo visitorInfo = new ReservedVisitorInfo();

            // data must not be null, since split is called on it directly; pairs are separated by
            // '&' and a name from its value by '='.
            String[] params = data.split("&");
            String reserveCd = null;
            String encodeDate = null;
            for (String param : params) {
                String[] paramInfos = param.split("=");
                // A part without '=' or with an empty name is skipped; if a name repeats, the
                // later value wins.
                if (paramInfos.length > 1 && !TextUtils.isEmpty(paramInfos[0])) {
                    switch (paramInfos[0]) {
                        case Const.AdmissionTimeclock.KEY:
                            // 予約コード
                            reserveCd = paramInfos[1];
                            break;
                        case Const.AdmissionTimeclock.DATA:
                            // 暗号化された来訪者情報
                            encodeDate = paramInfos[1];
                            break;
                    }
                }
            }
            if (!TextUtils.isEmpty(reserveCd) && !TextUtils.isEmpty(encodeDate)) {
                // 予約コードから共通鍵を生成します
                StringBuilder sb = new StringBuilder();
                // The key text is the reserve code, eight '0' characters and the reserve code
                // again, e.g. "R1" gives "R100000000R1"; decryptData hashes it into the DESede
                // key.
                sb.append(reserveCd).append("00000000").append(reserveCd);
                String key = sb.toString();

                String decryptData = null;
                // 来訪者情報を復号する
                decryptData = decryptData(encodeDate, key);
                // A null or empty decryption result, as after a cipher failure that decryptData
                // logged, leaves every field unset, the reserve code included.
                if (!TextUtils.isEmpty(decryptData)) {
                    // Fields are separated by "@@@" in the order e-mail, name, extension number;
                    // e.g. "x@@@y" sets e-mail x and name y and leaves the extension unset.
                    String[] visitorData = decryptData.split("@@@");
                    if (visitorData.length > 0) {
                        visitorInfo.setEmail(visitorData[0]);
                    }
                    if (visitorData.length > 1) {
                        visitorInfo.setName(visitorData[1]);
                    }
                    if (visitorData.length > 2) {
                        visitorInfo.setExtNum(visitorData[2]);
                    }
                    visitorInfo.setReserveCd(reserveCd); // 以降使用のため、予約コードも合わせて設定する
                }
            } else {
                // Either logged value may be null here, depending on which parameter was missing
                // or empty.
                LogUtils.put(null, "parseReservedVisitorData failed: key=" + reserveCd + ", data=" + encodeDate);
            }
            return visitorInfo;
        }

        /**
         * 指定したデータを暗号化する
         *
         * @param data 暗号化するデータ
         * @return 暗号化済みデータ0 = 暗号化データ、1 = 暗号化に使用される鍵（復号化時に必要）
         */
        public static Pair<String, String> encryptData(String data) {
            // 認証コードを生成
            String key = createCommonKey(8);
            // 生成した認証コードからセキュリティキーを作成します
            byte[] secKey = truncateHash(key, 24, Const.AdmissionTimeclock.CHAR_CODE);
            // ベクタ生成
            byte[] ivBytes = truncateHash(Const.AdmissionTimeclock.IV_KEY, 8, Const.AdmissionTimeclock.CHAR_CODE);
            // Stays null when CipherUtils throws, so the pair can hold a null ciphertext next to a
            // valid key; truncateHash runs before the try, so its IllegalArgumentException reaches
            // the caller.
            String encryptedData = null;
            try {
                encryptedData = CipherUtils.encrypt(data, Const.AdmissionTimeclock.ALGORITHM,
                        Const.AdmissionTimeclock.BLOCK_ALGORITHM, Const.AdmissionTimeclock.PADDING,
                        secKey, ivBytes, Const.AdmissionTimeclock.CHAR_CODE);
            } catch (Exception e) {
                LogUtils.put(null, "encrypt data failed: " + e + "\ndata=" + data);
            }
            return new Pair<String, String>(encryptedData, key); // 暗号化データと、復号化時に必要な鍵を返す
        }

        /**
         * 指定したデータに対し複合を行う
         *
         * @param data 復号化前のデータ
         * @param code 認証コード
         * @return 復号化済みデータ
         */
        public static String decryptData(String data, String code) {
            // 暗号化と同様のアルゴリズムで復号する。ただし、認証コードはqr情報から取得、ベクタは同様に生成する
            byte[] secKey = truncateHash(code, 24, Const.AdmissionTimeclock.CHAR_CODE);
            // The IV comes from the same constant as in encryptData, so data encrypted there
            // decrypts here when the pair's second element is passed as code.
            byte[] ivBytes = truncateHash(Const.AdmissionTimeclock.IV_KEY, 8, Const.AdmissionTimeclock.CHAR_CODE);
            // Returned as null when decryption throws; the failure is only logged.
            String decryptData = null;
            try {
                decryptData = CipherUtils.decrypt(data, Const.AdmissionTimeclock.ALGORITHM,
                        Const.AdmissionTimeclock.BLOCK_ALGORITHM, Const.AdmissionTimeclock.PADDING,
                        secKey, ivBytes, Const.AdmissionTimeclock.CHAR_CODE);
            } catch (Exception e) {
                LogUtils.put(null, "decrypt data failed: " + e + "\ndata=" + data);
            }
            return decryptData;
        }

        /**
         * 指定したバイトを上位から指定した数だけコピーし返す
         *
         * @param source 原文
         * @param byteForCode 上位から取得するバイト数
         * @return 指定したバイト数から生成したハッシュ値
         */
        private static byte[] truncateHash(String source, int byteForCode, String codeCharset) {
            String algorithm = "SHA-1";
            byte[] digest = null;
            try {
                // source is encoded with the given charset, UTF-16LE for both callers, so the same
                // text in another charset would hash to a different key.
                byte[] bytes = source.getBytes(codeCharset);
                MessageDigest md = MessageDigest.getInstance(algorithm);
                md.update(bytes);
                digest = md.digest();
                // SHA-1 yields 20 bytes; Arrays.copyOf keeps the first byteForCode bytes and pads
                // with zero bytes when longer, so 24 gives the 20 digest bytes plus 4 zero bytes
                // and 8 gives the first 8 digest bytes.
                digest = Arrays.copyOf(digest, byteForCode);
            } catch (Exception e) {
                // Any failure, such as an unknown charset or a missing digest algorithm, is logged
                // and rethrown unchecked, so it escapes encryptData and decryptData.
                LogUtils.put("", "truncateHash() error: " + e);
                throw new IllegalArgumentException("create Digest[" + algorithm + "] error: " + e);
            }
            return digest;
        }

        /**
         * 共通鍵となる認証コードを生成する
         *
         * @param length 生成する認証コードの長さ
         * @return 認証コード
         */
        private static String createCommonKey(int length) {
            // 62 characters; each position is drawn independently with SecureRandom.nextInt(62),
            // so an 8-character code has 62^8 possible values.
            String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            Random rnd = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(base.charAt(rnd.nextInt(base.length())));
            }
            return sb.toString();
        }
    }
}

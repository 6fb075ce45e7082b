/*
 * Computes lowercase hex digests of strings with MessageDigest: the public wrappers pass an Encode
 * constant to one shared helper, which gets the algorithm name from it and left-pads the hex to
 * that constant's fixed length. Null or empty input, or an unavailable algorithm, gives "".
 */
package jp.dranorel;

import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ用クラス
 */
public class HashEncodeUtils {

    /** ハッシュの種類 */
    public enum Encode {
        MD5(32),
        SHA_1(40),
        SHA_256(64),
        SHA_384(96),
        SHA_512(128);

        private int hashLength;
        Encode(int hashLength) {
            this.hashLength = hashLength;
        }

        /** ハッシュアルゴリズム名を取得 */
        public String getAlgorithm() {
            // Underscores become hyphens, so SHA_256 gives "SHA-256", the name MessageDigest
            // expects; MD5 is unchanged.
            return this.name().replaceAll("_", "-");
        }

        /** アルゴリズムによって変化するハッシュの想定文字数を取得 */
        public int getHashLength() {
            return hashLength;
        }
    }

    /** 文字列をMD5でハッシュ化 */
    public static String md5Hex(String text) {

        return getHashStr(text, Encode.MD5);
    }

    /** 文字列をsha256でハッシュ化 */
    public static String sha256Hex(String text) {

        return getHashStr(text, Encode.SHA_256);
    }

    /** 文字列を指定したタイプでハッシュ化する */
    private static String getHashStr(String text, Encode encode) {
        if (TextUtils.isEmpty(text)) return "";

        try {
            //ハッシュ生成処理
            MessageDigest digest = MessageDigest.getInstance(encode.getAlgorithm());
            digest.reset();
            // Bytes come from the platform default charset.
            digest.update(text.getBytes());
            byte[] byteData = digest.digest();

            // Signum 1 reads the digest as a non-negative number, but toString(16) drops leading
            // zeros, so a digest starting with byte 0x0a yields "a..." one character short.
            String result = (new BigInteger(1, byteData)).toString(16);

            StringBuilder resultBuilder = new StringBuilder(result);

            // Each digest byte is two hex digits; MD5's 16 bytes give 32, so a 31-character result
            // gets one '0' inserted in front.
            int lengthGap = encode.getHashLength() - result.length();

            for (int i = 0; i < lengthGap; i++) {
                resultBuilder.insert(0, '0');
            }

            return resultBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            // The failure is only printed, and the method then returns "".
            e.printStackTrace();
        }

        return "";
    }
}

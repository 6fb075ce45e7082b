/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, passing fixed key and IV
 * constants as UTF-8 bytes to CipherUtils. Both directions must use these same constants to
 * round-trip. Either one logs and returns null when CipherUtils throws.
 */
package jp.mivero;

import jp.dranorel.LogUtils;
import jp.dranorel.management.CipherUtils;

public class MotHGUtils {

	public static class Encrypt {
		public static final String KEY  = "YOUR_AES_KEY_16B";
		public static final String IV  = "YOUR_AES_IV_16BY";
		public static final String CHAR_CODE 		= "UTF-8";
		public static final String ALGORITHM 		= "AES";
		public static final String PADDING 		= "PKCS5Padding";
		public static final String BLOCK_ALGORITHM = "CBC";

		public static String encrypt(String text)
		{
			String crypted = null;
			try {
				crypted = CipherUtils.encrypt(text, ALGORITHM, BLOCK_ALGORITHM, PADDING,
						KEY.getBytes(CHAR_CODE), IV.getBytes(CHAR_CODE), CHAR_CODE);

			} catch (Exception e) {
				LogUtils.put(null, "encrypt error: " + e);
			}
			return crypted;
		}

		public static String decrypt(String crypted)
		{
			String text = null;
			try {
				text = CipherUtils.decrypt(crypted, ALGORITHM, BLOCK_ALGORITHM, PADDING,
						KEY.getBytes(CHAR_CODE), IV.getBytes(CHAR_CODE), CHAR_CODE);

			} catch (Exception e) {
				LogUtils.put(null, "decrypt error: " + e);
			}
			return text;
		}

	}

}

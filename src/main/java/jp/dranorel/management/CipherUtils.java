/*
 * Static helpers that encrypt a string to Base64 text and decrypt Base64 text back to a string
 * with a JCA Cipher. Each operation has two forms: one takes raw key bytes and wraps them in a
 * SecretKeySpec under the algorithm name, and one takes a ready SecretKey. The transformation
 * comes from the algorithm, mode and padding, and a null IV means the cipher is set up without
 * parameters. An empty algorithm makes every method return an empty string without touching the
 * cipher.
 */
package jp.dranorel.management;

import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtils {

  public static String encrypt(String plainText, String algo, String mode, String padding, byte[] key, byte[] iv, String charset) throws Exception {
    IvParameterSpec ivParameterSpec = null;
    // The IV is optional; when it is null, the cipher is initialized with the key alone.
    if (iv != null) {
      ivParameterSpec = new IvParameterSpec(iv);
    }

    String transformation = getTransformation(algo, mode, padding);
    // This happens only when algo is null or empty.
    if (transformation == null) {
      return "";
    }
    // The key bytes are used as they are, so their length must suit the algorithm or init throws.
    SecretKeySpec secretKey = new SecretKeySpec(key, algo);
    Cipher cipher = Cipher.getInstance(transformation);
    if (ivParameterSpec != null) {
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }
    // The charset decides how the text becomes bytes, so decrypt must be called with the same
    // charset.
    byte[] encrypted = cipher.doFinal(plainText.getBytes(charset));
    // NO_WRAP keeps the output on one line with no newline characters.
    byte[] encodedText = Base64.encode(encrypted, Base64.NO_WRAP);
    return new String(encodedText);
  }
  public static String encrypt(String plainText, String algo, String mode, String padding, SecretKey key, byte[] iv, String charset) throws Exception {
    IvParameterSpec ivParameterSpec = null;
    if (iv != null) {
      ivParameterSpec = new IvParameterSpec(iv);
    }

    String transformation = getTransformation(algo, mode, padding);
    if (transformation == null) {
      return "";
    }
    Cipher cipher = Cipher.getInstance(transformation);
    if (ivParameterSpec != null) {
      cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, key);
    }
    byte[] encrypted = cipher.doFinal(plainText.getBytes(charset));
    byte[] encodedText = Base64.encode(encrypted, Base64.NO_WRAP);
    return new String(encodedText);
  }

  /**
   * Reverses encrypt: it decodes the Base64 text, decrypts it with the same transformation, key
   * and IV, and builds the string in the given charset.
   */
  public static String decrypt(String encryptedText, String algo, String mode, String padding, byte[] key, byte[] iv, String charset) throws Exception {
    IvParameterSpec ivParameterSpec = null;
    if (iv != null) {
      ivParameterSpec = new IvParameterSpec(iv);
    }
    String transformation = getTransformation(algo, mode, padding);
    if (transformation == null) {
      return "";
    }
    SecretKeySpec secretKey = new SecretKeySpec(key, algo);
    Cipher cipher = Cipher.getInstance(transformation);
    if (ivParameterSpec != null) {
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
    } else {
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
    }
    // DEFAULT decoding also accepts input that has line breaks, as well as the single-line output
    // of encrypt.
    byte[] decodedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
    byte[] cipherText = cipher.doFinal(decodedBytes);
    return new String(cipherText, charset);
  }
  public static String decrypt(String encryptedText, String algo, String mode, String padding, SecretKey key, byte[] iv, String charset) throws Exception {
    IvParameterSpec ivParameterSpec = null;
    if (iv != null) {
      ivParameterSpec = new IvParameterSpec(iv);
    }
    String transformation = getTransformation(algo, mode, padding);
    if (transformation == null) {
      return "";
    }
    Cipher cipher = Cipher.getInstance(transformation);
    if (ivParameterSpec != null) {
      cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
    } else {
      cipher.init(Cipher.DECRYPT_MODE, key);
    }
    byte[] decodedBytes = Base64.decode(encryptedText, Base64.DEFAULT);
    byte[] cipherText = cipher.doFinal(decodedBytes);
    return new String(cipherText, charset);
  }

  /**
   * Builds the Cipher.getInstance string, or returns null for an empty algorithm.
   */
  private static String getTransformation(String algo, String mode, String padding) {
    if (TextUtils.isEmpty(algo)) {
      return null;
    }
    StringBuilder trans = new StringBuilder(algo);
    // Mode and padding are added only together. ("AES", "CBC", "PKCS5Padding") gives
    // "AES/CBC/PKCS5Padding", while ("AES", "CBC", "") gives just "AES", leaving the mode and
    // padding to the provider's defaults.
    if (mode != null && !mode.isEmpty() && padding != null && !padding.isEmpty()) {
      trans.append("/").append(mode).append("/").append(padding);
    }
    return trans.toString();
  }
  /**
   * Makes lowercase hex with two digits per byte. Adding 0x100 forces three digits, and the first
   * is then dropped: byte 0x0A gives 266, then "10a", then "0a", and byte -1 gives 255 plus 256,
   * then "1ff", then "ff".
   */
  private static String byteArrayToString(byte[] ba) {
    StringBuilder hex = new StringBuilder();
    for (int i = 0; i < ba.length; i++) {
      hex.append(Integer.toString((ba[i] & 0xFF) + 0x100, 16).substring(1));
    }
    return hex.toString();
  }
}

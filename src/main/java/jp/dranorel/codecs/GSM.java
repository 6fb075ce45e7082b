/*
 * Registers GSM, payload 3 with a default setting of "never", in the codec list. init loads
 * gsm_jni and opens it only when isLoaded reports success. The constructor moves the old
 * "compression" preference under the codec's own name key and removes the old key, all before
 * update.
 */
package jp.dranorel.codecs;

import android.content.SharedPreferences;

import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.Settings;

class GSM extends CodecBase implements Codec {

  GSM() {
    CODEC_NAME = "GSM";
    CODEC_USER_NAME = "GSM";
    CODEC_DESCRIPTION = "13kbps";
    CODEC_NUMBER = 3;
    CODEC_DEFAULT_SETTING = "never";

    // 古い"compression"設定の引き継ぎ
    SharedPreferences p = MotSettings.getSharedPreferences();
    // If the old key is absent, Settings.DEFAULT_COMPRESSION is what gets migrated.
    String old = p.getString("compression", Settings.DEFAULT_COMPRESSION);
    if (old != null) {
      SharedPreferences.Editor e = p.edit();
      e.remove("compression");
      e.putString(CODEC_NAME, old);
      // apply saves the removal and the new key together, writing asynchronously.
      e.apply();
    }

    super.update();
  }

  /* 後で codecs.check() のところで init() から呼ばれる
   * loadを呼んだからといって1発で失敗するか成功するかはわからないので
   * 本当に使用可能かはisLoaded()で判断する
   */
  @Override
  void load() {
    try {
      System.loadLibrary("gsm_jni");
      // This runs only if loadLibrary returned. Any Throwable is swallowed here and isLoaded
      // decides usability.
      super.load();
    } catch (Throwable t) {
      // なにもしない-libgsm_jni.soがなかったり、CPUが非対応なときに例外がくる
      // codec.fail が呼ばれる
    }
  }

  @Override
  public void init() {
    load();
    if (isLoaded()) {
      open();
    }
  }

  public native int open();

  @Override
  public native void close();

  @Override
  public native int encode(short[] lin, int offset, byte[] encoded, int size);

  @Override
  public native int decode(byte[] encoded, short[] lin, int size);
}

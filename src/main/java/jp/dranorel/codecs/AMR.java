/*
 * Registers the AMR narrowband codec, payload 97 with a default setting of "wlanor3g", in the
 * codec list. init loads the amr_jni native library and opens it at compression 6 only when
 * isLoaded reports success. Close, encoding and decoding all go straight to native code.
 */
package jp.dranorel.codecs;

class AMR extends CodecBase implements Codec {
  private static final int DEFAULT_COMPRESSION = 6;

  AMR() {
    CODEC_NAME = "AMR NB";
    CODEC_USER_NAME = "AMR";
    CODEC_DESCRIPTION = "4.75kbs" + "-" + "12.2kbs";
    CODEC_NUMBER = 97;
    CODEC_DEFAULT_SETTING = "wlanor3g";
    super.update();
  }

  /* 後で codecs.check() のところで init() から呼ばれる
   * loadを呼んだからといって1発で失敗するか成功するかはわからないので
   * 本当に使用可能かはisLoaded()で判断する
   */
  @Override
  void load() {
    try {
      System.loadLibrary("amr_jni");
      // This runs only if loadLibrary returned. Any Throwable, link errors included, is swallowed,
      // and isLoaded then decides.
      super.load();
    } catch (Throwable t) {
      // なにもしない-libamr_jni.soがなかったり、CPUが非対応なときに例外がくる
      // codec.fail が呼ばれる
    }
  }

  @Override
  public void init() {
    load();
    if (isLoaded()) {
      open(DEFAULT_COMPRESSION);
    }
  }

  public native int open(int compression);
  @Override
  public native void close();
  @Override
  public native int encode(short[] lin, int offset, byte[] encoded, int compression);
  @Override
  public native int decode(byte[] encoded, short[] lin, int compression);
}

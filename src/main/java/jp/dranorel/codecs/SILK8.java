/*
 * Registers SILK, payload 103 at 12 kbps, in the codec list. init loads silk8_jni and opens it at
 * complexity 0 only when isLoaded reports success.
 */
package jp.dranorel.codecs;

import jp.dranorel.PackageUtils;

// libsilk8_jni.so
class SILK8 extends CodecBase implements Codec {
  private static final int DEFAULT_COMPLEXITY = 0;

  SILK8() {
    CODEC_USER_NAME = "SILK";
    CODEC_NAME = "SILK";
    CODEC_DESCRIPTION = "12kbps";
    CODEC_NUMBER = 103;
    // The default is "never" when isMelriNorApp is true or the package type is OEM_ISLENET or
    // OEM_TAYORERU, and "always" for every other package type.
    if (PackageUtils.isMelriNorApp()) {
      CODEC_DEFAULT_SETTING = "never";
    } else {
      switch (PackageUtils.getPackageType()) {
        case OEM_ISLENET:
        case OEM_TAYORERU:
          CODEC_DEFAULT_SETTING = "never";
          break;
        default:
          CODEC_DEFAULT_SETTING = "always";
          break;
      }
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
      System.loadLibrary("silk8_jni");
      // This runs only if loadLibrary returned. Any Throwable is swallowed here and isLoaded
      // decides usability.
      super.load();
    } catch (Throwable t) {
      // なにもしない-libsilk8_jni.soがなかったり、CPUが非対応なときに例外がくる
      // codec.fail が呼ばれる
    }
  }

  @Override
  public void init() {
    load();
    if (isLoaded()) {
      open(DEFAULT_COMPLEXITY);
    }
  }

  public native int open(int complexity);
  @Override
  public native void close();
  @Override
  public native int encode(short[] lin, int offset, byte[] encoded, int size);
  @Override
  public native int decode(byte[] encoded, short[] lin, int size);
}

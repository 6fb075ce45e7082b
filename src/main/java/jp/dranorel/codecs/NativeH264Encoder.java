/*
 * Static JNI bindings to the H264Encoder native library, covering encoder setup, frame encoding,
 * NAL retrieval and status. A missing library is ignored at class load, so the first native call
 * then throws UnsatisfiedLinkError.
 */
package jp.dranorel.codecs;

public class NativeH264Encoder {

  static {
    try {
      System.loadLibrary("H264Encoder");
    } catch (UnsatisfiedLinkError e) {
      // ライブラリがない場合は無視する
    }

  }

  public static native int InitEncoder(NativeH264EncoderParams params);

  public static native byte[] EncodeFrame(byte[] frame, long timestamp);

  public static native byte[] EncodeFrame2(byte[] frame, long timestamp, boolean flag, float value);

  public static native byte[] ResizeAndEncodeFrame(byte[] frame, long timestamp, boolean flag, int width, int height);

  public static native int DeinitEncoder();

  public static native byte[] getNAL();

  public static native int getLastEncodeStatus();
}

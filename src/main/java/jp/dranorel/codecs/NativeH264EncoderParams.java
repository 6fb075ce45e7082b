package jp.dranorel.codecs;

/**
 * Settings handed to NativeH264Encoder.InitEncoder: frame size, frame rate and bit rate.
 */
public class NativeH264EncoderParams {
  public int frameWidth;
  public int frameHeight;
  public float frameRate;
  public int bitRate;
}

package jp.dranorel.codecs;

/**
 * Opus (dynamic payload 107, 48 kHz). No Opus coder is built into this app, so it never loads:
 * load() leaves it unloaded and check() turns its setting to "never", like a native codec whose
 * library is missing.
 */
class OPUS extends CodecBase implements Codec {

  OPUS() {
    CODEC_NAME = "OPUS";
    CODEC_USER_NAME = "opus";
    CODEC_DESCRIPTION = "6-510kbps";
    CODEC_NUMBER = 107;
    CODEC_SAMPLE_RATE = 48000;
    CODEC_FRAME_SIZE = 960;
    CODEC_DEFAULT_SETTING = "never";
    super.update();
  }

  @Override
  void load() {
    // no coder available
  }

  @Override
  public int encode(short[] lin, int offset, byte[] encoded, int size) {
    return 0;
  }

  @Override
  public int decode(byte[] encoded, short[] lin, int size) {
    return 0;
  }
}

/*
 * Converts between 16-bit linear samples and mu-law bytes, one byte per sample; encode and decode
 * loop the two static converters over the payload that starts after the 12-byte RTP header.
 */
package jp.dranorel.codecs;

/**
 * G.711 mu-law (PCMU, payload 0), done in Java: 8 kHz, one byte per sample.
 */
class ulaw extends CodecBase implements Codec {
  private static final int BIAS = 0x84;
  private static final int CLIP = 32635;
  private static final int HEADER = 12;

  ulaw() {
    CODEC_NAME = "PCMU";
    CODEC_USER_NAME = "PCMU";
    CODEC_DESCRIPTION = "64kbps";
    CODEC_NUMBER = 0;
    CODEC_DEFAULT_SETTING = "always";
    load();
    super.update();
  }

  /** Codes one 16-bit linear sample. */
  static byte linear2ulaw(int sample) {
    // Bit 15 of the sample becomes the sign in bit 7, then the magnitude is clipped and biased.
    // Example: 0 gives sign 0, 132 after the bias, exponent 0 (no bit from 0x4000 down to 0x100 is
    // set), mantissa 0, and the inverted byte 0xFF.
    int sign = (sample >> 8) & 0x80;
    if (sign != 0)
      sample = -sample;
    if (sample > CLIP)
      sample = CLIP;
    sample += BIAS;
    int exponent = 7;
    for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1)
      exponent--;
    int mantissa = (sample >> (exponent + 3)) & 0x0f;
    return (byte) ~(sign | (exponent << 4) | mantissa);
  }

  /** Decodes one mu-law byte. */
  static short ulaw2linear(byte code) {
    // Inverse of the above: 0xFF gives u 0, t equal to BIAS, no shift and a positive sign, so it
    // decodes back to 0.
    int u = ~code & 0xff;
    int t = ((u & 0x0f) << 3) + BIAS;
    t <<= (u & 0x70) >> 4;
    return (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
  }

  @Override
  public int encode(short[] lin, int offset, byte[] encoded, int size) {
    // encoded needs at least 12 + size bytes and lin at least offset + size samples; size is
    // returned because each sample codes to one byte.
    for (int i = 0; i < size; i++)
      encoded[HEADER + i] = linear2ulaw(lin[offset + i]);
    return size;
  }

  @Override
  public int decode(byte[] encoded, short[] lin, int size) {
    for (int i = 0; i < size; i++)
      lin[i] = ulaw2linear(encoded[HEADER + i]);
    return size;
  }
}

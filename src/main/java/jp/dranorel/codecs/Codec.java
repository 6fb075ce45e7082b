package jp.dranorel.codecs;

import androidx.preference.ListPreference;

/**
 * An audio codec offered in the SDP and used on the RTP stream. Its setting (one of the
 * compression values, "never" turns it off) is stored under key().
 *
 * encode() reads size samples from lin[offset] and writes the coded bytes into encoded after the
 * 12-byte RTP header, returning their count; decode() reads size coded bytes from encoded after
 * the RTP header and writes the samples into lin, returning their count.
 */
public interface Codec {
  String name();

  int number();

  String userName();

  String key();

  String getValue();

  String getTitle();

  void update();

  boolean isLoaded();

  boolean isFailed();

  boolean isValid();

  void init();

  void fail();

  void close();

  int samp_rate();

  int frame_size();

  void setListPreference(ListPreference l);

  void setListPreference(android.preference.ListPreference l);

  int encode(short[] lin, int offset, byte[] encoded, int size);

  int decode(byte[] encoded, short[] lin, int size);
}

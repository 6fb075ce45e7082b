package jp.dranorel.codecs;

import androidx.preference.ListPreference;

import jp.dranorel.preference.MotSettings;

/**
 * What the codecs share: their names, payload number and the setting stored under CODEC_NAME
 * (CODEC_DEFAULT_SETTING until the user picks one). A codec counts as loaded once load() has
 * succeeded; the native ones call super.load() only after their library loaded.
 */
abstract class CodecBase implements Codec {
  protected String CODEC_NAME;
  protected String CODEC_USER_NAME;
  protected String CODEC_DESCRIPTION;
  protected int CODEC_NUMBER;
  protected int CODEC_SAMPLE_RATE = 8000;
  protected int CODEC_FRAME_SIZE = 160;
  protected String CODEC_DEFAULT_SETTING = "never";

  private boolean loaded = false;
  private boolean failed = false;
  private String value;
  private ListPreference listPreference;
  private android.preference.ListPreference frameworkListPreference;

  void load() {
    loaded = true;
  }

  public void init() {
    load();
  }

  public boolean isLoaded() {
    return loaded;
  }

  public boolean isFailed() {
    return failed;
  }

  public void fail() {
    failed = true;
    loaded = false;
  }

  /** A codec is offered when it is loaded and its setting is not "never". */
  public boolean isValid() {
    return isLoaded() && !"never".equals(value);
  }

  /** Reads the codec's setting again. */
  public void update() {
    value = MotSettings.getSharedPreferences().getString(key(), CODEC_DEFAULT_SETTING);
    if (listPreference != null)
      listPreference.setValue(value);
    if (frameworkListPreference != null)
      frameworkListPreference.setValue(value);
  }

  public String getValue() {
    return value;
  }

  public void setListPreference(ListPreference l) {
    listPreference = l;
    if (value != null)
      l.setValue(value);
  }

  public void setListPreference(android.preference.ListPreference l) {
    frameworkListPreference = l;
    if (value != null)
      l.setValue(value);
  }

  public String name() {
    return CODEC_NAME;
  }

  public String userName() {
    return CODEC_USER_NAME;
  }

  public String key() {
    return CODEC_NAME;
  }

  public int number() {
    return CODEC_NUMBER;
  }

  public String getTitle() {
    return CODEC_NAME + " (" + CODEC_DESCRIPTION + ")";
  }

  public int samp_rate() {
    return CODEC_SAMPLE_RATE;
  }

  public int frame_size() {
    return CODEC_FRAME_SIZE;
  }

  public void close() {
  }

  @Override
  public String toString() {
    return "CODEC{ " + CODEC_NUMBER + ": " + getTitle() + "}";
  }
}

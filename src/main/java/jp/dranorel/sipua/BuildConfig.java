package jp.dranorel.sipua;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.dranorel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dranorelGooglePlay";
  public static final int VERSION_CODE = 552;
  public static final String VERSION_NAME = "10.4.1";
}
